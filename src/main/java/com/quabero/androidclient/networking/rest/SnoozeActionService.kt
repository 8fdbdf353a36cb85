/*
 * Declares a Retrofit call that POSTs a JSON snooze request body to the snooze path of one
 * notification token and decodes the reply as a SnoozeAction.
 */
package com.quabero.androidclient.networking.rest

import com.quabero.androidclient.networking.rest.json.SnoozeAction
import com.quabero.androidclient.networking.rest.json.SnoozeRequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path

interface SnoozeActionService {
    @Headers("Content-Type:application/json", )
    @POST("mobile/notification/{token}/snooze")
    fun sendSnoozeAction(@Path("token") token: String,
                         @Body requestBody: SnoozeRequestBody): Call<SnoozeAction>
}
