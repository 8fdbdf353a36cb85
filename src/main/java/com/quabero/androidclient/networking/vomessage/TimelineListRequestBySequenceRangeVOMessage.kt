/*
 * Outgoing timeline-list request that selects items by sequence range. The constructor copies its
 * three arguments into PAYLOAD.SELECT_BY_SEQUENCE_RANGE and sets MESSAGE to the
 * TIMELINE_LIST_REQUEST_MESSAGE name.
 */
package com.quabero.androidclient.networking.vomessage

import com.fasterxml.jackson.annotation.JsonProperty

import app.session.RequestType

/**
 * Get a list of timeline items, between the specified range
 */
class TimelineListRequestBySequenceRangeVOMessage(refFrom: Long, limitTo: Long, mag: Int) : VOMessage() {

    class Payload {

        /**
         * The constructor does not set ROOM_ID, so it stays null until a caller assigns it.
         */
        @JsonProperty("ROOM_ID")
        var ROOM_ID: String? = null

        class SelectBySequenceRange {

            @JsonProperty("REF_SEQUENCE")
            var REF_SEQUENCE: Long = 0

            @JsonProperty("LIMIT_SEQUENCE")
            var LIMIT_SEQUENCE: Long = 0

            @JsonProperty("MAGNITUDE")
            var MAGNITUDE: Int = 0
        }

        @JsonProperty("SELECT_BY_SEQUENCE_RANGE")
        var SELECT_BY_SEQUENCE_RANGE: SelectBySequenceRange = SelectBySequenceRange()
    }

    @JsonProperty("PAYLOAD")
    var PAYLOAD: Payload = Payload()

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so PAYLOAD already
     * holds a fresh Payload when this block writes into it.
     */
    init {
        this.PAYLOAD.SELECT_BY_SEQUENCE_RANGE.REF_SEQUENCE = refFrom
        this.PAYLOAD.SELECT_BY_SEQUENCE_RANGE.LIMIT_SEQUENCE = limitTo
        this.PAYLOAD.SELECT_BY_SEQUENCE_RANGE.MAGNITUDE = mag
        this.MESSAGE = RequestType.TIMELINE_LIST_REQUEST_MESSAGE.name
    }
}
