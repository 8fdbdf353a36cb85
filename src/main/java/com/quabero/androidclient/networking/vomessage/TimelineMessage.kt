package com.quabero.androidclient.networking.vomessage

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.JsonNode

abstract class TimelineMessage : Comparable<TimelineMessage> {
    abstract val type: String

    /**
     * Some types of Timeline messages can be expressed as copyable strings (plaintext)
     * suitable for pasting into other applications like messaging/notes/etc.
     * Messages without such a form may return null.
     */
    abstract fun toCopyString(): String?

    /**
     * Returns the ID for the Timeline Display Template.
     * This is the same as 'type'.
     * @return string ID of the display template for the event
     */
    val displayTemplateID: String
        get() = type

    @JsonProperty("SEQUENCING")
    var SEQUENCING: Sequencing

    constructor() {
        SEQUENCING = Sequencing()
    }

    /**
     * SEQUENCING starts as a default Sequencing and is replaced only when the node yields a
     * non-null SEQUENCING, so it is never null.
     */
    constructor(node: JsonNode) {
        SEQUENCING = Sequencing()
        val sequencing = node.get("SEQUENCING")
        if (sequencing != null) {
            SEQUENCING = Sequencing(sequencing)
        }
    }

    /**
     * Orders by SEQUENCING.SEQUENCE alone. Messages with equal sequence compare as 0, so a TreeSet
     * would keep only one of them.
     */
    override fun compareTo(other: TimelineMessage): Int {
        return SEQUENCING.SEQUENCE.compareTo(other.SEQUENCING.SEQUENCE)
    }
}
