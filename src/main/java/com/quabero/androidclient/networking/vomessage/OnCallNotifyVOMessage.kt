/*
 * Wraps one on-call change in a notification message. The node constructor builds an OnCall from
 * PAYLOAD.ONCALL. When PAYLOAD is missing, ONCALL stays null.
 */
package com.quabero.androidclient.networking.vomessage

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.JsonNode

class OnCallNotifyVOMessage : VOMessage {

    constructor() {}
    constructor(node: JsonNode) : super(node) {
        val pl_ = node.get("PAYLOAD")
        pl_?.let {
            PAYLOAD.ONCALL = OnCall(pl_.get("ONCALL"))
        }
    }

    @JsonProperty("PAYLOAD")
    var PAYLOAD: Payload = Payload()

    class Payload {
        @JsonProperty("ONCALL")
        var ONCALL: OnCall? = null
    }
}
