/*
 * Gson maps a maintenance mode that is in effect: its instance id, whether it is global, its start
 * time and who started it, its targets and its purpose.
 */
package com.quabero.androidclient.networking.rest.json

import com.quabero.androidclient.networking.rest.MMTarget

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ActiveMaintenanceMode {

    @SerializedName("instanceId")
    @Expose
    var instanceId: String? = null

    @SerializedName("isGlobal")
    @Expose
    var isGlobal = true

    @SerializedName("startedAt")
    @Expose
    var startedAt: Long? = null

    @SerializedName("startedBy")
    @Expose
    var startedBy: String? = null

    @SerializedName("targets")
    @Expose
    var targets: Array<MMTarget>? = null

    @SerializedName("purpose")
    @Expose
    var purpose: String? = null

}
