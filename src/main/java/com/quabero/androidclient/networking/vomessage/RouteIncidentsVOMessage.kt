/*
 * Request for routing incidents. The init block sets MESSAGE to ROUTE_INCIDENT_REQUEST_MESSAGE,
 * and every Payload field starts null. Targets pair a TYPE with a SLUG, and the companion holds
 * the "User" and "EscalationPolicy" type strings.
 */
package com.quabero.androidclient.networking.vomessage

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty as w
import app.session.RequestType
import java.util.ArrayList

class RouteIncidentsVOMessage : VOMessage() {
    @w("PAYLOAD")
    var PAYLOAD = Payload()

    init {
        MESSAGE = RequestType.ROUTE_INCIDENT_REQUEST_MESSAGE.name
    }

    class Payload {

        /**
         * NON_NULL leaves ADD_TARGETS out of the output while it is null.
         */
        @JsonInclude(JsonInclude.Include.NON_NULL)
        @w("ADD_TARGETS")
        var ADD_TARGETS: Boolean? = null

        @w("TO_TEAM")
        var TO_TEAM: ArrayList<String>? = null

        @w("INCIDENT_NAME")
        var INCIDENT_NAME: ArrayList<String>? = null //incident names

        @w("TARGETS")
        var TARGETS: ArrayList<RouteIncidentTarget>? = null
    }

    class RouteIncidentTarget {
        @w("TYPE")
        var TYPE: String

        @w("SLUG")
        var SLUG: String

        /**
         * Gives the non-null fields empty strings so an instance can be built without arguments,
         * as Jackson does by default.
         */
        constructor() {
            this.TYPE = ""
            this.SLUG = ""
        }

        constructor(TYPE: String, SLUG: String) {
            this.TYPE = TYPE
            this.SLUG = SLUG
        }
    }

    companion object {
        var TARGET_TYPE_USER = "User"
        var TARGET_TYPE_ESCALATION_POLICY = "EscalationPolicy"
    }
}
