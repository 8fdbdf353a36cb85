/*
 * Holds the reply to a group list request. PAYLOAD and all of its fields start null, so callers
 * must check them before use.
 */
package com.quabero.androidclient.networking.vomessage

import com.fasterxml.jackson.annotation.JsonProperty

class GroupListReplyVOMessage : VOMessage() {

    @JsonProperty("PAYLOAD")
    var PAYLOAD: Payload? = null

    class Payload {
        @JsonProperty("STATUS")
        var STATUS: String? = null

        @JsonProperty("GROUP_LIST")
        var GROUP_LIST: ArrayList<Group>? = null

        @JsonProperty("DESCRIPTION")
        var DESCRIPTION: String? = null
    }
}
