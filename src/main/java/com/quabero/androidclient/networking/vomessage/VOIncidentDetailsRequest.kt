/*
 * Asks the server over the websocket for the details of one incident and completes when a detail
 * reply arrives. The outgoing message is built once in init and sent through SocketManager, then
 * processMessage checks each incoming message.
 */
package com.quabero.androidclient.networking.vomessage

import app.session.SocketManager
import com.fasterxml.jackson.databind.ObjectMapper
import org.slf4j.LoggerFactory

class VOIncidentDetailsRequest(internal var incidentID: Long, callback: VORequest.Callback) : VORequest(null, VORequest.Transience.RESENDPERSISTENT, callback) {

    init {
        mOutgoingMessage = IncidentDetailRequestVOMessage(incidentID)
    }

    override fun VOWebSocket_processMessage(message: VOMessage, mapper: ObjectMapper): RequestState {
        if (message is IncidentDetailReplyVOMessage) {
            // Success fires only when the reply's incident id matches, but any detail reply marks
            // the request COMPLETE.
            if (message.PAYLOAD?.INCIDENT_ID == incidentID)
                fireOnSuccess(message, null)

            requestState = RequestState.COMPLETE
        } else {
            requestState = RequestState.WAITING_FOR_RESPONSE
        }

        return requestState
    }

    override fun VOWebSocket_send(mapper: ObjectMapper): RequestState {
        SocketManager.getInstance().sendMessage(mOutgoingMessage, mapper)
        requestState = RequestState.WAITING_FOR_RESPONSE
        return requestState
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(VOIncidentDetailsRequest::class.java)
    }
}
