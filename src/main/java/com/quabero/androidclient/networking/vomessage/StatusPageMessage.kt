/*
 * Parses a status page timeline item from a JSON node. The item's ID, name, updater, timestamps
 * and status code come from the node's MESSAGE_BODY. MESSAGE_TYPE decides how the raw status code
 * becomes a display label. Incidents use the incident table and also read MESSAGE, component
 * updates use the component table, and any other type leaves STATUS and MESSAGE empty. The
 * no-argument constructor assigns none of the lateinit fields.
 */
package com.quabero.androidclient.networking.vomessage

import android.text.TextUtils
import app.common.IncidentTags
import app.common.IncidentUiHelper
import com.fasterxml.jackson.databind.JsonNode
import com.quabero.androidclient.networking.vomessage.VOMessage.Companion.getLongValue
import com.quabero.androidclient.networking.vomessage.VOMessage.Companion.getStringValue

class StatusPageMessage : TimelineMessage {
    lateinit var ROOM_ID: String

    var UPDATED_AT: Long = 0

    var CREATED_AT: Long = 0

    lateinit var messageType: IncidentTags.NotificationType

    lateinit var ID: String

    lateinit var NAME: String

    lateinit var STATUS: String

    lateinit var MESSAGE: String

    lateinit var UPDATED_BY: String

    /**
     * Maps incident status codes to display labels, so "identified" becomes "Identified"; a code
     * not listed leaves STATUS as the empty default.
     */
    private val incidentStatusValues = object : HashMap<String, String>() {
        init {
            put("investigating", "Investigating")
            put("identified", "Identified")
            put("monitoring", "Monitoring")
            put("resolved", "Resolved")
        }
    }

    /**
     * Maps component update codes to display labels, so "partial_outage" becomes "Partial Outage".
     */
    private val componentUpdateStatusValues = object : HashMap<String, String>() {
        init {
            put("major_outage", "Major Outage")
            put("partial_outage", "Partial Outage")
            put("degraded_performance", "Degraded Performance")
            put("operational", "Operational")
        }
    }

    /**
     * Builds text such as "(3:05 PM (04/12/23)) ID: NAME", with the service time formatted by the
     * given pattern.
     */
    override fun toCopyString(): String {
        return "(" + IncidentUiHelper.formatDate(SEQUENCING.SERVICE_TIME, "h:mm a (MM/dd/yy)") + ") " + ID + ": " + NAME
    }


    override val type: String
        get() = IncidentTags.FeedItemType.STATUSPAGE_MESSAGE.name

    internal constructor()

    internal constructor(node: JsonNode) : super(node) {
        messageType = IncidentTags.NotificationType.fromJsonValue(getStringValue(node, "MESSAGE_TYPE"))

        // A ROOM_ID that is absent or empty becomes "*", so the field never holds an empty string.
        if (node.path("ROOM_ID").isMissingNode || TextUtils.isEmpty(node.path("ROOM_ID").asText())) {
            ROOM_ID = "*"
        } else {
            ROOM_ID = getStringValue(node, "ROOM_ID")
        }

        val messageBody = node.path("MESSAGE_BODY")
        ID = getStringValue(messageBody, "ID")
        NAME = getStringValue(messageBody, "NAME")
        // Empty defaults keep these lateinit fields assigned even when the type matches neither
        // branch below or the status code is unknown.
        STATUS = ""
        MESSAGE = ""

        UPDATED_BY = getStringValue(messageBody, "UPDATED_BY")
        UPDATED_AT = getLongValue(messageBody, "UPDATED_AT")
        CREATED_AT = getLongValue(messageBody, "CREATED_AT")

        val statusCode = getStringValue(messageBody, "STATUS")

        if (messageType == IncidentTags.NotificationType.INCIDENT) {
            MESSAGE = getStringValue(messageBody, "MESSAGE")

            // The containsKey check means the lookup below cannot return null.
            if (incidentStatusValues.containsKey(statusCode)) {
                STATUS = incidentStatusValues[statusCode]!!
            }
        } else if (messageType == IncidentTags.NotificationType.COMPONENT_UPDATE) {
            if (componentUpdateStatusValues.containsKey(statusCode)) {
                STATUS = componentUpdateStatusValues[statusCode]!!
            }
        }
    }
}
