/*
 * Holds one stakeholder timeline message read from a Jackson JsonNode. The JsonNode constructor
 * fills room, text, author, title, recipients and tags through the VOMessage helpers, and Factory
 * lets generic builders create instances from nodes. The type property reports the STAKEHOLDER
 * feed item type, and toCopyString renders a one-line text form.
 */
package com.quabero.androidclient.networking.vomessage

import com.fasterxml.jackson.databind.JsonNode
import app.common.IncidentTags
import app.common.IncidentUiHelper
import com.quabero.androidclient.networking.vomessage.VOMessage.Companion.getStringArray
import com.quabero.androidclient.networking.vomessage.VOMessage.Companion.getStringValue

class Stakeholder : TimelineMessage {
    lateinit var ROOM_ID: String // "*"
    lateinit var TEXT: String
    lateinit var AUTHOR: String

    lateinit var TITLE: String
    lateinit var RECIPIENTS: ArrayList<String>
    var TAGS: ArrayList<String>? = null

    /**
     * The no-arg constructor leaves every lateinit field unset, so reading one before assignment
     * throws UninitializedPropertyAccessException.
     */
    constructor() : super()

    constructor(jsonNode: JsonNode) : super(jsonNode) {
        ROOM_ID = getStringValue(jsonNode, "ROOM_ID", "*")
        TEXT = getStringValue(jsonNode, "TEXT")
        AUTHOR = getStringValue(jsonNode, "AUTHOR")

        TITLE = getStringValue(jsonNode, "TITLE")
        RECIPIENTS = getStringArray(jsonNode, "RECIPIENTS")
        TAGS = getStringArray(jsonNode, "TAGS")
    }

    override val type: String get() {
        return IncidentTags.FeedItemType.STAKEHOLDER.name
    }

    override fun toCopyString(): String {
        // Builds the service time in parentheses using the "h:mm a (MM/dd/yy)" pattern, then a
        // space, the author, a colon and the text.
        return "(" + IncidentUiHelper.formatDate(SEQUENCING.SERVICE_TIME, "h:mm a (MM/dd/yy)") + ") " + AUTHOR + ": " + TEXT
    }

    class Factory : VOMessage.VOObjectFactory<Stakeholder> {
        override fun create(jsonNode: JsonNode): Stakeholder {
            return Stakeholder(jsonNode)
        }
    }

    companion object
}
