package com.quabero.androidclient.networking.rest

import com.google.gson.annotations.Expose

/**
 * Body of a contact-method test call: how the test reaches the method, e.g. "sms" or "phone".
 */
data class Type(
        @field:Expose
        val type: String
)
