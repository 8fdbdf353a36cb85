/*
 * Builds an outgoing request that acknowledges the named incidents with a message and can also
 * resolve them; Jackson writes the nested payload under PAYLOAD.
 */
package com.quabero.androidclient.networking.vomessage

import com.fasterxml.jackson.annotation.JsonProperty
import app.session.RequestType

class AckIncidentsVOMessage : VOMessage {

    @JsonProperty("PAYLOAD")
    var PAYLOAD: Payload

    /**
     * resolve defaults to false, so a caller that passes only the message and names sends an
     * acknowledgement without resolving.
     */
    constructor(ackMsg: String, names: ArrayList<String>, resolve: Boolean = false) : super() {
        PAYLOAD = Payload(ackMsg, names, resolve)
        MESSAGE = RequestType.ACK_INCIDENTS_MESSAGE.name
    }

    class Payload(ackMsg: String, names: ArrayList<String>, resolve: Boolean) {
        @JsonProperty("ACK_MSG")
        var ACK_MSG: String = ackMsg

        @JsonProperty("INCIDENT_NAMES")
        var INCIDENT_NAMES: ArrayList<String> = names

        @JsonProperty("RESOLVE")
        var RESOLVE: Boolean = resolve
    }
}
