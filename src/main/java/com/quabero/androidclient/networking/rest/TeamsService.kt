/*
 * Declares Retrofit GET calls that read team escalation policies, passing the Authorization header
 * value through unchanged with a JSON content type.
 */
package com.quabero.androidclient.networking.rest

import com.quabero.androidclient.networking.rest.json.EscalationPolicyAndGroups
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.Path

interface TeamsService {
    /**
     * Fetches one team's policies by teamId; the declared body type allows the decoded list to be
     * null.
     */
    @Headers("Content-Type:application/json")
    @GET("api/v1/org/{org}/teams/{teamId}/policies")
    fun getPoliciesForTeam(
            @Header("Authorization") authorization: String,
            @Path("org") org: String, @Path("teamId") teamId: String): Call<List<EscalationPolicyAndGroups>?>

    /**
     * The include query is fixed in the path, and results decode to the json package's Team, not
     * to this package's parcelable Team.
     */
    @Headers("Content-Type:application/json")
    @GET("api/v2/org/{org}/teams?include=policies")
    fun getTeamsWithPolicies(@Header("Authorization") authorization: String,
                             @Path("org") org: String
    ): Call<List<com.quabero.androidclient.networking.rest.json.Team>?>

}
