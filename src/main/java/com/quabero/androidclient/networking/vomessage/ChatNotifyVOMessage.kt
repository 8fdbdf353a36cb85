/*
 * Parses an incoming chat notification, turning PAYLOAD.CHAT into a Chat when it is present.
 */
package com.quabero.androidclient.networking.vomessage

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.JsonNode

class ChatNotifyVOMessage (node: JsonNode) : VOMessage(node) {

    @JsonProperty("PAYLOAD")
    var PAYLOAD: Payload

    class Payload (chat: Chat?) {

        @JsonProperty("CHAT")
        var CHAT: Chat? = chat
    }

    init {
        val chat =  node.get("PAYLOAD").get("CHAT")
        // A missing CHAT key gives a Payload whose CHAT is null.
        PAYLOAD = Payload(if (chat != null) Chat(chat) else null)
    }
}
