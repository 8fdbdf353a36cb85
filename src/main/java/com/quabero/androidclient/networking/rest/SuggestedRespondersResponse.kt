package com.quabero.androidclient.networking.rest

import java.util.ArrayList
import com.google.gson.annotations.Expose as SerializedField

/*
Response Object for SuggestedResponders
*/
data class SuggestedRespondersResponse(
        @field:SerializedField
        val user_id: Int,

        @field:SerializedField
        val username: String,

        @field:SerializedField
        val first_name: String,

        @field:SerializedField
        val last_name: String,

        @field:SerializedField
        val reason: String,

        @field:SerializedField
        val similar_incidents: ArrayList<SimilarIncident>
)
