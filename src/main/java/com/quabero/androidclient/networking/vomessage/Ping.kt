/*
 * Message tagged "PING" whose LAST_ROUNDTRIP starts at zero and is serialized under that name.
 */
package com.quabero.androidclient.networking.vomessage

import com.fasterxml.jackson.annotation.JsonProperty as w

class Ping : VOMessage() {

    @w("LAST_ROUNDTRIP")
    var LAST_ROUNDTRIP: Long = 0

    init {
        MESSAGE = "PING"
        LAST_ROUNDTRIP = 0
    }
}
