/*
 * Wraps a system alert resumed notification. When PAYLOAD is present, its SYSTEM_ALERT_RESUMED
 * node becomes a Suspension; otherwise the default Payload keeps a null field.
 */
package com.quabero.androidclient.networking.vomessage

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.JsonNode

class SystemAlertResumedNotify : VOMessage {
    @JsonProperty("PAYLOAD")
    var PAYLOAD: Payload = Payload()

    class Payload {
        @JsonProperty("SYSTEM_ALERT_RESUMED")
        var SYSTEM_ALERT_RESUMED: Suspension? = null
    }

    internal constructor()

    internal constructor(node: JsonNode) : super(node) {
        val payloadNode: JsonNode? = node["PAYLOAD"]
        if (payloadNode != null) {
            PAYLOAD.SYSTEM_ALERT_RESUMED = Suspension(payloadNode["SYSTEM_ALERT_RESUMED"])
        }
    }
}
