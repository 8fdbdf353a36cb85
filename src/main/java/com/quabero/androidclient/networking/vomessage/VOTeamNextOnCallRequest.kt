/*
 * Fetches the next on-call schedule for one user through a synchronous REST call, ignoring socket
 * traffic. VOWebSocket_send builds its own Retrofit client, blocks on execute, and then fires the
 * callback before returning the resulting state. VOWebSocket_processMessage never settles the
 * request, so the state returned by send is its only outcome.
 */
package com.quabero.androidclient.networking.vomessage

import com.fasterxml.jackson.databind.ObjectMapper
import com.quabero.androidclient.networking.rest.RestUtil
import com.quabero.androidclient.networking.rest.ScheduleService
import com.quabero.androidclient.networking.rest.json.calendar.TeamNextOnCalls
import app.activation.RestClient
import org.slf4j.LoggerFactory
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import app.settings.FilterPrefs
import java.io.IOException

class VOTeamNextOnCallRequest(
    private val mForUserId: String,
    callback: VORequest.Callback
) : VORequest(null, VORequest.Transience.RESENDPERSISTENT, callback) {

    public override fun VOWebSocket_send(mapper: ObjectMapper): VORequest.RequestState {
        requestState = VORequest.RequestState.WAITING_FOR_RESPONSE

        // Uses a Gson converter with RestClient's call factory and the endpoint from RestUtil,
        // rather than RestClient.createRetrofit.
        val retrofit = Retrofit.Builder()
                .baseUrl(RestUtil.getEndPoint())
                .addConverterFactory(GsonConverterFactory.create())
                .callFactory(RestClient.callFactory)
                .build()
        val service = retrofit.create<ScheduleService>(ScheduleService::class.java)
        // The company ID is read from FilterPrefs when send runs, not when the request is built.
        val call = service.getTeamNextOnCall(
                RestUtil.getUserAuthenticationCredentials(),
                mForUserId,
                FilterPrefs.getCompanyId()
        )
        LOG.debug("NextOnCall REST request... \nmethod: " + call.request().method + "\nheaders: " +
                call.request().headers.names() + "\nurl: " + call.request().url)
        try {
            // execute blocks the calling thread until the server answers or the transport fails.
            val response = call.execute()
            if (response.isSuccessful) {
                val result = response.body() as TeamNextOnCalls?
                if (result != null) {
                    // The schedule is passed as the callback's second argument; the message
                    // argument is null.
                    fireOnSuccess(null, result)
                    requestState = VORequest.RequestState.COMPLETE
                }
            } else {
                val responseCode = response.code()
                var errorBodyString: String? = null
                try {
                    errorBodyString = response.errorBody()!!.string()
                } catch (ioException: IOException) {
                }

                // An HTTP error fails the request and fires the error callback.
                LOG.error("NextOnCall REST failed with response code: {} and error-body: {}", responseCode, errorBodyString)
                requestState = VORequest.RequestState.FAILED
                fireOnError(VORequest.VOREQUEST_ERROR_UNKNOWN, "Error fetching next on-call", null, null)
            }
        } catch (e: IOException) {
            LOG.error("NextOnCall REST call failed", e)
            fireOnError(VORequest.VOREQUEST_ERROR_UNKNOWN, "Error fetching next on-call", null, null)
        }

        return requestState
    }

    public override fun VOWebSocket_processMessage(message: VOMessage, mapper: ObjectMapper): VORequest.RequestState {
        // Socket messages never settle this request; only VOWebSocket_send sets its outcome.
        return VORequest.RequestState.WAITING_FOR_RESPONSE
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(VONextOnCallRequest::class.java)
    }
}
