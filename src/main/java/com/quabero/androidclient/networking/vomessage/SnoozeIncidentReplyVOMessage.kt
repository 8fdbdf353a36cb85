/*
 * Holds snooze results: the names in SNOOZED_INCIDENTS and a string-to-string SNOOZE_ERRORS map.
 * JSON names are bound on getters, and everything stays null until set.
 */
package com.quabero.androidclient.networking.vomessage

import com.fasterxml.jackson.annotation.JsonProperty as w
import java.util.HashMap as KeyValueMap

class SnoozeIncidentReplyVOMessage : VOMessage() {
    @get:w("PAYLOAD")
    var PAYLOAD: Payload? = null

    class Payload {
        @get:w("SNOOZED_INCIDENTS")
        var SNOOZED_INCIDENTS: Array<String>? = null

        @get:w("SNOOZE_ERRORS")
        var SNOOZE_ERRORS: KeyValueMap<String, String>? = null
    }
}
