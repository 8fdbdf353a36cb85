package com.quabero.androidclient.networking.rest

import com.quabero.androidclient.networking.rest.json.ConfigJson

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.Path

/**
 * Interface for using Retrofit to create a service
 * for loading the app configuration
 */
interface ConfigService {

    /**
     * Load the app configuration
     */
    @Headers("Content-Type:application/json")
    @GET("api/{org}/config.json")
    fun getConfig(@Header("Authorization") authorization: String?,
                  @Path("org") org: String): Call<ConfigJson>
}
