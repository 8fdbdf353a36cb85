/*
 * Wraps an incident notification. The JsonNode constructor looks for a PAYLOAD object and parses
 * its INCIDENT child into an Incident.
 */
package com.quabero.androidclient.networking.vomessage

import com.fasterxml.jackson.annotation.JsonProperty as w
import com.fasterxml.jackson.databind.JsonNode

class IncidentNotifyVOMessage : VOMessage {

    @w("PAYLOAD")
    var PAYLOAD: Payload = Payload()

    class Payload {
        @w("INCIDENT")
        var INCIDENT: Incident? = null
    }

    constructor()

    constructor(rootNode: JsonNode) : super(rootNode) {
        val payloadNode = rootNode.get("PAYLOAD")
        // Without a PAYLOAD key, the default empty Payload stays in place and INCIDENT remains
        // null.
        if (payloadNode != null) {

            PAYLOAD.INCIDENT = Incident(payloadNode.get("INCIDENT"))
        }
    }
}
