/*
 * Builds a conference-call timeline entry from a JSON node. The node constructor reads the call's
 * text fields and sets the room to "*" when ROOM_ID is missing or empty. It then turns each
 * element of the PARTICIPANTS array into a ConfCallParticipant, and for a call in the STARTED
 * state it builds a join/leave line from the first participant. The nested Factory lets the
 * VOMessage layer create instances from a node, and the feed sees this entry as the control-call
 * item type.
 */
package com.quabero.androidclient.networking.vomessage

import android.text.TextUtils

import com.fasterxml.jackson.databind.JsonNode

import app.common.IncidentTags.FeedItemType

import java.util.ArrayList
import com.quabero.androidclient.networking.vomessage.VOMessage.Companion.getIntegerValue
import com.quabero.androidclient.networking.vomessage.VOMessage.Companion.getStringValue

class ConfCall : TimelineMessage {
    lateinit var CALL_ID: String
    var NAME: String = ""
    var INITIATOR: String? = null
    var STATE: String = ""
    /**
     * Null only after the no-arg constructor; the node constructor always gives it a list, which
     * may be empty.
     */
    var PARTICIPANTS: ArrayList<ConfCallParticipant>? = null
    var PARTICIPANT_COUNT: Int = 0
    /**
     * Stays null unless the call is STARTED and has at least one participant.
     */
    var PARTICIPANT_JOINLEAVE_SUMMARY: String? = null
    var DIAL_IN: String? = null
    var ACCESS_CODE: String? = null
    lateinit var ROOM_ID: String

    enum class ConfState {
        INITIALIZED, FAILED, STARTED, ENDED
    }

    constructor()

    override fun toString(): String {
        val message = StringBuilder("ControlCall {")
        message.append("ID: ").append(CALL_ID).append(", ")
        message.append("NAME: ").append(NAME).append(", ")
        message.append("INITIATOR: ").append(INITIATOR).append(", ")
        message.append("DIAL_IN: ").append(DIAL_IN).append(", ")
        message.append("ACCESS_CODE: ").append(ACCESS_CODE).append(", ")
        message.append("STATE: ").append(STATE).append(", ")
        message.append("PARTICIPANT_COUNT: ").append(PARTICIPANT_COUNT).append(", ")
        message.append("PARTICIPANTS [")
        if (PARTICIPANTS != null) {
            for (participant in PARTICIPANTS!!) {
                message.append(participant.toString())
            }
        }

        message.append("], ").append("}")
        return message.toString()
    }

    /**
     * Field order matters only at the end: PARTICIPANTS and STATE must both be filled before the
     * summary check runs.
     */
    constructor(node: JsonNode) : super(node) {
        CALL_ID = getStringValue(node, "CALL_ID")
        NAME = getStringValue(node, "NAME") ?: ""
        INITIATOR = getStringValue(node, "INITIATOR")
        DIAL_IN = getStringValue(node, "DIAL_IN")
        ACCESS_CODE = getStringValue(node, "ACCESS_CODE")
        STATE = getStringValue(node, "STATE") ?: ""
        // Jackson's textValue returns null for a node that is not text, and TextUtils.isEmpty
        // counts null as empty, so a numeric or null ROOM_ID also becomes "*".
        if (node.path("ROOM_ID").isMissingNode() ||
            TextUtils.isEmpty(node.path("ROOM_ID").textValue())) {
            ROOM_ID = "*"
        } else {
            ROOM_ID = getStringValue(node, "ROOM_ID")
        }
        PARTICIPANT_COUNT = getIntegerValue(node, "PARTICIPANT_COUNT", 0)
        // Creating the list before the loop is what makes the later PARTICIPANTS!! calls hold even
        // when the node has no PARTICIPANTS array.
        PARTICIPANTS = ArrayList()
        val pNode = node.get("PARTICIPANTS")
        if (pNode != null && pNode.isArray()) {
            for (temp in pNode) {
                val p = ConfCallParticipant(temp!!)
                PARTICIPANTS!!.add(p)
            }
        }
        // STATE matches case-insensitively, so "started" qualifies; only the first participant in
        // array order feeds the summary.
        if (STATE.equals(ConfState.STARTED.name, ignoreCase = true) && PARTICIPANTS!!.size > 0) {
            PARTICIPANT_JOINLEAVE_SUMMARY = getParticipantJoinLeaveSummary(PARTICIPANTS!![0])
        }
    }

    override val type: String get() {
        return FeedItemType.CONTROL_CALL.name
    }

    /**
     * Copy text is the same debug-style string that toString builds.
     */
    override fun toCopyString(): String? {
        return this.toString()
    }

    public class Factory : VOMessage.VOObjectFactory<ConfCall> {
        override fun create(node: JsonNode): ConfCall {
            return ConfCall(node)
        }
    }

    companion object {

        fun getParticipantJoinLeaveSummary(participant: ConfCallParticipant): String {
            return (if (participant.USER_ID.length == 0)
                participant.PHONE_NUM
            else
                "@" + participant.USER_ID) +
                    if (participant.IN_CALL)
                        " has joined"
                    else
                        " has left"
        }
    }
}
