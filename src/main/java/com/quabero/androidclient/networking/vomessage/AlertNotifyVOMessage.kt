/*
 * Parses an alert notification: after VOMessage handles the node, init builds an Alert from
 * PAYLOAD.ALERT.
 */
package com.quabero.androidclient.networking.vomessage

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.JsonNode

class AlertNotifyVOMessage(node: JsonNode) : VOMessage(node) {

    /**
     * Starts as an empty Payload, so the field is never null, even when the message has no alert.
     */
    @JsonProperty("PAYLOAD")
    var PAYLOAD = Payload()

    init {
        val payloadNode = node.get("PAYLOAD")
        // Without a PAYLOAD or ALERT key, ALERT stays null.
        payloadNode?.get("ALERT")?.let {
            PAYLOAD.ALERT = Alert(it)
        }
    }

    class Payload {
        @JsonProperty("ALERT")
        var ALERT: Alert? = null
    }
}
