/*
 * Reply carrying a USER_LIST of User entries with GROUP_ID, DESCRIPTION and STATUS; unlike the
 * request messages, it sets no MESSAGE in an init block.
 */
package com.quabero.androidclient.networking.vomessage

import com.fasterxml.jackson.annotation.JsonProperty
import java.util.ArrayList

class UserListReplyVOMessage : VOMessage() {
    @JsonProperty("PAYLOAD")
    var PAYLOAD = Payload()

    class Payload {
        @JsonProperty("USER_LIST")
        var USER_LIST = ArrayList<User>()

        @JsonProperty("GROUP_ID")
        var GROUP_ID: String? = null

        @JsonProperty("DESCRIPTION")
        var DESCRIPTION: String? = null

        @JsonProperty("STATUS")
        var STATUS: String? = null
    }
}
