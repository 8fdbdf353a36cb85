/*
 * Holds the reply to a device-registration request; Jackson fills STATUS and DESCRIPTION under
 * PAYLOAD through the annotated fields.
 */
package com.quabero.androidclient.networking.vomessage

import com.fasterxml.jackson.annotation.JsonProperty

class DeviceRegisterReplyVOMessage : VOMessage() {

    @JsonProperty("PAYLOAD")
    var PAYLOAD: Payload? = null

    class Payload {
        @JsonProperty("STATUS")
        var STATUS: String? = null

        @JsonProperty("DESCRIPTION")
        var DESCRIPTION: String? = null
    }
}
