/*
 * Wraps a stakeholder notification: init reads PAYLOAD.STAKEHOLDER_MESSAGE from the raw node and
 * builds a Stakeholder, or stores null when that child is absent.
 */
package com.quabero.androidclient.networking.vomessage

import com.fasterxml.jackson.annotation.JsonProperty as w
import com.fasterxml.jackson.databind.JsonNode

class StakeholderNotifyVOMessage(jsonNode: JsonNode) : VOMessage(jsonNode) {

    @w("PAYLOAD")
    var PAYLOAD: Payload

    class Payload(@field:w("STAKEHOLDER_MESSAGE")
                  var STAKEHOLDER: Stakeholder?)

    init {
        val stakeholderNode = jsonNode["PAYLOAD"]["STAKEHOLDER_MESSAGE"]
        val stakeholder = if (stakeholderNode != null) Stakeholder(stakeholderNode) else null
        PAYLOAD = Payload(stakeholder)
    }

}
