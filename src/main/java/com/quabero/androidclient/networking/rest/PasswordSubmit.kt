/*
 * Holds the reset-form password and its confirmation as mutable Gson fields, unlike the immutable
 * PasswordPayload.
 */
package com.quabero.androidclient.networking.rest

import com.google.gson.annotations.Expose as a_2

data class PasswordSubmit(
    @field:a_2 var password: String,
    @field:a_2 var password_confirm: String
)
