/*
 * Request message whose PAYLOAD holds only ROOM_ID; init sets MESSAGE to the unsubscribe-action
 * request type, and ROOM_ID stays null until assigned.
 */
package com.quabero.androidclient.networking.vomessage

import com.fasterxml.jackson.annotation.JsonProperty
import app.session.RequestType

class TimelineUnsubscribeActionVOMessage : VOMessage() {
    @JsonProperty("PAYLOAD")
    var PAYLOAD = Payload()

    init {
        MESSAGE = RequestType.UNSUBSCRIBE_ACTION_MESSAGE.name
    }

    class Payload {
        @JsonProperty("ROOM_ID")
        var ROOM_ID: String? = null
    }
}
