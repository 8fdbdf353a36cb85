/*
 * Carries a reply that lists incidents as VOEntity items, along with a status and a description,
 * mapped by Jackson property names. PAYLOAD starts as an empty Payload.
 */
package com.quabero.androidclient.networking.vomessage

import com.fasterxml.jackson.annotation.JsonProperty as w

class IncidentReplyVOMessage : VOMessage() {

    @w("PAYLOAD")
    var PAYLOAD: Payload? = Payload()

    class Payload {
        @w("STATUS")
        var STATUS: String? = null
        @w("DESCRIPTION")
        var DESCRIPTION: String? = null
        @w("INCIDENTS")
        var INCIDENTS: ArrayList<VOEntity>? = null
    }
}
