/*
 * Builds an incident detail request. Construction sets MESSAGE to the
 * INCIDENT_DETAIL_REQUEST_MESSAGE request type and wraps the given id in a Payload that is
 * serialized under PAYLOAD.
 */
package com.quabero.androidclient.networking.vomessage

import com.fasterxml.jackson.annotation.JsonProperty as w
import app.session.RequestType

class IncidentDetailRequestVOMessage(incidentID: Long) : VOMessage() {

    @w("PAYLOAD")
    var PAYLOAD: Payload

    init {
        this.MESSAGE = RequestType.INCIDENT_DETAIL_REQUEST_MESSAGE.name
        this.PAYLOAD = Payload(incidentID)
    }

    /**
     * The internal constructor limits Payload creation to code in the same module.
     */
    class Payload internal constructor(incidentID: Long) {
        @w("INCIDENT_ID")
        var INCIDENT_ID: Long = 0

        init {
            this.INCIDENT_ID = incidentID
        }
    }
}
