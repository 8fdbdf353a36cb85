/*
 * Builds an escalate-incidents request whose MESSAGE is set to the matching request type name at
 * construction.
 */
package com.quabero.androidclient.networking.vomessage

import com.fasterxml.jackson.annotation.JsonProperty
import app.session.RequestType

class EscalateIncidentsVOMessage : VOMessage() {

    @JsonProperty("PAYLOAD")
    var PAYLOAD: Payload

    init {
        this.PAYLOAD = Payload()
        super.MESSAGE = RequestType.ESCALATE_INCIDENT_REQUEST_MESSAGE.name
    }

    class Payload {

        @JsonProperty("INCIDENT_NAME")
        var INCIDENT_NAME: ArrayList<String>? = null
    }
}
