/*
 * Retrofit call that fetches an organisation's route keys as a list and sends the caller's
 * Authorization value unchanged.
 */
package com.quabero.androidclient.networking.rest

import com.quabero.androidclient.networking.rest.json.RouteKey
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.Path

interface RouteKeysService {
    @GET("api/v2/org/{org}/routes")
    @Headers("Content-Type:application/json")
    fun getRouteKeysForOrgSlug(
        @Header("Authorization") apiKey: String,
        @Path("org") orgSlug: String
    ): Call<List<RouteKey>>
}
