/*
 * Holds a password and its confirmation as immutable Gson fields, and the field names serve as the
 * JSON keys.
 */
package com.quabero.androidclient.networking.rest

import com.google.gson.annotations.Expose as a_2

data class PasswordPayload(
    @field:a_2
    val password: String,
    @field:a_2
    val password_confirm: String
)
