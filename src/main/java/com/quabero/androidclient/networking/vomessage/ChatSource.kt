/*
 * Reads a chat's source context, service and user from an optional node.
 */
package com.quabero.androidclient.networking.vomessage

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.JsonNode

class ChatSource(node: JsonNode?) {

    @JsonProperty("CONTEXT")
    var CONTEXT: String = ""

    @JsonProperty("SERVICE")
    var SERVICE: String = ""

    @JsonProperty("USER")
    var USER: String = ""

    /**
     * With a null node all three fields stay empty strings, so callers can read them without null
     * checks.
     */
    init {
        node?.let{
            CONTEXT = VOMessage.getStringValue(node, "CONTEXT")
            SERVICE = VOMessage.getStringValue(node, "SERVICE")
            USER = VOMessage.getStringValue(node, "USER")
        }
    }
}
