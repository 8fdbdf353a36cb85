/*
 * Gson model of a routing key: its name, taken from the routeKey JSON key, a numeric id, and the
 * targets it routes to.
 */
package com.quabero.androidclient.networking.rest.json

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class RouteKey {
    @Expose @SerializedName("targets")
    var targets: MutableList<Target> = mutableListOf()
    @Expose @SerializedName("routeKey")
    var name: String? = null
    @Expose @SerializedName("id")
    var id: Int? = null
}
