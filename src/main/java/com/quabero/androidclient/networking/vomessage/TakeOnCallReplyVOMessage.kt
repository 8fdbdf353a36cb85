/*
 * Reply to a take-on-call request, with Jackson mapping the PAYLOAD STATUS and DESCRIPTION strings
 * by their annotated names.
 */
package com.quabero.androidclient.networking.vomessage

import com.fasterxml.jackson.annotation.JsonProperty

class TakeOnCallReplyVOMessage: VOMessage() {

    @JsonProperty("PAYLOAD")
    var PAYLOAD: Payload? = null

    class Payload {

        @JsonProperty("STATUS")
        var STATUS: String? = null

        @JsonProperty("DESCRIPTION")
        var DESCRIPTION: String? = null
    }
}
