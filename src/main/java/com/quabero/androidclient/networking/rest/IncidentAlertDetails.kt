/*
 * Holds optional alert detail strings read by Gson; absent keys stay null, and observabilityUrl
 * uses a literal key with dots and spaces.
 */
package com.quabero.androidclient.networking.rest

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class IncidentAlertDetails(
    @Expose
    val detector: String?,

    @Expose
    val inputs: String?,

    @Expose
    @SerializedName("vo_annotate.u.Alert Details in SignalFx")
    val observabilityUrl: String?
)
