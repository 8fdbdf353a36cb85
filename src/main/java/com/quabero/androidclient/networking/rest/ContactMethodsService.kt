/*
 * Declares the Retrofit endpoints for listing, adding, testing, removing and verifying a user's
 * contact methods under an org profile. Every call takes a nullable Authorization header plus org
 * and username path segments, and calls on a single method also address it by a type string and a
 * numeric id. The send-code and verify calls share the same .../verified path and differ only in
 * HTTP method (PUT versus POST). Retrofit generates the implementation, and each method returns a
 * Call that the caller must execute or enqueue.
 */
package com.quabero.androidclient.networking.rest

import com.quabero.androidclient.networking.rest.json.ContactMethod

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

/**
 * Interface for using Retrofit to create a service
 * for all contact methods calls
 */
interface ContactMethodsService {

    /**
     * Returns every method of the user as an array; Retrofit leaves out the Authorization header
     * entirely when the value passed is null.
     */
    @GET("api/v1/org/{org}/profile/{username}/methods")
    @Headers("Content-Type:application/json")
    fun getContactMethods(@Header("Authorization")authorization:String?, @Path("org") org: String,
                          @Path("username") username: String):
            Call<Array<ContactMethod>>

    /**
     * typeString fills the {type} path segment while the Type object is serialized as the JSON
     * body; the raw ResponseBody is returned, so the caller decides how to read the reply.
     */
    @Headers("Content-Type:application/json")
    @POST("api/v1/org/{org}/profile/{username}/methods/{type}/{id}")
    fun testContactMethod(@Header("Authorization") authorization: String?, @Path("org") org: String,
                          @Path("username") username: String, @Path("type") typeString: String,
                          @Path("id") id: Int, @Body type: Type):
            Call<ResponseBody>

    /**
     * Posts to the collection path with no type or id, and expects the single ContactMethod in the
     * reply.
     */
    @POST("api/v1/org/{org}/profile/{username}/methods")
    @Headers("Content-Type:application/json")
    fun addContactMethod(@Header("Authorization")authorization:String?, @Path("org") org: String,
                         @Path("username") username: String, @Body method: Method):
            Call<ContactMethod>

    /**
     * Unlike add, removal expects an array of ContactMethod in the reply.
     */
    @DELETE("api/v1/org/{org}/profile/{username}/methods/{type}/{id}")
    @Headers("Content-Type:application/json")
    fun removeContactMethod(@Header("Authorization")authorization:String?, @Path("org") org: String,
                            @Path("username") username: String, @Path("type") type: String,
                            @Path("id") id: Int):
            Call<Array<ContactMethod>>

    /**
     * Call to send a verification code to a specified method
     */

    @PUT("api/v1/org/{org}/profile/{username}/methods/{type}/{id}/verified")
    @Headers("Content-Type:application/json")
    fun sendVerificationCode(@Header("Authorization")authorization:String?, @Path("org") org: String,
                             @Path("username") username: String, @Path("type") type: String,
                             @Path("id") id: Int, @Body payload: VerifyPayloadCode):
            Call<VerifyPayloadCodeResponse>

    /**
     * Call to verify a specified method after the verification code has been entered and submitted
     */
    @Headers("Content-Type:application/json")
    @POST("api/v1/org/{org}/profile/{username}/methods/{type}/{id}/verified")
    fun verifyContactMethod(@Header("Authorization")authorization:String?, @Path("org") org: String,
                            @Path("username") username: String, @Path("type") type: String,
                            @Path("id") id: Int, @Body phone_confirmation_type: VerifyPayload):
            Call<VerifyContactMethodResponse>
}
