/*
 * Declares the Retrofit endpoints for an incident's conference bridge, the org's preset bridges
 * and an incident's ServiceNow link. Each method returns an unsent Call. Each one takes the
 * Authorization header value and the org for the {org} path segment.
 */
package com.quabero.androidclient.networking.rest

import com.quabero.androidclient.networking.rest.json.ServiceNowLink
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface IntegrationService {
    @Headers("Content-Type:application/json")
    @GET("api/v1/org/{org}/incidents/{incidentId}/conference-bridge")
    fun getIncidentConferenceBridgeInfo(
        @Header("Authorization") authorization: String?,
        @Path("org") org: String?,
        @Path("incidentId") incidentId: String?
    ): Call<IncidentConferenceBridgeInfo>

    /**
     * Both PUT methods hit the same URL and differ only in the body type. The server receives
     * either a full bridge description or a preset choice, and in both cases it answers with an
     * IncidentConferenceBridgeInfo.
     */
    @Headers("Content-Type:application/json")
    @PUT("api/v1/org/{org}/incidents/{incidentId}/conference-bridge")
    fun putIncidentConferenceBridgeInfo(
        @Header("Authorization") authorization: String?, @Path("org") org: String?,
        @Path("incidentId") incidentId: String?,
        @Body incidentConferenceBridgeInfo: IncidentConferenceBridgeInfo?
    ): Call<IncidentConferenceBridgeInfo>

    @Headers("Content-Type:application/json")
    @PUT("api/v1/org/{org}/incidents/{incidentId}/conference-bridge")
    fun putIncidentPresetConferenceBridgeInfo(
        @Header("Authorization") authorization: String?, @Path("org") org: String?,
        @Path("incidentId") incidentId: String?,
        @Body incidentPresetConferenceBridgeInfo: IncidentPresetConferenceBridgeInfo?
    ): Call<IncidentConferenceBridgeInfo>

    /**
     * Lists the org's preset bridges with no incident in the path, and returns them as an
     * ArrayList.
     */
    @Headers("Content-Type:application/json")
    @GET("api/v1/org/{org}/conferencebridges")
    fun getPresetConferenceBridges(
        @Header("Authorization") authorization: String?,
        @Path("org") org: String?
    ): Call<ArrayList<PresetConferenceBridgeInfo>>

    /**
     * service_now_sys_id goes in the query string and is dropped when null, while the incident id
     * fills the path.
     */
    @Headers("Content-Type:application/json")
    @GET("api/v1/org/{org}/incidents/integration-details/servicenow2/{incidentId}")
    fun getServiceNowLink(
        @Header("Authorization") authorization: String?,
        @Path("org") org: String?,
        @Path("incidentId") incidentId: String?,
        @Query("service_now_sys_id") servicenowId: String?
    ): Call<ServiceNowLink>
}
