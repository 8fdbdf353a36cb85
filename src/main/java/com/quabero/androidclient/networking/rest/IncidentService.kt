/*
 * Declares the Retrofit endpoints for incidents: fetching pushed incidents and their details,
 * creating one by hand, and asking for similar incidents, correlated incidents and suggested
 * responders. Each method only builds a Call, and nothing is sent until the caller executes or
 * enqueues it. Every method takes the Authorization header value and the org that fills the {org}
 * path segment.
 */
package com.quabero.androidclient.networking.rest

import com.quabero.androidclient.networking.rest.json.Incident
import com.quabero.androidclient.networking.rest.json.IncidentServiceResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface IncidentService {
    /**
     * Retrofit repeats incidentId once per list element, so ["7","9"] becomes
     * ?incidentId=7&incidentId=9, and a null list adds no parameter at all.
     */
    @Headers("Content-Type:application/json")
    @GET("api/v1/org/{org}/incidents/push")
    fun getIncidentsData(
        @Header("Authorization") authorization: String?,
        @Path("org") org: String?,
        @Query("incidentId") incidentIds: List<String>?
    ): Call<IncidentDetails>

    /**
     * Unlike the other incident calls, the id here is an Int, so it can never be null and goes
     * into the path as its decimal text.
     */
    @Headers("Content-Type:application/json")
    @GET("api/v1/org/{org}/incidents/push/{incidentId}/details")
    fun getIncidentDetailsData(
        @Header("Authorization") authorization: String?,
        @Path("org") org: String?,
        @Path("incidentId") incidentId: Int
    ): Call<IncidentAlertDetail>

    @POST("api/v1/org/{org}/incidents")
    @Headers("Content-Type:application/json")
    fun createManualIncident(
        @Header("Authorization") authorization: String?,
        @Path("org") org: String?,
        @Body incident: Incident?
    ): Call<IncidentServiceResponse>

    /**
     * The similar and correlated lookups take the same arguments and differ only in the ds path
     * segment and the response type.
     */
    @GET("api/v1/org/{org}/ds/similar-incidents/{incidentId}")
    @Headers("Content-Type:application/json")
    fun getSimilarIncidents(
        @Header("Authorization") authorization: String?,
        @Path("org") org: String?,
        @Path("incidentId") incidentId: String?
    ): Call<SimilarIncidentsResponse>

    @GET("api/v1/org/{org}/ds/correlated-incidents/{incidentId}")
    @Headers("Content-Type:application/json")
    fun getCorrelatedIncidents(
        @Header("Authorization") authorization: String?,
        @Path("org") org: String?,
        @Path("incidentId") incidentId: String?
    ): Call<CorrelatedIncidentsResponse>

    /**
     * This path sits under api-reporting rather than api but still resolves against the same base
     * URL. Each null query value is left out of the URL, so callers can pass only the entity
     * fields they know.
     */
    @GET("api-reporting/v1/org/{org}/suggestedResponders")
    @Headers("Content-Type:application/json")
    fun getSuggestedResponders(
        @Header("Authorization") authorization: String?,
        @Path("org") org: String?,
        @Query("entity_display_name") entityDisplayName: String?,
        @Query("entity_id") entityID: String?,
        @Query("host_name") hostName: String?,
        @Query("monitoring_tool") monitoringTool: String?,
        @Query("routing_key") routingKey: String?
    ): Call<ArrayList<SuggestedRespondersResponse>>
}
