/*
 * Holds an acknowledgement result that Gson fills from JSON: the "ack_count" number and the
 * "conferencebridge" details, each null until the JSON supplies it.
 */
package com.quabero.androidclient.networking.rest.json

import com.quabero.androidclient.networking.rest.IncidentConferenceBridgeInfo

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class AckAction {

    @SerializedName("ack_count")
    @Expose
    var ackCount: Int? = null
        /**
         * The private setter keeps outside code from changing the count, while Gson still sets the
         * field directly.
         */
        private set

    @SerializedName("conferencebridge")
    @Expose
    var conferenceBridge: IncidentConferenceBridgeInfo? = null
        private set
}
