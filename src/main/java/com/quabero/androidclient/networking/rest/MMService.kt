/*
 * Declares the Retrofit endpoints that read, start and end maintenance mode for an org. Starting
 * takes an MMTarget that names what to cover. Ending needs the id of a maintenance mode in the
 * path. All three return an unsent Call of MaintenanceMode.
 */
package com.quabero.androidclient.networking.rest

import com.quabero.androidclient.networking.rest.json.EmptyBody
import com.quabero.androidclient.networking.rest.json.MaintenanceMode
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

interface MMService {
    /**
     * If a Kotlin caller leaves out request, EmptyBody.Instance is passed, so the end PUT always
     * has a body to send.
     */
    @GET("api/v1/org/{org}/maintenancemode")
    @Headers("Content-Type:application/json")
    fun getMaintenanceModes(
        @Header("Authorization") authorization: String?,
        @Path("org") org: String?
    ): Call<MaintenanceMode>

    @POST("api/v1/org/{org}/maintenancemode/start")
    @Headers("Content-Type:application/json")
    fun startMaintenanceMode(
        @Header("Authorization") authorization: String?,
        @Path("org") org: String?,
        @Body request: MMTarget?
    ): Call<MaintenanceMode>

    /**
     * Ending uses PUT with an empty body object, while starting uses POST.
     */
    @PUT("api/v1/org/{org}/maintenancemode/{maintenancemodeid}/end")
    @Headers("Content-Type:application/json")
    fun endMaintenanceMode(
        @Header("Authorization") authorization: String?,
        @Path("org") org: String?,
        @Path("maintenancemodeid") maintenancemodeid: String?,
        @Body request: EmptyBody? = EmptyBody.Instance
    ): Call<MaintenanceMode>
}
