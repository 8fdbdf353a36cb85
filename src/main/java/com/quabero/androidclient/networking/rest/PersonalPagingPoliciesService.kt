/*
 * Declares a Retrofit interface to list, read, add, update, reorder and delete the paging policies
 * of one user profile in an organisation, plus the request body types used for reordering. Every
 * call takes the full Authorization header value and fills the org and username path segments. The
 * single-policy calls also fill the policy segment. Methods only build Call objects, so nothing is
 * sent until the caller executes or enqueues them. Add, reorder and delete are typed to return the
 * whole policy array, while get-one and update return a single Policy.
 */
package com.quabero.androidclient.networking.rest

import com.google.gson.annotations.Expose
import com.quabero.androidclient.networking.rest.json.Policy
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
 * Keeps Kotlin from emitting wildcard generic types in the Java signatures that Retrofit reads by
 * reflection.
 */
@JvmSuppressWildcards
interface PersonalPagingPoliciesService {

    @GET("api/v2/org/{org}/profile/{username}/paging-policies")
    @Headers("Content-Type:application/json")
    fun getPersonalPagingPolicies(
        @Header("Authorization") authentication: String,
        @Path("org") org: String,
        @Path("username") username: String
    ): Call<Array<Policy>>

    @Headers("Content-Type:application/json")
    @PUT("api/v2/org/{org}/profile/{username}/paging-policies/{policy}")
    fun updatePersonalPagingPolicy(
        @Header("Authorization") authentication: String,
        @Path("org") org: String,
        @Path("username") username: String,
        @Path("policy") policy: String,
        @Body policyRequest: Policy
    ): Call<Policy>

    /**
     * Sends the complete new ordering as one PolicyOrder body to the fixed reorder segment, and
     * expects the policy array back.
     */
    @Headers("Content-Type:application/json")
    @POST("api/v2/org/{org}/profile/{username}/paging-policies/reorder")
    fun reorderPersonalPagingPolicy(
        @Header("Authorization") authentication: String,
        @Path("org") org: String,
        @Path("username") username: String,
        @Body policyRequest: PolicyOrder
    ): Call<Array<Policy>>

    @GET("api/v2/org/{org}/profile/{username}/paging-policies/{policy}")
    @Headers("Content-Type:application/json")
    fun getPersonalPagingPolicy(
        @Header("Authorization") authentication: String,
        @Path("org") org: String,
        @Path("username") username: String,
        @Path("policy") policy: String
    ): Call<Policy>

    @Headers("Content-Type:application/json")
    @POST("api/v2/org/{org}/profile/{username}/paging-policies")
    fun addPersonalPagingPolicy(
        @Header("Authorization") authentication: String,
        @Path("org") org: String,
        @Path("username") username: String,
        @Body policyRequest: Policy
    ): Call<Array<Policy>>

    /**
     * The uuid argument is bound to the {policy} segment, the same segment the get and update
     * calls fill.
     */
    @DELETE("api/v2/org/{org}/profile/{username}/paging-policies/{policy}")
    @Headers("Content-Type:application/json")
    fun deletePersonalPagingPolicy(
        @Header("Authorization") authentication: String,
        @Path("org") org: String,
        @Path("username") username: String,
        @Path("policy") uuid: String
    ): Call<Array<Policy>>

    /**
     * A data class compares array properties by reference, so equals and hashCode are overridden
     * to compare policyOrder by content. Two PolicyOrder objects holding separate arrays with
     * equal Rank entries in the same order are then equal and hash alike.
     */
    data class PolicyOrder(
        @Expose
        val policyOrder: Array<Rank>
    ) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as PolicyOrder

            if (!policyOrder.contentEquals(other.policyOrder)) return false

            return true
        }

        override fun hashCode(): Int {
            return policyOrder.contentHashCode()
        }
    }

    /**
     * One reorder entry pairing a policy slug with its rank. As a data class it compares by value,
     * which PolicyOrder's contentEquals relies on.
     */
    data class Rank(
        @Expose
        val rank: Int,
        @Expose
        val policySlug: String
    )
}
