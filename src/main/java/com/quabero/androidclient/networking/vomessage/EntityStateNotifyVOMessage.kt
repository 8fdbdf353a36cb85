/*
 * Carries an entity state notification, with Jackson filling IS_UPDATE and a list of VOEntity
 * alert states.
 */
package com.quabero.androidclient.networking.vomessage

import com.fasterxml.jackson.annotation.JsonProperty

class EntityStateNotifyVOMessage : VOMessage() {

    @JsonProperty("PAYLOAD")
    var PAYLOAD: Payload = Payload()

    class Payload {
        @JsonProperty("IS_UPDATE")
        var IS_UPDATE: Boolean = false

        @JsonProperty("SYSTEM_ALERT_STATE_LIST")
        var SYSTEM_ALERT_STATE_LIST = ArrayList<VOEntity>()
    }
}
