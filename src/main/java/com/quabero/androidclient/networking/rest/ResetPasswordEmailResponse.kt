/*
 * Gson target for a reset-password email response. Every field is nullable and stays null when its
 * key is absent, and message and msg map to separate keys.
 */
package com.quabero.androidclient.networking.rest

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ResetPasswordEmailResponse {
    @SerializedName("result")
    @Expose
    var result: String? = null

    @SerializedName("message")
    @Expose
    var message: String? = null

    @SerializedName("msg")
    @Expose
    var msg: String? = null

    @SerializedName("error")
    @Expose
    var error: String? = null

    @SerializedName("returnTo")
    @Expose
    var returnTo: String? = null
}
