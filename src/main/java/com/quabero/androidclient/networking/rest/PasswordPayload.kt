package com.quabero.androidclient.networking.rest

import p9.a_2

/**
 * Nothing here checks that password and password_confirm match.
 */
data class PasswordPayload(
    @field:a_2
    val password: String,
    @field:a_2
    val password_confirm: String
)
