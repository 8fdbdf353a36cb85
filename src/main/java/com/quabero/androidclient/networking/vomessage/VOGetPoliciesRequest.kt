/*
 * Fetches the user's teams with their policies over REST and installs them as the local policy
 * list, rather than exchanging a message over the websocket. VOWebSocket_send does the whole
 * exchange synchronously: it reads the username and company id from FilterPrefs, runs the
 * TeamsService call on the calling thread, flattens every policy of every team into PolicySync
 * entries and passes them to PolicySync.replacePolicies before firing success.
 * VOWebSocket_processMessage ignores incoming socket messages, so the outcome comes only from
 * send.
 */
package com.quabero.androidclient.networking.vomessage

import android.text.TextUtils
import app.activation.PolicySync
import app.activation.RestClient
import app.settings.FilterPrefs
import com.fasterxml.jackson.databind.ObjectMapper
import com.quabero.androidclient.QuabeRoApplication
import com.quabero.androidclient.networking.rest.RestUtil
import com.quabero.androidclient.networking.rest.TeamsService
import org.slf4j.LoggerFactory
import java.io.IOException

/**
 * Null is passed as the outgoing message because this request sends nothing over the socket.
 */
class VOGetPoliciesRequest(callback: VORequest.Callback) :
    VORequest(null, VORequest.Transience.RESENDPERSISTENT, callback) {
    companion object {
        private val LOG = LoggerFactory.getLogger(VOGetPoliciesRequest::class.java)
    }

    override fun VOWebSocket_send(mapper: ObjectMapper): VORequest.RequestState {
        // Set before any early return, so missing credentials and an IOException report
        // WAITING_FOR_RESPONSE; a non-success response fails, and only a fully parsed success
        // reaches COMPLETE.
        requestState = VORequest.RequestState.WAITING_FOR_RESPONSE

        val context = QuabeRoApplication.appContext

        val userId = FilterPrefs.username
        val companyId = FilterPrefs.companyId

        // TextUtils.isEmpty is true for null or empty, so a missing id returns
        // WAITING_FOR_RESPONSE without firing any callback.
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(companyId))
            return requestState

        // Run the retrofit in the same thread
        val call = RestClient.createRetrofit().create(TeamsService::class.java).getTeamsWithPolicies(
                RestUtil.getUserAuthenticationCredentials(), companyId
        )

        // Only header names are logged, not their values, so the credentials passed above are not
        // written to the log.
        LOG.debug(
                "Teams REST request (enqueued)... "
                        + "\nmethod: " + call.request().method
                        + "\nheaders: " + call.request().headers.names()
                        + "\nurl: " + call.request().url
        )

        try {
            // execute() blocks until the response arrives, so this method must not be called on
            // Android's main thread.
            val response = call.execute()
            if (response.isSuccessful) {
                val newPolicies = arrayListOf<PolicySync.PolicyEntry>()
                // Flattens teams into one list: two teams with three and one policies give four
                // entries, each tagged with its team's slug and an empty last field.
                response.body()!!.forEach { team ->
                    team.policies.forEach { policy ->
                        val policyEntry = PolicySync.PolicyEntry(policy.name!!, policy.slug!!, team.slug!!, "")
                        LOG.debug("Policies REST got policy for team: ${team.slug} -- policy:${policy.name}")
                        newPolicies.add(policyEntry)
                    }
                }

                // Called once after every team is walked, so PolicySync receives the complete list
                // in a single call before success is reported.
                PolicySync.replacePolicies(newPolicies, context)
                fireOnSuccess()
                requestState = VORequest.RequestState.COMPLETE
            } else {
                val httpStatusCode = response.code()
                // The error body is read only for the log; a failed read becomes null instead of
                // reaching the outer catch.
                val errorBodyStr = response.errorBody()?.let{
                    try {
                        it.string()
                    } catch (e: IOException) {
                        null
                    }
                }
                LOG.error("Policies REST failed with response code: $httpStatusCode and error-body: $errorBodyStr")
                requestState = VORequest.RequestState.FAILED
                fireOnError(VORequest.VOREQUEST_ERROR_UNKNOWN, "Error fetching policies", null, null)
            }
        } catch (ex: IOException) {
            // Covers failures of execute() itself, such as no connection, and reports the same
            // error code and text as an HTTP failure.
            LOG.error("Policies REST request failed", ex)
            fireOnError(VORequest.VOREQUEST_ERROR_UNKNOWN, "Error fetching policies", null, null)
        }

        return requestState
    }

    /**
     * Socket replies play no part in this request, so every message leaves it waiting.
     */
    override fun VOWebSocket_processMessage(message: VOMessage, mapper: ObjectMapper): VORequest.RequestState {
        return VORequest.RequestState.WAITING_FOR_RESPONSE
    }
}
