/*
 * Request message that nests ROOM_ID and a SELECT_FROM_END block of MAGNITUDE and LIMIT_SEQUENCE
 * under PAYLOAD, and whose init sets MESSAGE to the timeline-list request type.
 */
package com.quabero.androidclient.networking.vomessage

import com.fasterxml.jackson.annotation.JsonProperty
import app.session.RequestType

class TimelineListRequestFromEndVOMessage : VOMessage() {
    @JsonProperty("PAYLOAD")
    var PAYLOAD = Payload()

    init {
        MESSAGE = RequestType.TIMELINE_LIST_REQUEST_MESSAGE.name
    }

    class Payload {
        @JsonProperty("SELECT_FROM_END")
        var SELECT_FROM_END = SelectFromEnd()

        class SelectFromEnd {
            @JsonProperty("MAGNITUDE")
            var MAGNITUDE = 0

            @JsonProperty("LIMIT_SEQUENCE")
            var LIMIT_SEQUENCE: Long = 0
        }

        @JsonProperty("ROOM_ID")
        var ROOM_ID: String? = null
    }
}
