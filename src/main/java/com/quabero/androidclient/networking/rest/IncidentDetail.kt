/*
 * Maps one incident to and from JSON through Gson; the @field: target puts each @Expose on the
 * backing field that Gson reads, so every property is still included when Gson drops fields that
 * lack that annotation.
 */
package com.quabero.androidclient.networking.rest

import com.google.gson.annotations.Expose
import java.util.ArrayList

data class IncidentDetail(
        @field:Expose val INCIDENT_ID: Int,
        @field:Expose val INCIDENT_NAME: String,
        @field:Expose val INCIDENT_TIMESTAMP: Long,
        @field:Expose val ENTITY_TYPE: String?,
        @field:Expose val ENTITY_SLUG: String?,
        @field:Expose val ENTITY_DISPLAY_NAME: String,
        @field:Expose val ENTITY_ID: String?,
        @field:Expose val HOST: String?,
        @field:Expose val SERVICE: String?,
        @field:Expose val CURRENT_PHASE: String,
        @field:Expose val ANNOTATION_COUNT: Int,
        @field:Expose val ALERT_COUNT: Int,
        @field:Expose val ENTITY_STATE: String,
        @field:Expose val TEAMS_PAGED: ArrayList<String>,
        @field:Expose val USERS_PAGED: ArrayList<String>,
        @field:Expose val POLICIES_PAGED: ArrayList<TeamPolicyPaged>,
        @field:Expose val MONITOR_TYPE: String,
        @field:Expose val MONITOR_NAME: String,
        @field:Expose val USER: String?,
        @field:Expose val ACKED_AT: Long?,
        @field:Expose val TAGS: ArrayList<String>,
        @field:Expose val ACK_DATA: AckData,
        @field:Expose val ACKED_BY: ArrayList<String>?,
        @field:Expose val IS_MULTI_RESPONDER: Boolean?,
        @field:Expose val IS_MUTED: Boolean?,
        @field:Expose val SNOOZED_UNTIL: Long?
)
