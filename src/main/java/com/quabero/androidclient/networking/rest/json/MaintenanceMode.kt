/*
 * Gson model pairing a company id with its active maintenance instances. Both stay null when the
 * JSON omits them.
 */
package com.quabero.androidclient.networking.rest.json

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class MaintenanceMode() {
    @Expose @SerializedName("companyId")         var companyId:String? = null
    @Expose @SerializedName("activeInstances")   var activeInstances:Array<ActiveMaintenanceMode>? = null
}
