/*
 * Fetches the organisation's route keys over REST rather than the socket, and keeps the account
 * key and expiry of the last fetch in companion state shared by every instance. VOWebSocket_send
 * either completes at once from that cache or enqueues an asynchronous call and returns
 * WAITING_FOR_RESPONSE. The response callbacks later set requestState, call signalLoop and fire
 * the callback, and VOWebSocket_checkOutOfBandResult reports that state. On success
 * processRouteKeys replaces the stored keys on a coroutine, then records the fetch.
 */
package com.quabero.androidclient.networking.vomessage

import android.text.TextUtils
import app.broadcast.BroadcastSender
import com.fasterxml.jackson.databind.ObjectMapper
import com.quabero.androidclient.QuabeRoApplication
import com.quabero.androidclient.common.VOAnalytics
import com.quabero.androidclient.networking.rest.RestUtil
import com.quabero.androidclient.networking.rest.RouteKeysService
import com.quabero.androidclient.networking.rest.json.RouteKey
import app.common.Coroutine
import app.session.SocketManager
import app.activation.RestClient
import org.slf4j.LoggerFactory
import app.settings.FilterPrefs
import java.io.IOException

class VORouteKeysRequest(callback: VORequest.Callback) :
    VORequest(null, VORequest.Transience.RESENDPERSISTENT, callback) {

    override fun VOWebSocket_send(mapper: ObjectMapper): VORequest.RequestState {
        val currentTime = System.currentTimeMillis()
        val startKey = FilterPrefs.getAccountKey()
        // Skip the fetch while the keys fetched for the same account are still fresh
        if (expiration != null) {
            // The account key is compared ignoring case. Example: a fetch finished at T sets
            // expiration to T+300000; a send at T+60000 sees 240000 ms left, under 300000, so it
            // succeeds with no network call.
            if (startKey.equals(fetchedKey, true)
                && currentTime > 0
                && currentTime < expiration!!
                && (expiration!! - currentTime) < 300000L
            ) {
                requestState = VORequest.RequestState.COMPLETE
                SocketManager.getInstance().signalLoop()
                fireOnSuccess(null, null)
                return requestState
            }
        }
        requestState = VORequest.RequestState.WAITING_FOR_RESPONSE
        // Both username and company ID must be non-empty; otherwise the request fails at once
        // without a network call.
        if (!TextUtils.isEmpty(FilterPrefs.getUsername())
            && !TextUtils.isEmpty(FilterPrefs.getCompanyId())
        ) {
            val retrofit = RestClient.createRetrofit()
            val service = retrofit.create(RouteKeysService::class.java)
            val call = service.getRouteKeysForOrgSlug(
                RestUtil.getUserAuthenticationCredentials(),
                FilterPrefs.getCompanyId()
            )
            LOG.debug(
                "RouteKeys REST request (enqueued)... \nmethod: " + call.request().method +
                    "\nheaders: " + call.request().headers.names() + "\nurl: " +
                    call.request().url
            )
            // Enqueue does not block, so the return below reports only the waiting state. The
            // first lambda handles any HTTP response and the second a transport failure; each one
            // later sets requestState, calls signalLoop and fires a callback.
            RestClient.enqueue(null, call, { call, response ->
                if (response.isSuccessful) {
                    processRouteKeys(response.body(), startKey)
                } else {
                    val responseCode: Int = response.code()
                    var errorBodyString: String? = null
                    try {
                        // An IOException while reading the error body is swallowed, so the log
                        // shows a null body.
                        errorBodyString = response.errorBody()!!.string()
                    } catch (ioException: IOException) {
                    }
                    LOG.error(
                        "RouteKeys REST failed with response code: {} and error-body: {}",
                        responseCode, errorBodyString
                    )
                    requestState = VORequest.RequestState.FAILED
                    SocketManager.getInstance().signalLoop()
                    fireOnError(
                        VORequest.VOREQUEST_ERROR_UNKNOWN,
                        "Error fetching route keys", null, null
                    )
                }
            }, { _, t ->
                LOG.error("RouteKeys REST failed with error: " + t)
                requestState = VORequest.RequestState.FAILED
                SocketManager.getInstance().signalLoop()
                fireOnError(
                    VORequest.VOREQUEST_ERROR_UNKNOWN,
                    "Error fetching route keys", null, null
                )
            })
        } else {
            LOG.error("RouteKeys REST failed because login info was invalid")
            requestState = VORequest.RequestState.FAILED
            SocketManager.getInstance().signalLoop()
            fireOnError(
                VORequest.VOREQUEST_ERROR_UNKNOWN,
                "Error fetching route keys", null, null
            )
        }
        return requestState
    }

    private fun processRouteKeys(
        routeKeys: List<RouteKey>?,
        currentFetchedKey: String
    ) {
        // Runs in a coroutine, so the success callback fires only after the stored keys are
        // replaced, not when the HTTP response arrives.
        Coroutine.launch {
            // Clearing first makes the stored set match this response; a null body leaves it empty
            // and still counts as success.
            FilterPrefs.clearFavoriteRouteKeys(QuabeRoApplication.appContext)
            val spanName = "processRouteKeys"
            VOAnalytics.getInstance().startSpan(spanName)
            routeKeys?.forEach {
                val teams = it.targets.map { keyTarget ->
                    keyTarget.teamSlug
                }
                // contains with a String argument matches literally, so only names holding a dot
                // followed by a plus are saved as "default"; a null name is saved as the empty
                // string.
                val name =
                    if (it.name?.contains(".+") == true) "default"
                    else it.name ?: ""
                FilterPrefs.saveRouteKeyWithTeams(
                    QuabeRoApplication.appContext,
                    name,
                    teams
                )
            }
            VOAnalytics.getInstance().sendTimedEvent(
                spanName,
                "localProcessMessage",
                "OK"
            )
            BroadcastSender.getInstance()
                .sendRouteKeysListReceived(QuabeRoApplication.appContext)

            LOG.debug("RouteKeys REST succeeded: updated route-keys with {} keys :)", routeKeys?.size)
            requestState = VORequest.RequestState.COMPLETE
            SocketManager.getInstance().signalLoop()
            fireOnSuccess(null, null)
            // The cache is written only after successful processing, so a failed fetch never
            // enables the shortcut in VOWebSocket_send.
            fetchedKey = currentFetchedKey
            expiration = (System.currentTimeMillis() + 300000)
        }
    }

    /**
     * Socket messages never settle this request; its outcome arrives only through
     * VOWebSocket_checkOutOfBandResult.
     */
    public override fun VOWebSocket_processMessage(
        message: VOMessage,
        mapper: ObjectMapper
    ): VORequest.RequestState {
        return VORequest.RequestState.WAITING_FOR_RESPONSE
    }

    public override fun VOWebSocket_checkOutOfBandResult(): VORequest.RequestState {
        return requestState
    }

    companion object {
        internal val LOG = LoggerFactory.getLogger(VORouteKeysRequest::class.java)
        /**
         * Null until the first successful fetch, so the first send always goes to the network.
         */
        var expiration: Long? = null
        var fetchedKey: String = ""
    }
}
