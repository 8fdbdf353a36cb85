/*
 * Gson model of the paging policies for one username within an org. The two strings default to
 * empty and the array defaults to null.
 */
package com.quabero.androidclient.networking.rest.json

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class PagingPolicy {
    @Expose @SerializedName("policies")
    var policies: Array<Policy>? = null
    @Expose @SerializedName("orgSlug")
    var orgSlug: String = ""
    @Expose @SerializedName("username")
    var username: String = ""
}
