/*
 * Holds one incident record parsed from JSON. It is filled either by Jackson data binding, through
 * the annotated properties and the no-argument constructor, or by hand from a JsonNode through the
 * nested factories that implement VOMessage.VOObjectFactory. The full-record constructor reads
 * most fields under their own keys. The digest constructor reads a smaller set, takes the incident
 * name and time from "NAME" and "TS", and sets CURRENT_ALERT_PHASE from the ack state its factory
 * passes. Both constructors read snooze, ack data, flags, policies and tags the same way, and they
 * read IS_MULTI_RESPONDER before POLICIES_PAGED because each PolicyPaged is built with that flag.
 */
package com.quabero.androidclient.networking.vomessage

import android.text.TextUtils
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.JsonNode
import com.quabero.androidclient.common.deserializers.CustomAckDataDeserializer
import app.common.IncidentTags
import java.util.ArrayList
import com.fasterxml.jackson.databind.annotation.JsonDeserialize as DeserializeUsing

class VOEntity {
    @JsonProperty("ENTITY_ID")
    var ENTITY_ID: String? = null

    @JsonProperty("HOST")
    var HOST: String? = null

    @JsonProperty("SERVICE")
    var SERVICE: String? = null

    @JsonProperty("LAST_UUID")
    var LAST_UUID: String? = null

    @JsonProperty("FIRST_ALERT_UUID")
    var FIRST_ALERT_UUID: String? = null

    @JsonProperty("CURRENT_ALERT_PHASE")
    var CURRENT_ALERT_PHASE: String? = null

    @JsonProperty("ACK_MSG")
    var ACK_MSG: String? = null

    @JsonProperty("ACK_USER")
    var ACK_USER: String? = null

    @JsonProperty("CURRENT_STATE")
    var CURRENT_STATE: String? = null

    /**
     * Non-null numeric fields start at 0, so under Jackson data binding a missing key leaves 0
     * rather than null.
     */
    @JsonProperty("STATE_START_TIME")
    var STATE_START_TIME: Long = 0

    @JsonProperty("ALERT_COUNT")
    var ALERT_COUNT: Int = 0

    @JsonProperty("LAST_TIMESTAMP")
    var LAST_TIMESTAMP: Long = 0

    @JsonProperty("INFO_URL")
    var INFO_URL: String? = null

    @JsonProperty("NOTIFICATIONTYPE")
    var NOTIFICATIONTYPE: String? = null

    @JsonProperty("VO_ALERT_TYPE")
    var VO_ALERT_TYPE: String? = null

    @JsonProperty("INCIDENT_NAME")
    var INCIDENT_NAME: String? = null

    @JsonProperty("INCIDENT_TIMESTAMP")
    var INCIDENT_TIMESTAMP: Long = 0

    @JsonProperty("INCIDENT_ANNOTATION_COUNT")
    var INCIDENT_ANNOTATION_COUNT: Int = 0

    @JsonProperty("ACK_TIMESTAMP")
    var ACK_TIMESTAMP: Long = 0

    @JsonProperty("RESOLVED_AT")
    var RESOLVED_AT: Long = 0

    @JsonProperty("MONITOR_TYPE")
    var MONITOR_TYPE: String? = null

    @JsonProperty("MONITOR_NAME")
    var MONITOR_NAME: String? = null

    @JsonProperty("TEAMS_PAGED")
    var TEAMS_PAGED: ArrayList<String>? = null

    @JsonProperty("USERS_PAGED")
    var USERS_PAGED: ArrayList<String>? = null

    /**
     * Nullable, but starts at 0L. The hand-built constructors overwrite it only when the key
     * exists, so a payload without SNOOZED_UNTIL keeps 0L. A JSON null value is a present node,
     * and asLong() turns it into 0.
     */
    @JsonProperty("SNOOZED_UNTIL")
    var SNOOZED_UNTIL: Long? = 0L

    /**
     * Under Jackson data binding this value goes through CustomAckDataDeserializer. The hand-built
     * constructors bypass that and call AckData(node) directly.
     */
    @DeserializeUsing(using = CustomAckDataDeserializer::class)
    var ACK_DATA: AckData? = null

    /**
     * Declared nullable, but the hand-built constructors only ever give it false or the result of
     * asBoolean(). The `!!` in both policy loops relies on that.
     */
    @JsonProperty("IS_MULTI_RESPONDER")
    var IS_MULTI_RESPONDER: Boolean? = false

    @JsonProperty("IS_MUTED")
    var IS_MUTED: Boolean? = false

    @JsonProperty("POLICIES_PAGED")
    var POLICIES_PAGED: ArrayList<PolicyPaged>? = null

    @JsonProperty("TAGS")
    var TAGS: ArrayList<String>? = null

    /**
     * Used by Jackson data binding. Every field keeps its declared default until Jackson sets it.
     */
    constructor() {
    }

    /**
     * Builds a full record through the private single-argument constructor.
     */
    class Factory : VOMessage.VOObjectFactory<VOEntity> {
        override fun create(node: JsonNode): VOEntity {
            return VOEntity(node)
        }
    }

    /**
     * This factory and the two below build digest entries through the two-argument constructor.
     * They differ only in the ack state they pass: ACKED, UNACKED or RESOLVED. That name becomes
     * CURRENT_ALERT_PHASE instead of being read from the node.
     */
    class AckDigestFactory : VOMessage.VOObjectFactory<VOEntity> {
        override fun create(node: JsonNode): VOEntity {
            return VOEntity(node, IncidentTags.AckState.ACKED)
        }
    }

    class TrigDigestFactory : VOMessage.VOObjectFactory<VOEntity> {
        override fun create(node: JsonNode): VOEntity {
            return VOEntity(node, IncidentTags.AckState.UNACKED)
        }
    }

    class ResDigestFactory : VOMessage.VOObjectFactory<VOEntity> {
        override fun create(node: JsonNode): VOEntity {
            return VOEntity(node, IncidentTags.AckState.RESOLVED)
        }
    }

    /**
     * Builds a one-line debug string. A null String field appends as "null", and a null
     * TEAMS_PAGED or USERS_PAGED gives empty brackets. For example, TEAMS_PAGED of ["a","b"]
     * renders as "TEAMS_PAGED [a,b], ". MONITOR_NAME, SNOOZED_UNTIL, ACK_DATA, the two flags, TAGS
     * and INCIDENT_ANNOTATION_COUNT are not included.
     */
    override fun toString(): String {
        val result = StringBuilder()
        result.append("VOEntity {")
        result.append("ENTITY_ID: ")
        result.append(ENTITY_ID)
        result.append(", ")
        result.append("HOST: ")
        result.append(HOST)
        result.append(", ")
        result.append("SERVICE: ")
        result.append(SERVICE)
        result.append(", ")
        result.append("LAST_UUID: ")
        result.append(LAST_UUID)
        result.append(", ")
        result.append("FIRST_ALERT_UUID: ")
        result.append(FIRST_ALERT_UUID)
        result.append(", ")
        result.append("CURRENT_ALERT_PHASE: ")
        result.append(CURRENT_ALERT_PHASE)
        result.append(", ")
        result.append("ACK_MSG: ")
        result.append(ACK_MSG)
        result.append(", ")
        result.append("ACK_USER: ")
        result.append(ACK_USER)
        result.append(", ")
        result.append("CURRENT_STATE: ")
        result.append(CURRENT_STATE)
        result.append(", ")
        result.append("STATE_START_TIME: ")
        result.append(STATE_START_TIME)
        result.append(", ")
        result.append("ALERT_COUNT: ")
        result.append(ALERT_COUNT)
        result.append(", ")
        result.append("LAST_TIMESTAMP: ")
        result.append(LAST_TIMESTAMP)
        result.append(", ")
        result.append("INFO_URL: ")
        result.append(INFO_URL)
        result.append(", ")
        result.append("NOTIFICATIONTYPE: ")
        result.append(NOTIFICATIONTYPE)
        result.append(", ")
        result.append("VO_ALERT_TYPE: ")
        result.append(VO_ALERT_TYPE)
        result.append(", ")
        result.append("INCIDENT_NAME: ")
        result.append(INCIDENT_NAME)
        result.append(", ")
        result.append("INCIDENT_TIMESTAMP")
        result.append(INCIDENT_TIMESTAMP)
        result.append(", ")
        result.append("ACK_TIMESTAMP")
        result.append(ACK_TIMESTAMP)
        result.append(", ")
        result.append("RESOLVED_AT")
        result.append(RESOLVED_AT)
        result.append(", ")
        result.append("MONITOR_TYPE")
        result.append(MONITOR_TYPE)
        result.append("TEAMS_PAGED [")
        result.append(TEAMS_PAGED?.let { TextUtils.join(",", it) } ?: "")
        result.append("], ")
        result.append("USERS_PAGED [")
        result.append(USERS_PAGED?.let { TextUtils.join(",", it) } ?: "")
        result.append("], ")
        result.append("POLICIES_PAGED [")
        // Appends each policy's POLICY.NAME with no separator between names. A null POLICIES_PAGED
        // leaves the brackets empty.
        POLICIES_PAGED?.forEach { policy ->
            result.append(policy.POLICY.NAME)
        }
        result.append("]")
        result.append("}")
        return result.toString()
    }

    private constructor(node: JsonNode) {
        this.ENTITY_ID = VOMessage.getStringValue(node, "ENTITY_ID")
        this.HOST = VOMessage.getStringValue(node, "HOST")
        this.SERVICE = VOMessage.getStringValue(node, "SERVICE")
        this.LAST_UUID = VOMessage.getStringValue(node, "LAST_UUID")
        this.FIRST_ALERT_UUID = VOMessage.getStringValue(node, "FIRST_ALERT_UUID")
        this.CURRENT_ALERT_PHASE = VOMessage.getStringValue(node, "CURRENT_ALERT_PHASE")
        this.ACK_MSG = VOMessage.getStringValue(node, "ACK_MSG")
        this.ACK_USER = VOMessage.getStringValue(node, "ACK_USER", "SYSTEM")
        this.CURRENT_STATE = VOMessage.getStringValue(node, "CURRENT_STATE")
        this.STATE_START_TIME = VOMessage.getLongValue(node, "STATE_START_TIME")
        this.ALERT_COUNT = VOMessage.getIntegerValue(node, "ALERT_COUNT", 1)
        this.LAST_TIMESTAMP = VOMessage.getLongValue(node, "LAST_TIMESTAMP")
        this.INFO_URL = VOMessage.getStringValue(node, "INFO_URL")
        this.NOTIFICATIONTYPE = VOMessage.getStringValue(node, "NOTIFICATIONTYPE")
        this.VO_ALERT_TYPE = VOMessage.getStringValue(node, "VO_ALERT_TYPE")
        this.INCIDENT_NAME = VOMessage.getStringValue(node, "INCIDENT_NAME")
        this.INCIDENT_TIMESTAMP = VOMessage.getLongValue(node, "INCIDENT_TIMESTAMP")
        // Reads the key "ANNOTATION_COUNT", not the field's @JsonProperty name
        // "INCIDENT_ANNOTATION_COUNT". The hand-built path and Jackson data binding therefore
        // expect different keys for this value.
        this.INCIDENT_ANNOTATION_COUNT =
            VOMessage.getIntegerValue(node, "ANNOTATION_COUNT", 0)
        this.ACK_TIMESTAMP = VOMessage.getLongValue(node, "ACK_TIMESTAMP")
        this.RESOLVED_AT = VOMessage.getLongValue(node, "RESOLVED_AT")
        this.MONITOR_TYPE = VOMessage.getStringValue(node, "MONITOR_TYPE")
        this.MONITOR_NAME = VOMessage.getStringValue(node, "MONITOR_NAME")
        this.TEAMS_PAGED = VOMessage.getStringArray(node, "TEAMS_PAGED")
        this.USERS_PAGED = VOMessage.getStringArray(node, "USERS_PAGED")

        // JsonNode.get returns null for a missing key. Each optional value below is assigned only
        // when its node exists, so absent keys keep the declared defaults.
        val snoozedUntilNode = node.get("SNOOZED_UNTIL")
        if (snoozedUntilNode != null) {
            this.SNOOZED_UNTIL = snoozedUntilNode.asLong()
        }

        val ackDataNode = node.get("ACK_DATA")
        if (ackDataNode != null) {
            this.ACK_DATA = AckData(ackDataNode)
        }

        // Must run before the policies loop. Each PolicyPaged receives this flag, and moving the
        // read after the loop would pass the default false.
        val isMultiResponderNode = node.get("IS_MULTI_RESPONDER")
        if (isMultiResponderNode != null) {
            this.IS_MULTI_RESPONDER = isMultiResponderNode.asBoolean()
        }

        val isMutedNode = node.get("IS_MUTED")
        if (isMutedNode != null) {
            this.IS_MUTED = isMutedNode.asBoolean()
        }

        // A missing or non-array POLICIES_PAGED leaves the list null. An empty array gives an
        // empty list. The list is sized to the array up front.
        val policiesNode = node.get("POLICIES_PAGED")
        if (policiesNode != null && policiesNode.isArray()) {
            val size = policiesNode.size()
            this.POLICIES_PAGED = ArrayList<PolicyPaged>(size)
            policiesNode.forEach {
                // The list was assigned just above, so `!!` holds here. IS_MULTI_RESPONDER is
                // non-null for the reason noted on its declaration.
                POLICIES_PAGED!!.add(PolicyPaged(it, IS_MULTI_RESPONDER!!))
            }
        }

        TAGS = VOMessage.getStringArray(node, "TAGS")
    }

    /**
     * Digest path. It never reads ACK_MSG, STATE_START_TIME, INFO_URL, NOTIFICATIONTYPE,
     * VO_ALERT_TYPE, ACK_TIMESTAMP or RESOLVED_AT, so those keep their defaults (null or 0).
     */
    private constructor(node: JsonNode, ackState: IncidentTags.AckState?) {
        // Digest payloads carry the incident name and time under "NAME" and "TS" instead of
        // "INCIDENT_NAME" and "INCIDENT_TIMESTAMP".
        this.INCIDENT_NAME = VOMessage.getStringValue(node, "NAME")
        this.INCIDENT_TIMESTAMP = VOMessage.getLongValue(node, "TS")
        this.ENTITY_ID = VOMessage.getStringValue(node, "ENTITY_ID")
        TEAMS_PAGED = VOMessage.getStringArray(node, "TEAMS_PAGED")
        USERS_PAGED = VOMessage.getStringArray(node, "USERS_PAGED")
        INCIDENT_ANNOTATION_COUNT = VOMessage.getIntegerValue(node, "ANNOTATION_COUNT", 0)
        ACK_USER = VOMessage.getStringValue(node, "ACK_USER", "SYSTEM")
        CURRENT_STATE = VOMessage.getStringValue(node, "CURRENT_STATE")
        ALERT_COUNT = VOMessage.getIntegerValue(node, "ALERT_COUNT", 1)
        MONITOR_TYPE = VOMessage.getStringValue(node, "MONITOR_TYPE")
        MONITOR_NAME = VOMessage.getStringValue(node, "MONITOR_NAME")
        HOST = VOMessage.getStringValue(node, "HOST")
        SERVICE = VOMessage.getStringValue(node, "SERVICE")
        LAST_UUID = VOMessage.getStringValue(node, "LAST_UUID")
        FIRST_ALERT_UUID = VOMessage.getStringValue(node, "FIRST_ALERT_UUID")
        LAST_TIMESTAMP = VOMessage.getLongValue(node, "LAST_TIMESTAMP")
        // Uses the enum constant's name as the phase string. TrigDigestFactory gives "UNACKED",
        // and a null ackState falls back to NONE's name.
        CURRENT_ALERT_PHASE = ackState?.name ?: IncidentTags.AckState.NONE.name

        val snoozedUntilNode = node.get("SNOOZED_UNTIL")
        if (snoozedUntilNode != null) {
            this.SNOOZED_UNTIL = snoozedUntilNode.asLong()
        }

        val ackDataNode = node.get("ACK_DATA")
        if (ackDataNode != null) {
            this.ACK_DATA = AckData(ackDataNode)
        }

        val isMultiResponderNode = node.get("IS_MULTI_RESPONDER")
        if (isMultiResponderNode != null) {
            this.IS_MULTI_RESPONDER = isMultiResponderNode.asBoolean()
        }

        val isMutedNode = node.get("IS_MUTED")
        if (isMutedNode != null) {
            this.IS_MUTED = isMutedNode.asBoolean()
        }

        // Same policy handling as the full-record path, after IS_MULTI_RESPONDER has been read.
        // Here `?.` stands where the other constructor uses `!!`, with the same effect, since the
        // list is assigned just before the loop.
        val policiesNode = node.get("POLICIES_PAGED")
        if (policiesNode != null && policiesNode.isArray()) {
            val size = policiesNode.size()
            POLICIES_PAGED = ArrayList<PolicyPaged>(size)
            policiesNode.forEach {
                POLICIES_PAGED?.add(PolicyPaged(it, IS_MULTI_RESPONDER!!))
            }
        }

        TAGS = VOMessage.getStringArray(node, "TAGS")
    }
}
