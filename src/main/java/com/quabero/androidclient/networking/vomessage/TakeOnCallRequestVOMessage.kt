/*
 * Outgoing take-on-call request whose constructor tags MESSAGE with the
 * TAKE_ONCALL_REQUEST_MESSAGE name; callers fill the payload fields, which Jackson writes under
 * the annotated keys.
 */
package com.quabero.androidclient.networking.vomessage

import com.fasterxml.jackson.annotation.JsonProperty

import app.session.RequestType

class TakeOnCallRequestVOMessage: VOMessage {

    @JsonProperty("PAYLOAD")
    var PAYLOAD: Payload = Payload()

    constructor(): super() {
        this.MESSAGE = RequestType.TAKE_ONCALL_REQUEST_MESSAGE.name
    }

    class Payload {

        @JsonProperty("TAKE_USER")
        var TAKE_USER: String? = null

        @JsonProperty("TAKE_FROM_USER")
        var TAKE_FROM_USER: String? = null

        @JsonProperty("TAKE_FROM_POLICY")
        var TAKE_FROM_POLICY: String? = null

        /**
         * Nullable, so TAKE_UNTIL stays null unless a caller sets it.
         */
        @JsonProperty("TAKE_UNTIL")
        var TAKE_UNTIL: Int? = null

        @JsonProperty("IS_CLEAR")
        var IS_CLEAR: Boolean? = null

    }
}
