package com.quabero.androidclient.networking.vomessage

import com.fasterxml.jackson.databind.JsonNode
import app.common.IncidentTags
import app.common.IncidentUiHelper

class Stakeholder : TimelineMessage {
    lateinit var ROOM_ID: String // "*"
    lateinit var TEXT: String
    lateinit var AUTHOR: String

    lateinit var TITLE: String
    lateinit var RECIPIENTS: ArrayList<String>
    var TAGS: ArrayList<String>? = null

    constructor() : super()

    /**
     * Only this constructor sets the lateinit fields; after the no-arg one, reading them throws
     * until they are assigned.
     */
    constructor(jsonNode: JsonNode) : super(jsonNode) {
        // ROOM_ID falls back to "*" when the key is absent.
        ROOM_ID = jsonNode.getStringValue("ROOM_ID", "*")
        TEXT = jsonNode.getStringValue("TEXT")
        AUTHOR = jsonNode.getStringValue("AUTHOR")

        TITLE = jsonNode.getStringValue("TITLE")
        RECIPIENTS = jsonNode.getStringArray("RECIPIENTS")
        TAGS = jsonNode.getStringArray("TAGS")
    }

    override fun getType(): String {
        return IncidentTags.FeedItemType.STAKEHOLDER.name
    }

    override fun toCopyString(): String {
        // Produces "(time (date)) AUTHOR: TEXT" from SEQUENCING.SERVICE_TIME.
        return "(" + IncidentUiHelper.formatDate(SEQUENCING.SERVICE_TIME, "h:mm a (MM/dd/yy)") + ") " + AUTHOR + ": " + TEXT
    }

    class Factory : VOMessage.VOObjectFactory<Stakeholder> {
        override fun create(jsonNode: JsonNode): Stakeholder {
            return Stakeholder(jsonNode)
        }
    }

    companion object
}
