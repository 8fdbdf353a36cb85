/*
 * Snoozes one incident over the socket: init builds the outgoing message, VOWebSocket_send
 * transmits it, and VOWebSocket_processMessage settles the request from the reply.
 */
package com.quabero.androidclient.networking.vomessage

import com.fasterxml.jackson.databind.ObjectMapper
import app.session.SocketManager
import org.slf4j.LoggerFactory

class VOSnoozeIncidentRequest(
    incidentID: String,
    timestamp: Long,
    callback: Callback
) : VORequest(null, VORequest.Transience.TRANSIENT) {

    public override fun VOWebSocket_send(mapper: ObjectMapper): VORequest.RequestState {
        SocketManager.getInstance().sendMessage(mOutgoingMessage, mapper)
        requestState = VORequest.RequestState.WAITING_FOR_RESPONSE
        return requestState
    }

    public override fun VOWebSocket_processMessage(
        message: VOMessage,
        mapper: ObjectMapper
    ): VORequest.RequestState {
        // The first snooze reply handled settles the request; the stored callback is called
        // directly. An empty SNOOZE_ERRORS means success. Any entry means failure, passing the
        // reply.
        if (message is SnoozeIncidentReplyVOMessage) {
            val errors = message.PAYLOAD!!.SNOOZE_ERRORS!!
            if (errors.isEmpty()) {
                mCallback?.onSuccess(message, null)
                return VORequest.RequestState.COMPLETE
            }
            mCallback?.onError(
                VORequest.VOREQUEST_ERROR_UNKNOWN,
                "failed to snooze incident",
                message, null
            )
            return VORequest.RequestState.FAILED
        }
        return VORequest.RequestState.WAITING_FOR_RESPONSE
    }

    init {
        val snooze = SnoozeIncidentRequestVOMessage()
        // The message carries a one-element array, so each request snoozes exactly one incident.
        snooze.PAYLOAD.INCIDENT_NAMES = arrayOf(incidentID)
        snooze.PAYLOAD.SNOOZE_UNTIL = timestamp
        mCallback = callback
        LOG.info("Snoozing Incident incidentID: " + incidentID + ", until: " + timestamp)
        mOutgoingMessage = snooze
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(
            VOSnoozeIncidentRequest::class.java
        )
    }
}
