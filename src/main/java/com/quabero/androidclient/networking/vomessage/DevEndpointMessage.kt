/*
 * Represents a third-party endpoint message in the timeline, parsed from a JSON node. Top-level
 * fields give the message type, the provider and the room, and the room falls back to "*" when it
 * is absent or empty. MESSAGE_BODY supplies the event details, and its nested SHORT_MESSAGE
 * supplies the parts of a short message: start text, link text, URL and end text. Every field is
 * lateinit, so an instance made with the no-arg constructor throws on any field read until the
 * fields are assigned.
 */
package com.quabero.androidclient.networking.vomessage

import android.text.TextUtils

import com.fasterxml.jackson.databind.JsonNode

import app.common.IncidentTags.FeedItemType

class DevEndpointMessage : TimelineMessage {
    lateinit var DEV_MESSAGE_TYPE: String
    lateinit var DEV_LONG_MESSAGE: String
    lateinit var DEV_PROVIDER: String
    lateinit var DEV_EVENT_ID: String
    lateinit var DEV_EVENT_TYPE: String
    lateinit var DEV_USER: String
    lateinit var DEV_SOURCE: String
    lateinit var DEV_EVENT_DATE: String
    lateinit var DEV_SOURCE_EVENT_DATE: String
    lateinit var ROOM_ID: String

    /**
     * These four parts come from MESSAGE_BODY.SHORT_MESSAGE, not from the top-level node.
     */
    lateinit var DEV_MESSAGE_START: String
    lateinit var DEV_LINK_TEXT: String
    lateinit var DEV_MESSAGE_END: String
    lateinit var DEV_URL: String

    constructor()

    constructor(node: JsonNode) : super(node) {
        DEV_MESSAGE_TYPE = VOMessage.getStringValue(node, "MESSAGE_TYPE")
        DEV_PROVIDER = VOMessage.getStringValue(node, "PROVIDER")

        // Jackson's textValue is null for a node that is not text, so such a ROOM_ID also maps to
        // "*".
        if (node.path("ROOM_ID").isMissingNode() ||
            TextUtils.isEmpty(node.path("ROOM_ID").textValue())) {
            ROOM_ID = "*"
        } else {
            ROOM_ID = VOMessage.getStringValue(node, "ROOM_ID")
        }

        // Jackson's path returns a missing node rather than null, so the body reads below still
        // run when MESSAGE_BODY is absent.
        val body = node.path("MESSAGE_BODY")
        DEV_LONG_MESSAGE = VOMessage.getStringValue(body, "LONG_MESSAGE")
        DEV_EVENT_ID = VOMessage.getStringValue(body, "EVENT_ID")
        DEV_EVENT_TYPE = VOMessage.getStringValue(body, "EVENT_TYPE")
        DEV_USER = VOMessage.getStringValue(body, "USER")
        DEV_SOURCE = VOMessage.getStringValue(body, "SOURCE")
        DEV_EVENT_DATE = VOMessage.getStringValue(body, "EVENT_DATE")
        DEV_SOURCE_EVENT_DATE = VOMessage.getStringValue(body, "SOURCE_EVENT_DATE")

        val shortmsg = body.get("SHORT_MESSAGE")
        DEV_MESSAGE_START = VOMessage.getStringValue(shortmsg, "MESSAGE_START")
        DEV_LINK_TEXT = VOMessage.getStringValue(shortmsg, "LINK_TEXT")
        DEV_URL = VOMessage.getStringValue(shortmsg, "URL")
        DEV_MESSAGE_END = VOMessage.getStringValue(shortmsg, "MESSAGE_END")
    }

    override val type: String get() {
        return FeedItemType.DEVENDPOINT_MESSAGE.name
    }

    /**
     * Returns null, so this entry offers no copy text.
     */
    override fun toCopyString(): String? {
        return null
    }
}
