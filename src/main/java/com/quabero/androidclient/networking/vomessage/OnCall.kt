/*
 * Timeline feed item for an on-call change. The JsonNode constructor lets TimelineMessage read the
 * shared fields first, then reads the on-call fields from the same node. The no-arg constructor
 * leaves the lateinit fields unset, so toString or toCopyString throw until those fields are
 * assigned. toCopyString builds the readable line used for copying.
 */
package com.quabero.androidclient.networking.vomessage

import android.text.TextUtils

import com.fasterxml.jackson.annotation.JsonIgnore as o_2
import com.fasterxml.jackson.databind.JsonNode

import app.common.IncidentTags
import app.common.IncidentUiHelper

class OnCall : TimelineMessage {
    constructor() {}
    constructor(node: JsonNode) : super(node) {
        GROUP_ID = VOMessage.getStringValue(node, "GROUP_ID")
        USER_ID = VOMessage.getStringValue(node, "USER_ID")
        STATE = VOMessage.getStringValue(node, "STATE")
        // Both GROUP_NAME and TEAM_NAME are read from the TEAM_NAME key, so they hold the same
        // text.
        GROUP_NAME = VOMessage.getStringValue(node, "TEAM_NAME")
        TEAM_NAME = VOMessage.getStringValue(node, "TEAM_NAME")
        POLICY_NAME = VOMessage.getStringValue(node, "POLICY_NAME")
        POLICY_SLUG = VOMessage.getStringValue(node, "POLICY_SLUG")
        // ROOM_ID falls back to "*" when the key is missing or textValue gives null or empty. A
        // numeric ROOM_ID therefore also becomes "*".
        if (node.path("ROOM_ID").isMissingNode() || TextUtils.isEmpty(node.path("ROOM_ID").textValue())) {
            ROOM_ID = "*"
        } else {
            ROOM_ID = VOMessage.getStringValue(node, "ROOM_ID")
        }
    }

    /**
     * The imported alias is JsonIgnore, so Jackson skips ROOM_ID and GROUP_NAME.
     */
    @o_2
    lateinit var ROOM_ID: String
    lateinit var GROUP_ID: String
    lateinit var USER_ID: String
    lateinit var STATE: String
    lateinit var TEAM_NAME: String
    lateinit var POLICY_NAME: String
    lateinit var POLICY_SLUG: String

    @o_2
    var GROUP_NAME: String? = null
    /**
     * Reports the ONCALL feed item type name, which the feed uses to tell this item apart.
     */
    override val type: String get() {
        return IncidentTags.FeedItemType.ONCALL.name
    }

    override fun toString(): String {
        return "OnCall {GROUP_ID: " + GROUP_ID + ", USER_ID: " + USER_ID + ", STATE: " + STATE + ", ROOM_ID: " + ROOM_ID + ", " + super.SEQUENCING + "}"
    }

    override fun toCopyString(): String {
        // With GROUP_NAME "Ops", USER_ID "u1" and STATE "ON", the text after the formatted time is
        // "ON-CALL CHANGE: Ops:  (u1) is now ON-CALL". Note the doubled space.
        var retVal = "(" + IncidentUiHelper.formatDate(SEQUENCING.SERVICE_TIME, "h:mm a (MM/dd/yy)") + ") " + "ON-CALL CHANGE: "
        if (!TextUtils.isEmpty(GROUP_NAME)) {
            retVal += GROUP_NAME + ": "
        }
        if (!TextUtils.isEmpty(USER_ID)) {
            retVal += " (" + USER_ID + ")"
        }
        // An empty STATE adds nothing, so the line ends after the group and user parts.
        retVal += if (!TextUtils.isEmpty(STATE)) {
            " is now " + STATE + "-CALL"
        } else {
            ""
        }
        return retVal
    }

    class Factory : VOMessage.VOObjectFactory<OnCall> {
        override fun create(node: JsonNode): OnCall {
            return OnCall(node)
        }
    }
}
