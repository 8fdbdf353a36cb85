package com.quabero.androidclient.networking.rest

import com.quabero.androidclient.networking.rest.json.AckAction

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path

/**
 * Interface for using Retrofit to create a service
 * for the acknowledge incident
 */
interface AckActionService {

    /**
     * Request for acknowledging incidents
     */
    @GET("mobile/notification/{token}/ack")
    fun sendAckAction(@Path("token") token: String): Call<AckAction>
}
