/*
 * Unregisters a device id from push delivery over the socket and completes on the first unregister
 * reply, whatever its outcome. The id gets the same colon-and-package suffix that
 * VODeviceRegisterRequest appends for the same provider, so both requests refer to the same
 * registration id. Send only transmits, and every other message type leaves the request waiting.
 */
package com.quabero.androidclient.networking.vomessage

import app.activation.PushRegistrationManager
import com.fasterxml.jackson.databind.ObjectMapper
import com.quabero.androidclient.QuabeRoApplication
import app.session.SocketManager
import org.slf4j.LoggerFactory

class VODeviceUnregisterRequest(deviceId: String, callback: Callback) : VORequest(null, Transience.TRANSIENT, callback) {
    init {
        val pushProvider = PushRegistrationManager.pushProvider
        val procName = if (pushProvider == "pushy") ":" + QuabeRoApplication.appContext.packageName else ""
        // For that provider, device id abc with package x.y is sent as abc:x.y. Other providers
        // send the id unchanged.
        mOutgoingMessage = DeviceUnregisterRequestVOMessage(pushProvider, deviceId + procName)
    }

    override fun VOWebSocket_processMessage(message: VOMessage, mapper: ObjectMapper): RequestState {
            val requestState: RequestState
            if (message is DeviceUnregisterReplyVOMessage) {
                val unregisterReply = message.PAYLOAD
                // Any unregister reply completes the request. Success fires only when DESCRIPTION
                // equals "OK", ignoring case; any other reply fires the error callback.
                if (unregisterReply.DESCRIPTION.equals("OK", ignoreCase = true))
                    fireOnSuccess(message, null)
                else fireOnError(VOREQUEST_ERROR_UNKNOWN, unregisterReply.DESCRIPTION ?: "", message, null)
                requestState = RequestState.COMPLETE
            } else requestState = RequestState.WAITING_FOR_RESPONSE
            return requestState
    }

    /**
     * Completion comes only from VOWebSocket_processMessage; sending just marks the request as
     * waiting.
     */
    override fun VOWebSocket_send(mapper: ObjectMapper): RequestState {
        SocketManager.getInstance().sendMessage(mOutgoingMessage, mapper)
        requestState = RequestState.WAITING_FOR_RESPONSE
        return requestState as RequestState
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(VODeviceUnregisterRequest::class.java)
    }
}
