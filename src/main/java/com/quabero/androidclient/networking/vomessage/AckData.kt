/*
 * Holds acknowledgement counts and user names read from a JSON node; the no-argument constructor
 * keeps the -1 counts and a one-element list holding an empty string.
 */
package com.quabero.androidclient.networking.vomessage

import com.fasterxml.jackson.databind.JsonNode

class AckData {

    var ACKS_EXPECTED: Int = -1

    var ACKS_RECEIVED: Int = -1

    var ACK_USERS: ArrayList<String> = arrayListOf("")

    @Suppress("unused")
    constructor()

    constructor(ackNode: JsonNode) {
        ACKS_EXPECTED = VOMessage.getIntegerValue(ackNode, "ACKS_EXPECTED")
        ACKS_RECEIVED = VOMessage.getIntegerValue(ackNode, "ACKS_RECEIVED")
        ACK_USERS = VOMessage.getStringArray(ackNode, "ACK_USERS")
    }
}
