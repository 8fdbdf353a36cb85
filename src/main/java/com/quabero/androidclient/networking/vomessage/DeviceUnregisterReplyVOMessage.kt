/*
 * Holds the reply to a device unregister request, with Jackson mapping the STATUS and DESCRIPTION
 * keys of the PAYLOAD object onto nullable strings.
 */
package com.quabero.androidclient.networking.vomessage

import com.fasterxml.jackson.annotation.JsonProperty

class DeviceUnregisterReplyVOMessage : VOMessage() {

    @JsonProperty("PAYLOAD")
    var PAYLOAD: Payload = Payload()

    class Payload {
        @JsonProperty("STATUS")
        var STATUS: String? = null

        @JsonProperty("DESCRIPTION")
        var DESCRIPTION: String? = null
    }
}
