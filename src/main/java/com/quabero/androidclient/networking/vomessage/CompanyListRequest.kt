/*
 * Fetches the company list over the socket. Init prepares the outgoing request message, and
 * VOWebSocket_send pushes it and marks the request as waiting. VOWebSocket_processMessage then
 * inspects each incoming message until the matching reply arrives, hands it to
 * CompanyListProcessor and reports success.
 */
package com.quabero.androidclient.networking.vomessage

import app.incidents.CompanyListProcessor

import com.fasterxml.jackson.databind.ObjectMapper
import com.quabero.androidclient.QuabeRoApplication

import app.session.SocketManager

import org.slf4j.LoggerFactory

class CompanyListRequest(callback: VORequest.Callback) : VORequest(null, VORequest.Transience.TRANSIENT, callback)  {

    init {
        mOutgoingMessage = CompanyListRequestVOMessage()
    }

    override fun VOWebSocket_processMessage(message: VOMessage, mapper: ObjectMapper): VORequest.RequestState {
        // Only a CompanyListReplyVOMessage carrying this request's TRANSACTION_ID completes it;
        // any other message leaves the request waiting.
        if( message is CompanyListReplyVOMessage && mOutgoingMessage?.TRANSACTION_ID == message.TRANSACTION_ID  ){
            val processor = CompanyListProcessor(QuabeRoApplication.appContext)
            processor.process(message)
            fireOnSuccess(message, null)
            return VORequest.RequestState.COMPLETE
        }
        return VORequest.RequestState.WAITING_FOR_RESPONSE
    }

    override fun VOWebSocket_send(mapper: ObjectMapper): VORequest.RequestState {
        SocketManager.getInstance().sendMessage(mOutgoingMessage, mapper)
        requestState = VORequest.RequestState.WAITING_FOR_RESPONSE
        return requestState
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(CompanyListRequest::class.java)
    }
}
