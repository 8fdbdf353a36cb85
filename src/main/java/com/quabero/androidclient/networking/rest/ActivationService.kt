package com.quabero.androidclient.networking.rest

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * Interface for using Retrofit to create a service
 * for the account creation call
 */
interface ActivationService {

    /**
     * Request for creating an account,
     * with the authorization token that gets passed when
     * the user taps on the activation code url
     */
    @Headers("Content-Type:application/json")
    @POST("auth/activate/{token}")
    fun createAccount(@Path("token") token: String,
                      @Body account: AccountCreationPayload): Call<AccountCreationResponse>
    /**
     * Request for creating password
     * the user inputs the password along with the auth token
     */
    @Headers("Content-Type:application/json")
    @POST("auth/set/{token}")
    fun createPassword(@Path("token") token: String,
                       @Body password: PasswordPayload): Call<AccountCreationResponse>
}
