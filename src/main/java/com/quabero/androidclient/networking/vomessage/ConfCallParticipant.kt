/*
 * Holds one conference-call participant. It can be filled in two ways: Jackson can set the
 * JsonProperty-annotated fields after the no-arg constructor, or the node constructor can read
 * each field through the VOMessage helpers.
 */
package com.quabero.androidclient.networking.vomessage

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.JsonNode

class ConfCallParticipant {

    @JsonProperty("ID")
    var ID: Long = 0
    @JsonProperty("USER_ID")
    var USER_ID: String = ""
    @JsonProperty("PHONE_NUM")
    var PHONE_NUM: String? = null
    @JsonProperty("LOCATION")
    var LOCATION: String? = null
    @JsonProperty("IN_CALL")
    var IN_CALL: Boolean = false

    constructor()

    override fun toString(): String {
        return "Participant {" +
                "ID: " + ID +
                ", PHONE_NUM: " + PHONE_NUM +
                ", LOCATION" + LOCATION +
                "USER_ID" + USER_ID +
                "IN_CALL" + IN_CALL +
                "}"
    }

    constructor(node: JsonNode) {
        ID = VOMessage.getLongValue(node, "ID")
        PHONE_NUM = VOMessage.getStringValue(node, "PHONE_NUM")
        LOCATION = VOMessage.getStringValue(node, "LOCATION")
        // The "" fallback keeps USER_ID non-null, which ConfCall's summary relies on when it
        // checks the length.
        USER_ID = VOMessage.getStringValue(node, "USER_ID") ?: ""
        // The false passed here is the same as the field's initial value.
        IN_CALL = VOMessage.getBooleanValue(node, "IN_CALL", false)
    }

}
