/*
 * User-list request whose init sets MESSAGE to the user-list type; its PAYLOAD defaults GROUP_ID
 * to "*" and leaves USER_IDS null.
 */
package com.quabero.androidclient.networking.vomessage

import com.fasterxml.jackson.annotation.JsonProperty
import app.session.RequestType
import java.util.ArrayList

class UserListRequestVOMessage : VOMessage() {
    @JsonProperty("PAYLOAD")
    var PAYLOAD = Payload()

    init {
        MESSAGE = RequestType.USER_LIST_REQUEST_MESSAGE.name
    }

    class Payload {
        // Request all user's in the company
        @JsonProperty("GROUP_ID")
        var GROUP_ID = "*"

        /**
         * USER_IDS stays null unless a caller assigns a list.
         */
        @JsonProperty("USER_IDS")
        var USER_IDS: ArrayList<String>? = null
    }
}
