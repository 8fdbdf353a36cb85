/*
 * Gson target for a reset-password submission response: result, msg and error strings plus
 * username, organisation slug and returnTo. Any key that is absent leaves its field null.
 */
package com.quabero.androidclient.networking.rest

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ResetPasswordSubmitResponse {
    @SerializedName("result")
    @Expose
    var result: String? = null

    @SerializedName("msg")
    @Expose
    var msg: String? = null

    @SerializedName("error")
    @Expose
    var error: String? = null

    @SerializedName("username")
    @Expose
    var username: String? = null

    @SerializedName("orgslug")
    @Expose
    var orgslug: String? = null

    @SerializedName("returnTo")
    @Expose
    var returnTo: String? = null
}
