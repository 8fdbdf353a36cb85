/*
 * Holds a per-room chat checkpoint read from a JSON node: the missed count, the room and the
 * latest sequence number. Factory lets generic VOMessage parsing create it.
 */
package com.quabero.androidclient.networking.vomessage

import com.fasterxml.jackson.databind.JsonNode

class ChatCheckpoint(node: JsonNode) {

    var NUMBER_MISSED: Int = 0
    var ROOM_ID: String = "*"
    var LATEST_SEQUENCE: Long = 0

    class Factory : VOMessage.VOObjectFactory<ChatCheckpoint> {
        override fun create(node: JsonNode): ChatCheckpoint {
            return ChatCheckpoint(node)
        }
    }

    init {
        NUMBER_MISSED = VOMessage.getIntegerValue(node, "NUMBER_MISSED")
        ROOM_ID = VOMessage.getStringValue(node, "ROOM_ID", "*")
        LATEST_SEQUENCE = VOMessage.getLongValue(node, "LATEST_SEQUENCE")
    }

    /**
     * Reports only the missed count and the room; LATEST_SEQUENCE is left out.
     */
    override fun toString(): String =  "ChatCheckpoint {NUMBER_MISSED: $NUMBER_MISSED, ROOM_ID" + ROOM_ID + '}'
}
