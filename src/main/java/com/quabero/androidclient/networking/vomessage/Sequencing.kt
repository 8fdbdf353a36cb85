/*
 * Holds message ordering and server time. The node constructor reads only SEQUENCE and
 * SERVICE_TIME. SUB_SEQUENCE stays zero there and has no JSON property annotation.
 */
package com.quabero.androidclient.networking.vomessage

import com.fasterxml.jackson.annotation.JsonProperty as w
import com.fasterxml.jackson.databind.JsonNode

class Sequencing {

    @w("SEQUENCE")
    var SEQUENCE = java.lang.Long.valueOf(0)!!

    var SUB_SEQUENCE = java.lang.Long.valueOf(0)!!

    @w("SERVICE_TIME")
    var SERVICE_TIME = 0L

    //Constructor
    internal constructor() {}

    constructor(node: JsonNode) {
        SEQUENCE = VOMessage.getLongValue(node, "SEQUENCE")
        SERVICE_TIME = VOMessage.getLongValue(node, "SERVICE_TIME")
    }

    override fun toString(): String {
        return "Sequencing {SEQUENCE: $SEQUENCE, SERVICE_TIME: $SERVICE_TIME}"
    }
}
