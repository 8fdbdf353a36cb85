/*
 * Holds a nullable list of correlated incidents and a total count.
 */
package com.quabero.androidclient.networking.rest

data class CorrelatedIncidentsResponse (
        val correlatedIncidents: ArrayList<CorrelatedIncident>?,
        val totalIncidents: Int
)
