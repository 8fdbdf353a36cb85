/*
 * Declares Retrofit calls for schedules, on-call lookups and overrides within an organisation.
 * User-scoped calls place the user segment before the org segment. Team calls use a v1 path with
 * org first, then team. Schedule queries are windowed by days_forward and days_skip, which
 * Retrofit appends as query parameters. Override creation and update send OverrideCreateData and
 * OverrideUpdateData bodies and return the resulting Overlay. Each method only builds a Call that
 * the caller must execute or enqueue.
 */
package com.quabero.androidclient.networking.rest

import com.quabero.androidclient.networking.rest.json.calendar.FullScheduleResource
import com.quabero.androidclient.networking.rest.json.calendar.NextOnCall
import com.quabero.androidclient.networking.rest.json.calendar.Overlay
import com.quabero.androidclient.networking.rest.json.calendar.Overlays
import com.quabero.androidclient.networking.rest.json.calendar.TeamNextOnCalls
import com.quabero.androidclient.networking.rest.json.calendar.TeamScheduleResource
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

@JvmSuppressWildcards
interface ScheduleService {
    /**
     * Booleans and ints are sent as their text form, for example
     * include_one_time_data=true&days_forward=7&days_skip=0.
     */
    @GET("api/v2/user/{user}/{org}/schedule")
    @Headers("Content-Type:application/json")
    fun getSchedule(
            @Header("Authorization") authentication: String,
            @Path("user") user: String,
            @Path("org") orgId: String,
            @Query("include_one_time_data") include_one_time_data: Boolean,
            @Query("days_forward") days_forward: Int,
            @Query("days_skip") days_skip: Int
    ): Call<FullScheduleResource>

    @GET("api/v2/user/{user}/{org}/team_next_on_call")
    @Headers("Content-Type:application/json")
    fun getTeamNextOnCall(
            @Header("Authorization") authentication: String,
            @Path("user") user: String,
            @Path("org") orgId: String
    ): Call<TeamNextOnCalls>

    @GET("api/v2/user/{user}/{org}/next_on_call")
    @Headers("Content-Type:application/json")
    fun getNextOnCall(
            @Header("Authorization") authentication: String,
            @Path("user") user: String,
            @Path("org") orgId: String
    ): Call<NextOnCall>

    /**
     * Uses the v1 API and returns a list of TeamScheduleResource. Unlike the user calls, the org
     * segment comes first and no user segment is sent.
     */
    @GET("api/v1/org/{org}/teams/{team}/oncall")
    @Headers("Content-Type:application/json")
    fun getTeamOnCallSchedule(
            @Header("Authorization") authentication: String,
            @Path("org") orgId: String,
            @Path("team") teamId: String,
            @Query("days_forward") days_forward: Int,
            @Query("days_skip") days_skip: Int
    ): Call<List<TeamScheduleResource>>

    /**
     * Overrides
     */
    @GET("api/v2/org/{org}/overrides")
    @Headers("Content-Type:application/json")
    fun getOverlays(
            @Header("Authorization") authentication: String,
            @Path("org") orgId: String
    ): Call<Overlays>

    /**
     * Deletes by numeric override id on the v1 path, while create and update use v2. The response
     * body is typed as a plain String rather than an Overlay.
     */
    @Headers("Content-Type:application/json")
    @DELETE("api/v1/org/{org}/overrides/{overrideId}")
    fun deleteOverride(
            @Header("Authorization") authentication: String,
            @Path("org") orgId: String,
            @Path("overrideId") overrideId: Int
    ): Call<String>


    @Headers("Content-Type:application/json")
    @POST("api/v2/org/{org}/overrides")
    fun createOverride(
            @Header("Authorization") authentication: String,
            @Path("org") orgId: String,
            @Body overrideRequest: OverrideCreateData
    ): Call<Overlay>

    /**
     * The Int overrideId is written into the path as decimal text, so 42 gives overrides/42. The
     * body replaces the override's data, and the updated Overlay comes back.
     */
    @Headers("Content-Type:application/json")
    @PUT("api/v2/org/{org}/overrides/{overrideId}")
    fun updateOverride(
            @Header("Authorization") authentication: String,
            @Path("org") orgId: String,
            @Path("overrideId") overrideId: Int,
            @Body overrideRequest: OverrideUpdateData
    ): Call<Overlay>
}
