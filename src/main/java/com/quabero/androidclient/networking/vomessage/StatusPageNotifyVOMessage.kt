/*
 * Wraps a status page notification. The JSON constructor turns PAYLOAD.THIRD_PARTY_MESSAGE into a
 * StatusPageMessage.
 */
package com.quabero.androidclient.networking.vomessage

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.JsonNode

class StatusPageNotifyVOMessage : VOMessage {
    @JsonProperty("PAYLOAD")
    var PAYLOAD: Payload

    class Payload {

        constructor()

        /**
         * A null payload node or an absent THIRD_PARTY_MESSAGE yields a Payload whose
         * STATUSPAGE_MESSAGE stays null.
         */
        constructor(payloadNode: JsonNode?) {
            if (payloadNode != null) {
                val messageNode = payloadNode["THIRD_PARTY_MESSAGE"]
                if (messageNode != null) {
                    STATUSPAGE_MESSAGE = StatusPageMessage(messageNode)
                }
            }
        }

        @JsonProperty("STATUSPAGE_MESSAGE")
        var STATUSPAGE_MESSAGE: StatusPageMessage? = null
    }

    internal constructor() {
        PAYLOAD = Payload()
    }

    internal constructor(node: JsonNode) : super(node) {
        PAYLOAD = Payload(node["PAYLOAD"])
    }
}
