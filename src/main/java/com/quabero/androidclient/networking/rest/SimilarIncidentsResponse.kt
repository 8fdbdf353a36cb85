package com.quabero.androidclient.networking.rest

import java.util.ArrayList
import com.google.gson.annotations.Expose as SerializedField

/*
Data class representing the response for the Similar Incidents
*/
data class SimilarIncidentsResponse(
        @field:SerializedField val similarIncidents: ArrayList<SimilarIncidentWithScore>?
)
