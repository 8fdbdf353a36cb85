package com.quabero.androidclient.networking.vomessage

import app.session.SocketManager
import com.fasterxml.jackson.databind.ObjectMapper
import org.slf4j.LoggerFactory

class VOAlertDetailsRequest(internal var mAlertVoUuid: String, callback: VORequest.Callback) : VORequest(null, Transience.RESENDPERSISTENT, callback) {
    internal var numSent = 0

    init {
        mOutgoingMessage = AlertDetailRequestVOMessage(mAlertVoUuid)
    }

    override fun VOWebSocket_processMessage(message: VOMessage, mapper: ObjectMapper): RequestState {
        val reply = message as? AlertDetailReplyVOMessage
        if (reply != null) {
            val alert = reply.PAYLOAD
            if (alert?.VO_UUID.equals(mAlertVoUuid, ignoreCase = true)) {
                fireOnSuccess(reply, null)
                return RequestState.COMPLETE
            }
            // Only the reply whose VO_UUID matches, ignoring case, completes the request. A reply
            // for another alert, or one with a null payload, leaves it waiting for its own.
        }
        return RequestState.WAITING_FOR_RESPONSE
    }

    override fun VOWebSocket_send(mapper: ObjectMapper): RequestState {
        SocketManager.getInstance().sendMessage(mOutgoingMessage, mapper)
        requestState = RequestState.WAITING_FOR_RESPONSE
        return requestState as RequestState
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(VOAlertDetailsRequest::class.java)
    }
}
