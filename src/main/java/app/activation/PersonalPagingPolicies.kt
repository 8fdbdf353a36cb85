/*
 * Sends REST calls for a user's personal paging policies: add, delete, list, fetch one, reorder
 * and update. Each of these builds a PersonalPagingPoliciesService from RestClient. It passes the
 * user's credentials, AccountPrefs.companyId and the user and policy identifiers, then enqueues
 * the call with the caller's success and failure callbacks and the optional activity.
 * isSingleEmailPolicy only checks an already fetched list and makes no call.
 */
package app.activation

import android.app.Activity
import app.roster.UserPrefs
import app.settings.AccountPrefs
import com.quabero.androidclient.networking.rest.PersonalPagingPoliciesService
import com.quabero.androidclient.networking.rest.RestUtil
import com.quabero.androidclient.networking.rest.json.Policy
import retrofit2.Call
import retrofit2.Response

object PersonalPagingPolicies {
    /**
     * The call is typed to return the whole policy array rather than just the added policy, and
     * success receives that array unchanged.
     */
    fun addPolicy(
        policy: Policy,
        activity: Activity?,
        user: String,
        success: (Call<Array<Policy>>, Response<Array<Policy>>) -> Unit,
        failure: (Call<Array<Policy>>, Throwable) -> Unit
    ) {
        val addPolicyService = RestClient.createRetrofit().create(
                PersonalPagingPoliciesService::class.java
        )
        val call = addPolicyService.addPersonalPagingPolicy(RestUtil.getUserAuthenticationCredentials(), AccountPrefs.companyId, user, policy)
        RestClient.enqueue(activity, call, success, failure, null)
    }

    /**
     * Identifies the policy by its slug, and the response is also typed as the full policy array.
     */
    fun deletePolicy(
        policySlug: String,
        activity: Activity?,
        userId: String,
        success: (Call<Array<Policy>>, Response<Array<Policy>>) -> Unit,
        failure: (Call<Array<Policy>>, Throwable) -> Unit
    ) {
        val deletePolicyService = RestClient.createRetrofit()
                .create(PersonalPagingPoliciesService::class.java)
        val call = deletePolicyService.deletePersonalPagingPolicy(RestUtil.getUserAuthenticationCredentials(),
                AccountPrefs.companyId, userId, policySlug)
        RestClient.enqueue(activity, call, success, failure, null)
    }

    /**
     * user defaults to UserPrefs.username while the company comes from AccountPrefs. Callers must
     * use named arguments to skip user, because success follows it.
     */
    fun fetchPolicies(
        activity: Activity?,
        user: String = UserPrefs.username,
        success: (Call<Array<Policy>>, Response<Array<Policy>>) -> Unit,
        failure: (Call<Array<Policy>>, Throwable) -> Unit
    ) {
        val fetchPoliciesService = RestClient.createRetrofit().create(
                PersonalPagingPoliciesService::class.java
        )
        val call = fetchPoliciesService.getPersonalPagingPolicies(RestUtil.getUserAuthenticationCredentials(), AccountPrefs.companyId,
                user)
        RestClient.enqueue(activity, call, success, failure, null)
    }

    /**
     * The parameter order differs from the other methods here: the policy slug and userId come
     * before activity.
     */
    fun fetchPolicy(
        policy: String,
        userId: String,
        activity: Activity?,
        success: (Call<Policy>, Response<Policy>) -> Unit,
        failure: (Call<Policy>, Throwable) -> Unit,
        ) {
        val fetchPolicyService = RestClient.createRetrofit().create(PersonalPagingPoliciesService::class.java)
        val call = fetchPolicyService.getPersonalPagingPolicy(RestUtil.getUserAuthenticationCredentials(), AccountPrefs.companyId, userId, policy)
        RestClient.enqueue(activity, call, success, failure, null)
    }
    /**
     * True only for exactly one policy at rank 0 that has one step with nextStepDelay 5 and a
     * single notification of type "email". Null steps or notifications make a comparison false
     * rather than throwing. An empty or longer array fails the size check before single() could
     * throw.
     */
    fun isSingleEmailPolicy(policies: Array<Policy>): Boolean {
        return policies.size == 1 &&
                policies.single().rank == 0 &&
                policies.single().steps?.size == 1 &&
                policies.single().steps?.single()?.nextStepDelay == 5 &&
                policies.single().steps?.single()?.notifications?.size == 1 &&
                policies.single().steps?.single()?.notifications?.single()?.notificationType == "email"
    }

    /**
     * Sends a PolicyOrder body, and the response is typed as the policy array, the same as in
     * fetchPolicies.
     */
    fun reorderPolicies(
        policyOrder: PersonalPagingPoliciesService.PolicyOrder,
        activity: Activity?,
        userId: String,
        success: (Call<Array<Policy>>, Response<Array<Policy>>) -> Unit,
        failure: (Call<Array<Policy>>, Throwable) -> Unit,
    ) {
        val reorderService = RestClient.createRetrofit().create(PersonalPagingPoliciesService::class.java)
        val call = reorderService.reorderPersonalPagingPolicy(RestUtil.getUserAuthenticationCredentials(), AccountPrefs.companyId, userId, policyOrder)
        RestClient.enqueue(activity, call, success, failure, null)
    }

    /**
     * Addressed by slug, with the full Policy sent as the body. Success receives a single Policy
     * rather than the array.
     */
    fun updatePolicy(
        policySlug: String,
        policy: Policy,
        activity: Activity?,
        userId: String,
        success: (Call<Policy>, Response<Policy>) -> Unit,
        failure: (Call<Policy>, Throwable) -> Unit
    ) {
        val updatePolicyService = RestClient.createRetrofit()
                .create(PersonalPagingPoliciesService::class.java)
        val call = updatePolicyService.updatePersonalPagingPolicy(RestUtil.getUserAuthenticationCredentials(),
                AccountPrefs.companyId, userId, policySlug, policy)
        RestClient.enqueue(activity, call, success, failure, null)
    }
}
