/*
 * Base timeline item for system-generated messages: it fills ROOM_ID and COMPANY_ID from JSON on
 * top of TimelineMessage's parsing and reports the SYSTEM_MESSAGE feed type.
 */
package com.quabero.androidclient.networking.vomessage

import android.text.TextUtils
import com.fasterxml.jackson.databind.JsonNode
import app.common.IncidentTags

/**
 * Represents a system message
 */
open class SystemMessage: TimelineMessage {

    lateinit var COMPANY_ID: String

    var TEXT: String? = null

    var ROOM_ID: String

    /**
     * COMPANY_ID stays uninitialised here, so reading it first throws
     * UninitializedPropertyAccessException.
     */
    constructor() {
        this.ROOM_ID = "*"
    }

    constructor(node: JsonNode): super(node) {
        val jpRoomId = node.path("ROOM_ID")
        // A missing key, a non-text value (textValue gives null) or an empty string all fall back
        // to "*".
        if (jpRoomId.isMissingNode() || TextUtils.isEmpty(jpRoomId.textValue())) {
            this.ROOM_ID = "*"
        } else {
            this.ROOM_ID = VOMessage.getStringValue(node,"ROOM_ID")
        }
        this.COMPANY_ID = VOMessage.getStringValue(node, "COMPANY_ID")

    }

    override val type: String get() {
        return IncidentTags.FeedItemType.SYSTEM_MESSAGE.name
    }

    override fun toCopyString(): String {
        return toString()
    }

}
