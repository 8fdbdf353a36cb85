/*
 * Declares the two password reset calls, both sent without an Authorization header. One posts an
 * Email to start a reset, and the other posts the new password to the token path.
 */
package com.quabero.androidclient.networking.rest

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path

interface PasswordService {
    @POST("auth/reset")
    @Headers("Content-Type:application/json")
    fun sendPasswordResetEmail(@Body email: Email): Call<ResetPasswordEmailResponse>

    /**
     * The token fills the path segment, so the caller must already hold it from the reset step.
     */
    @POST("auth/reset/{token}")
    @Headers("Content-Type:application/json")
    fun submitNewPassword(
        @Path("token") token: String,
        @Body password: PasswordSubmit
    ): Call<ResetPasswordSubmitResponse>
}
