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
            }
            // Any detail reply completes the request, but success fires only when its VO_UUID
            // matches, ignoring case. A reply for another alert, or one with a null payload, ends
            // the request with no callback.
            return RequestState.COMPLETE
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
