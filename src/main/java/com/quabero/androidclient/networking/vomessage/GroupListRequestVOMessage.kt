/*
 * Builds a group list request with an empty Payload and sets the inherited MESSAGE to the matching
 * request type name.
 */
package com.quabero.androidclient.networking.vomessage

import com.fasterxml.jackson.annotation.JsonProperty
import app.session.RequestType

class GroupListRequestVOMessage : VOMessage() {

    @JsonProperty("PAYLOAD")
    var PAYLOAD: Payload

    init {
        this.PAYLOAD = Payload()
        super.MESSAGE = RequestType.GROUP_LIST_REQUEST_MESSAGE.name
    }

    /**
     * Declares no fields, so the request differs from others only by MESSAGE.
     */
    class Payload
}
