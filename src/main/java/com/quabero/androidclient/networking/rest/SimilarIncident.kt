/*
 * Gson-exposed record of a similar incident: a numeric id plus an entity id and display name.
 */
package com.quabero.androidclient.networking.rest

import com.google.gson.annotations.Expose

data class SimilarIncident(
        @Expose
        val incident_id: Int,
        @Expose
        val entity_id: String,
        @Expose
        val entity_disp_name: String
)
