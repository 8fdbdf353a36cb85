/*
 * Sends an acknowledge message for a set of incidents, optionally resolving them, and waits for
 * the server to confirm the change. The outgoing message is built once in init. VOWebSocket_send
 * pushes it through the shared SocketManager and marks the request as waiting. Each incoming
 * message is then passed to VOWebSocket_processMessage until an update notification shows one of
 * the named incidents out of the UNACKED phase.
 */
package com.quabero.androidclient.networking.vomessage

import app.session.AckState
import app.session.SocketManager
import com.fasterxml.jackson.databind.ObjectMapper
import org.slf4j.LoggerFactory

class VOAckIncidentsRequest(message: String, resolve: Boolean, incidentIds: ArrayList<String>,callback: VORequest.Callback
) : VORequest(null, Transience.TRANSIENT, callback) {
    internal var mAlertVoUuid: String? = null
    internal var numSent = 0

    init {
        mOutgoingMessage = AckIncidentsVOMessage(message, incidentIds, resolve)
    }

    override fun VOWebSocket_processMessage(message: VOMessage, mapper: ObjectMapper): RequestState {
        if(message is EntityStateNotifyVOMessage) {
            if(message.PAYLOAD.IS_UPDATE) {
                val outgoingMessage = mOutgoingMessage as AckIncidentsVOMessage
                for (reply in message.PAYLOAD.SYSTEM_ALERT_STATE_LIST) {
                    // The first matching incident whose phase parses to anything but UNACKED
                    // completes the request, and the rest of the batch is not checked. For
                    // example, acking three incidents finishes when any one of them is confirmed.
                    if (outgoingMessage.PAYLOAD.INCIDENT_NAMES.contains(reply.INCIDENT_NAME) && AckState.parse(reply.CURRENT_ALERT_PHASE) != AckState.UNACKED) {
                        fireOnSuccess(message, null)
                        return RequestState.COMPLETE
                    }
                }
            }
        }
        return RequestState.WAITING_FOR_RESPONSE
    }

    override fun VOWebSocket_send(mapper: ObjectMapper): RequestState {
        SocketManager.getInstance().sendMessage(mOutgoingMessage, mapper)
        requestState = RequestState.WAITING_FOR_RESPONSE
        return requestState as RequestState
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(VOAckIncidentsRequest::class.java)
    }
}
