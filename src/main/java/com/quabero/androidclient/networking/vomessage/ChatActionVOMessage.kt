/*
 * Builds the outgoing chat request: the constructor arguments flow down into PAYLOAD.CHAT, and
 * init tags the message with the chat-action request type name.
 */
package com.quabero.androidclient.networking.vomessage

import com.fasterxml.jackson.annotation.JsonProperty

import app.session.RequestType

class ChatActionVOMessage(text: String, roomID: String, isOnCall: Boolean = false) : VOMessage() {

    @JsonProperty("PAYLOAD")
    var PAYLOAD: Payload

    class Payload(text: String, roomID: String, isOnCall: Boolean) {

        @JsonProperty("CHAT")
        var CHAT: Chat

        /**
         * This inner Chat is separate from the top-level Chat class and holds only the three
         * serialized fields.
         */
        inner class Chat(text: String, roomID: String, isOnCall: Boolean) {
            @JsonProperty("TEXT")
            var TEXT: String
            @JsonProperty("ROOM_ID")
            var ROOM_ID: String
            @JsonProperty("IS_ONCALL")
            var IS_ONCALL: Boolean

            init {
                TEXT = text
                ROOM_ID = roomID
                IS_ONCALL = isOnCall
            }
        }

        init {
            CHAT = Chat(text, roomID, isOnCall)
        }
    }

    init {
        PAYLOAD = Payload(text, roomID, isOnCall)
        MESSAGE = RequestType.CHAT_ACTION_MESSAGE.name
    }
}
