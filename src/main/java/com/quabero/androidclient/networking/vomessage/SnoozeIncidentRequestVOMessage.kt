/*
 * The init block tags the message with SNOOZE_REQUEST_MESSAGE. PAYLOAD carries INCIDENT_NAMES and
 * SNOOZE_UNTIL, both null until set, with JSON names bound on their getters.
 */
package com.quabero.androidclient.networking.vomessage

import com.fasterxml.jackson.annotation.JsonProperty as w
import app.session.RequestType

/**
 * Requests snoozing of the named incidents until a given time.
 */
class SnoozeIncidentRequestVOMessage : VOMessage() {
    @get:w("PAYLOAD")
    var PAYLOAD = Payload()

    init {
        MESSAGE = RequestType.SNOOZE_REQUEST_MESSAGE.name
    }

    class Payload {
        @get:w("INCIDENT_NAMES")
        var INCIDENT_NAMES: Array<String>? = null

        @get:w("SNOOZE_UNTIL")
        var SNOOZE_UNTIL: Long? = null
    }
}
