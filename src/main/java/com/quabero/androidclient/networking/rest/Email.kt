/*
 * Holds one email address that Gson serializes through the @Expose field.
 */
package com.quabero.androidclient.networking.rest

import com.google.gson.annotations.Expose

data class Email(
    @Expose
    var email: String
)
