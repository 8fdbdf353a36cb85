/*
 * Gson model holding an incident number and an incident link, both left null when the JSON omits
 * them.
 */
package com.quabero.androidclient.networking.rest.json

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ServiceNowLink {
    @Expose @SerializedName("incidentNumber")
    var incidentNumber: String? = null
    @Expose @SerializedName("incidentLink")
    var incidentLink: String? = null
}
