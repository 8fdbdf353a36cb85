/*
 * Requests incidents by name. Construction tags MESSAGE as INCIDENT_REQUEST, and the caller fills
 * INCIDENT_NAMES, which stays null until set.
 */
package com.quabero.androidclient.networking.vomessage

import com.fasterxml.jackson.annotation.JsonProperty as w
import app.session.RequestType

class IncidentRequestVOMessage : VOMessage() {

    @w("PAYLOAD")
    var PAYLOAD: Payload = Payload()

    init {
        this.MESSAGE = RequestType.INCIDENT_REQUEST.name
    }

    class Payload {
        @w("INCIDENT_NAMES")
        var INCIDENT_NAMES: Array<String>? = null
    }
}
