/*
 * Fetches the user's configuration over REST rather than the socket, and passes its roles to the
 * success callback. All the work happens synchronously inside VOWebSocket_send. It builds a
 * Retrofit ConfigService, executes the call on the calling thread and sets requestState to
 * COMPLETE or FAILED before returning it. VOWebSocket_processMessage ignores socket traffic, so
 * the outcome is fixed by the time send returns.
 */
package com.quabero.androidclient.networking.vomessage

import app.activation.RestClient
import app.settings.FilterPrefs
import com.fasterxml.jackson.databind.ObjectMapper
import com.quabero.androidclient.networking.rest.ConfigService
import com.quabero.androidclient.networking.rest.RestUtil
import org.slf4j.LoggerFactory
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.IOException

class VOConfigRequest(callback: Callback) : VORequest(null, Transience.TRANSIENT, callback) {
    override fun VOWebSocket_send(mapper: ObjectMapper): RequestState {
        requestState = RequestState.WAITING_FOR_RESPONSE

        // A new Retrofit instance is built on every send. It reuses the app's shared call factory
        // and the current REST endpoint.
        val configService = Retrofit.Builder()
                .baseUrl(RestUtil.getEndPoint())
                .addConverterFactory(GsonConverterFactory.create())
                .callFactory(RestClient.callFactory)
                .build().create(ConfigService::class.java)

        // This only builds the call, which the debug log below inspects. Nothing goes over the
        // network until execute().
        val response = configService.getConfig(RestUtil.getUserAuthenticationCredentials(), FilterPrefs.companyId)
        LOG.debug("ConfigJson REST request... \nmethod: " + response.request().method + "\nheaders: " + response.request().headers.names()
                + "\nurl: " + response.request().url)

        try {
            // execute() blocks until the response arrives, so this send has to run off the Android
            // main thread.
            val resp = response.execute()
            if (resp.isSuccessful) {
                val configJson = resp.body()!!
                fireOnSuccess(null, configJson.context.roles)
                requestState = RequestState.COMPLETE
            } else {
                val statusCode = resp.code()
                val errorBody = resp.errorBody()

                var errorBodyText: String? = null
                try {
                    // If the error body cannot be read, the IOException is swallowed. The status
                    // code is still logged, with null as the body text.
                    errorBodyText = errorBody!!.string()
                } catch (e: IOException) {
                    //no-op
                }

                LOG.error("ConfigJson REST failed with response code: " + statusCode
                        + " and error-body: " + errorBodyText)
                // The state is set before fireOnError, so a callback that reads requestState
                // already sees FAILED.
                requestState = RequestState.FAILED
                fireOnError(VORequest.VOREQUEST_ERROR_UNKNOWN, "Error fetching config", null, null)
            }
        } catch (e: IOException) {
            LOG.error("ConfigJson REST call failed", e)
            requestState = RequestState.FAILED
            fireOnError(VORequest.VOREQUEST_ERROR_UNKNOWN, "Error fetching config", null, null)
        }
        // On an HTTP error or an IOException the request fails and the error callback fires.
        return requestState as RequestState
    }

    /**
     * Socket messages never finish this request; only VOWebSocket_send decides it.
     */
    override fun VOWebSocket_processMessage(
        message: VOMessage,
        mapper: ObjectMapper
    ): RequestState = RequestState.WAITING_FOR_RESPONSE

    companion object {
        private val LOG = LoggerFactory.getLogger(VOConfigRequest::class.java)
    }
}
