/*
 * Holds the reply to an incident detail request, bound by Jackson through the aliased JsonProperty
 * names.
 */
package com.quabero.androidclient.networking.vomessage

import com.fasterxml.jackson.annotation.JsonProperty as w
import java.util.TreeMap

class IncidentDetailReplyVOMessage : VOMessage() {

    @w("PAYLOAD")
    var PAYLOAD: Payload? = null

    class Payload {
        @w("INCIDENT_ID")
        var INCIDENT_ID: Long? = null
        @w("STATUS")
        var STATUS: String? = null
        @w("DESCRIPTION")
        var DESCRIPTION: String? = null
        /**
         * TreeMap keeps both detail maps sorted by key.
         */
        @w("INCIDENT_DETAILS")
        var INCIDENT_DETAILS: TreeMap<String, String>? = null
        @w("VO_INCIDENT_DETAILS")
        var VO_INCIDENT_DETAILS: TreeMap<String, String>? = null
    }
}
