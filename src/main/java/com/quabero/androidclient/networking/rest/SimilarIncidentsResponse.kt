package com.quabero.androidclient.networking.rest

import java.util.ArrayList
import serialization.SerializedField

/*
Data class representing the response for the Similar Incidents
*/
data class SimilarIncidentsResponse(
        @field:SerializedField val similarIncidents: ArrayList<SimilarIncidentWithScore>?
)
