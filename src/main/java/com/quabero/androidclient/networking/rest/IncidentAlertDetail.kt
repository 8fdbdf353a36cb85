/*
 * Pairs an incident's numeric id with its nested details, which Gson reads from the uppercase keys
 * INCIDENT_ID and INCIDENT_DETAILS.
 */
package com.quabero.androidclient.networking.rest

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class IncidentAlertDetail(
    @Expose
    @SerializedName("INCIDENT_ID")
    val incidentId: Int,

    @Expose
    @SerializedName("INCIDENT_DETAILS")
    val details: IncidentAlertDetails
)
