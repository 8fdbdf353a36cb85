package com.quabero.androidclient.networking.vomessage

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.JsonNode

class AlertNotifyVOMessage(node: JsonNode) : VOMessage(node) {

    @JsonProperty("PAYLOAD")
    var PAYLOAD = Payload()

    init {
        val payloadNode = node.get("PAYLOAD")
        // Without a PAYLOAD key, ALERT stays null; path() gives Alert a missing node rather than
        // null.
        payloadNode?.let {
            PAYLOAD.ALERT = Alert(payloadNode.path("ALERT"))
        }
    }

    class Payload {
        @JsonProperty("ALERT")
        var ALERT: Alert? = null
    }
}
