/*
 * Wraps a notification whose PAYLOAD carries a THIRD_PARTY_MESSAGE node, which is parsed into a
 * DevEndpointMessage. If the payload or that node is absent, Payload keeps the DevEndpointMessage
 * from the no-arg constructor, whose lateinit fields are unset.
 */
package com.quabero.androidclient.networking.vomessage

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.JsonNode

class DevEndpointNotifyVOMessage(node: JsonNode) : VOMessage(node) {

    @JsonProperty("PAYLOAD")
    var PAYLOAD: Payload

    init {
        // Jackson's get returns null when PAYLOAD is absent, and Payload accepts a null node.
        PAYLOAD = Payload(node.get("PAYLOAD"))
    }

    class Payload(node: JsonNode?) {
        @JsonProperty("DEVENDPOINT_MESSAGE")
        var DEVENDPOINT_MESSAGE: DevEndpointMessage = DevEndpointMessage()

        init {
            if (node != null) {
                val msg = node.get("THIRD_PARTY_MESSAGE")
                if (msg != null) {
                    DEVENDPOINT_MESSAGE = DevEndpointMessage(msg)
                }
            }
        }
    }
}
