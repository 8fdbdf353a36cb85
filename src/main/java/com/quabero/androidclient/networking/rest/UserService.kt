/*
 * Declares Retrofit calls for a user's details, linked accounts, name, roles and team membership,
 * each passing the Authorization header value through unchanged with a JSON content type. Methods
 * return unexecuted Call objects that callers run with execute or enqueue. Path arguments are
 * URL-encoded into their segments, and bodies go through the converter the Retrofit instance was
 * built with.
 */
package com.quabero.androidclient.networking.rest

import com.quabero.androidclient.networking.rest.json.EmptyBody
import com.quabero.androidclient.networking.rest.json.VOUser
import java.util.ArrayList
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.PUT
import retrofit2.http.Path

interface UserService {
    @Headers("Content-Type:application/json")
    @GET("api/v2/org/{org}/users/{userId}")
    fun getUserDetails(@Header("Authorization") authorization: String, @Path("org") org: String, @Path("userId") userId: String): Call<VOUser>

    @Headers("Content-Type:application/json")
    @GET("api/v1/org/{org}/profile/linked")
    fun linkedAccounts(@Header("Authorization") authorization: String, @Path("org") org: String): Call<VOLinkedAccounts>

    /**
     * The reply is kept as a raw ResponseBody, which the caller must close after reading or
     * ignoring it.
     */
    @Headers("Content-Type:application/json")
    @DELETE("api/v1/org/{org}/profile/linked/{service}/{linkedUsername}")
    fun unlinkAccount(@Header("Authorization") authorization: String, @Path("org") org: String,
                      @Path("service") service: String, @Path("linkedUsername") linkedUsername: String): Call<ResponseBody>

    /**
     * Unlike the other calls, this path has no org segment, so the name update is addressed only
     * through the Authorization value.
     */
    @Headers("Content-Type:application/json")
    @PUT("api/v1/profile")
    fun updateName(@Header("Authorization") authorization: String, @Body payload: VOName): Call<VOName>

    /**
     * Lists the org's teams as an ArrayList of VOTeam; the order of the annotations on the method
     * does not matter to Retrofit.
     */
    @GET("api/v1/org/{org}/teams")
    @Headers("Content-Type:application/json")
    fun getUserTeamsDetails(@Header("Authorization") authorization: String,
                            @Path("org") org: String): Call<ArrayList<VOTeam>>

    /**
     * The default lets callers leave the body out, and every call still sends EmptyBody.Instance.
     */
    @Headers("Content-Type:application/json")
    @PUT("api/v1/org/{org}/users/{userId}/roles/{role}")
    fun updateRole(@Header("Authorization") authorization: String, @Path("org") org: String,
                   @Path("userId") userId: String, @Path("role") role: String,
                   @Body request: EmptyBody = EmptyBody.Instance): Call<VOUser>

    /**
     * The team admin calls address the team by slug, whereas the membership calls below address it
     * by id.
     */
    @Headers("Content-Type:application/json")
    @DELETE("api/v1/org/{org}/teams/{teamSlug}/admins/{userID}")
    fun removeTeamAdminRole(@Header("Authorization") authorization: String,
                            @Path("org") org: String,
                            @Path("teamSlug") teamSlug: String,
                            @Path("userID") userID: String): Call<GenericResponse>

    @Headers("Content-Type:application/json")
    @PUT("api/v1/org/{org}/teams/{teamSlug}/admins")
    fun promoteToTeamAdmin(@Header("Authorization") authorization: String,
                           @Path("org") org: String,
                           @Path("teamSlug") teamSlug: String,
                           @Body users: UsersToAdd): Call<UsersPromotedResponse>

    @Headers("Content-Type:application/json")
    @HTTP(method = "DELETE", path = "api/v1/org/{org}/teams/{teamId}/members/{userId}", hasBody = true)
    fun removeUserFromTeam(@Header("Authorization") authorization: String,
                           @Path("org") org: String,
                           @Path("teamId") teamId: String,
                           @Path("userId") userId: String,
                           @Body user: ReplacementUser): Call<GenericResponse>
    
    /**
     * Sends the whole UsersToAdd list in one PUT to the team's members path and decodes the reply
     * as UsersAddedResponse.
     */
    @Headers("Content-Type:application/json")
    @PUT("api/v1/org/{org}/teams/{teamId}/members")
    fun addUserToTeam(@Header("Authorization") authorization: String,
                      @Path("org") org: String,
                      @Path("teamId") teamId: String,
                      @Body users: UsersToAdd): Call<UsersAddedResponse>
}
