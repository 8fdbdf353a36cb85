/*
 * Models an incident timeline message built from a Jackson JsonNode. The JsonNode constructor
 * reads each field through the VOMessage helpers, builds AckData and PolicyPaged children, and
 * uses joinPaged to derive display strings for paged users, teams and policies. Fields marked with
 * the aliased JsonIgnore are left out of Jackson serialization. toCopyString turns the parsed
 * state into a one-line text summary, and Factory lets VOMessage code create instances from a
 * node.
 */
package com.quabero.androidclient.networking.vomessage

import android.text.TextUtils
import com.fasterxml.jackson.annotation.JsonIgnore as o_2
import com.fasterxml.jackson.databind.JsonNode
import app.common.IncidentTags
import app.common.IncidentUiHelper
import util.StringUtils

class Incident : TimelineMessage {

    lateinit var ROOM_ID: String
    var USER: String? = null
    lateinit var ENTITY_SLUG: String
    lateinit var INCIDENT_NAME: String
    var ENTITY_TYPE: String? = null
    var HOST: String? = null
    var SERVICE: String? = null
    lateinit var CURRENT_PHASE: String
    lateinit var FIRST_ALERT_UUID: String
    lateinit var LATEST_ALERT_UUID: String
    var ALERT_COUNT: Int = 0
    var ANNOTATION_COUNT: Int = 0
    var MONITOR_TYPE: String? = null
    var MONITOR_NAME: String? = null
    var ACK_DATA: AckData? = null
    lateinit var TEAMS_PAGED: ArrayList<String>
    lateinit var USERS_PAGED: ArrayList<String>
    lateinit var POLICIES_PAGED: ArrayList<PolicyPaged>
    var SNOOZED_UNTIL: Long? = 0L
    @o_2
    var SURFACED: String? = null
    @o_2
    var TAGS: ArrayList<String>? = null
    @o_2
    var INCIDENT_ID: String? = null
    @o_2
    var INCIDENT_TIMESTAMP: Long = 0
    @o_2
    var ESCALATED: String? = null
    var IS_MULTI_RESPONDER: Boolean = false
    @o_2
    lateinit var USERS_PAGED_STRING: String
    @o_2
    lateinit var TEAMS_PAGED_STRING: String
    @o_2
    lateinit var POLICIES_PAGED_STRING: String
    var IS_MUTED: Boolean = false

    /**
     * Leaves every lateinit field unassigned, so reading one before it is set throws
     * UninitializedPropertyAccessException.
     */
    constructor()

    constructor(rootNode: JsonNode) : super(rootNode) {
        // ROOM_ID falls back to "*" when the key is absent. The other string reads here pass no
        // default.
        ROOM_ID = VOMessage.getStringValue(rootNode, "ROOM_ID", "*")
        USER = VOMessage.getStringValue(rootNode, "USER")
        ENTITY_SLUG = VOMessage.getStringValue(rootNode, "ENTITY_SLUG")
        INCIDENT_NAME = VOMessage.getStringValue(rootNode, "INCIDENT_NAME")
        ENTITY_TYPE = VOMessage.getStringValue(rootNode, "ENTITY_TYPE")
        HOST = VOMessage.getStringValue(rootNode, "HOST")
        SERVICE = VOMessage.getStringValue(rootNode, "SERVICE")
        CURRENT_PHASE = VOMessage.getStringValue(rootNode, "CURRENT_PHASE")
        FIRST_ALERT_UUID = VOMessage.getStringValue(rootNode, "FIRST_ALERT_UUID")
        LATEST_ALERT_UUID = VOMessage.getStringValue(rootNode, "LATEST_ALERT_UUID")

        ALERT_COUNT = VOMessage.getIntegerValue(rootNode, "ALERT_COUNT", 0)
        ANNOTATION_COUNT = VOMessage.getIntegerValue(rootNode, "ANNOTATION_COUNT", 0)

        MONITOR_TYPE = VOMessage.getStringValue(rootNode, "MONITOR_TYPE")
        MONITOR_NAME = VOMessage.getStringValue(rootNode, "MONITOR_NAME")

        // ACK_DATA, IS_MULTI_RESPONDER, IS_MUTED and SNOOZED_UNTIL change only when their key
        // exists. A missing key keeps the field initializer: null, false, false and 0
        // respectively.
        val ackData = rootNode.get("ACK_DATA")
        if (ackData != null) {
            ACK_DATA = AckData(ackData)
        }

        // This must be read before the POLICIES_PAGED loop, because that loop passes
        // IS_MULTI_RESPONDER into each PolicyPaged.
        val isMultiResponderNode = rootNode.get("IS_MULTI_RESPONDER")
        if (isMultiResponderNode != null) {
            IS_MULTI_RESPONDER = isMultiResponderNode.asBoolean()
        }

        val isMuted = rootNode.get("IS_MUTED")
        if (isMuted != null) {
            IS_MUTED = isMuted.asBoolean()
        }

        TEAMS_PAGED = VOMessage.getStringArray(rootNode, "TEAMS_PAGED")
        USERS_PAGED = VOMessage.getStringArray(rootNode, "USERS_PAGED")
        USERS_PAGED_STRING = joinPaged(USERS_PAGED)
        val teamNamesPaged = ArrayList<String>()

        POLICIES_PAGED = ArrayList()
        val policiesPaged = rootNode.get("POLICIES_PAGED")
        // When POLICIES_PAGED is an array, the team string comes from each policy's TEAM name, and
        // the TEAMS_PAGED list is not used for it. An empty array yields "" for both strings.
        if (policiesPaged != null && policiesPaged.isArray()) {
            val policyNamesPaged = ArrayList<String>()

            for (policyNode in policiesPaged) {
                val policyPaged = PolicyPaged(policyNode, IS_MULTI_RESPONDER)

                // Null names become "", so every policy keeps a slot. A policy with no team name
                // adds "##" to the team string.
                policyNamesPaged.add(StringUtils.defaultIfNull(policyPaged.POLICY.NAME, ""))
                teamNamesPaged.add(StringUtils.defaultIfNull(policyPaged.TEAM.NAME, ""))

                POLICIES_PAGED.add(policyPaged)
            }

            POLICIES_PAGED_STRING = joinPaged(policyNamesPaged)
            TEAMS_PAGED_STRING = joinPaged(teamNamesPaged)
        } else {
            // Without a policies array, the team string is built from TEAMS_PAGED, so ["ops"]
            // gives "#ops#".
            POLICIES_PAGED_STRING = ""
            TEAMS_PAGED_STRING = joinPaged(TEAMS_PAGED)
        }

        val snoozedUntil = rootNode.get("SNOOZED_UNTIL")
        if (snoozedUntil != null) {
            SNOOZED_UNTIL = snoozedUntil.asLong()
        }
    }

    // Formats names as "#a#, #b#"; empty string when there are none.
    private fun joinPaged(pagedList: ArrayList<String>?): String {
        return if ((pagedList != null && !pagedList.isEmpty())) "#" + TextUtils.join("#, #", pagedList) + "#" else ""
    }

    /**
     * Reports the INCIDENT feed item type by its enum constant name.
     */
    override val type: String get() {
        return IncidentTags.FeedItemType.INCIDENT.name
    }

    /**
     * UNACKED is shown as OPENED, and other phases print as stored. A SERVICE entity type, in any
     * case, adds the service name. Any other type, including null, mentions only the host. The
     * timestamp is SEQUENCING.SERVICE_TIME formatted as "h:mm a (MM/dd/yy)".
     */
    override fun toCopyString(): String {
        val phase = CURRENT_PHASE.equals("UNACKED", ignoreCase = true)
                .let { if (it) "OPENED" else CURRENT_PHASE }
        return if (ENTITY_TYPE.equals("SERVICE", ignoreCase = true)) {
            "(" + IncidentUiHelper.formatDate(
                    SEQUENCING.SERVICE_TIME,
                    "h:mm a (MM/dd/yy)"
            ) + ") INCIDENT: #" + INCIDENT_NAME + " was " +
                    phase + " for SERVICE (" + SERVICE + ") " +
                    "on HOST (" + HOST + ")"
        } else {
            "(" + IncidentUiHelper.formatDate(
                    SEQUENCING.SERVICE_TIME,
                    "h:mm a (MM/dd/yy)"
            ) + ") INCIDENT: #" + INCIDENT_NAME + " was " + phase +
                    " for HOST (" + HOST + ")"
        }
    }

    /**
     * Lets VOMessage code produce an Incident through the VOObjectFactory interface by delegating
     * to the JsonNode constructor.
     */
    class Factory : VOMessage.VOObjectFactory<Incident> {
        override fun create(rootNode: JsonNode): Incident {
            return Incident(rootNode)
        }
    }

}
