/*
 * Wraps a paging notification. The init block builds a Page from PAYLOAD.PAGE of the incoming
 * node; if PAYLOAD is absent, the default Payload keeps PAGE null.
 */
package com.quabero.androidclient.networking.vomessage

import com.fasterxml.jackson.annotation.JsonProperty as w
import com.fasterxml.jackson.databind.JsonNode

class PagingNotifyVOMessage
constructor(node: JsonNode) : VOMessage(node) {
    @w("PAYLOAD")
    var PAYLOAD = Payload()

    class Payload {

        @w("PAGE")
        var PAGE: Page? = null
    }

    init {
        val payload = node.get("PAYLOAD")
        if (payload != null) {

            PAYLOAD.PAGE = Page(payload.get("PAGE"))

        }
    }

}
