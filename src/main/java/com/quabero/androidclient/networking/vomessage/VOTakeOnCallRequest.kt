/*
 * Asks the server to hand on-call duty from one user and policy to another: init builds the
 * message, VOWebSocket_send transmits it, and VOWebSocket_processMessage waits for the reply with
 * the same transaction ID.
 */
package com.quabero.androidclient.networking.vomessage

import com.fasterxml.jackson.databind.ObjectMapper
import app.session.SocketManager

class VOTakeOnCallRequest(
    takeFromUser: String,
    takeFromPolicy: String,
    takeUser: String,
    isClear: Boolean,
    callback: Callback
) : VORequest(null, VORequest.Transience.TRANSIENT, callback) {

    public override fun VOWebSocket_send(mapper: ObjectMapper): VORequest.RequestState {
        SocketManager.getInstance().sendMessage(mOutgoingMessage, mapper)
        requestState = VORequest.RequestState.WAITING_FOR_RESPONSE
        return requestState
    }

    public override fun VOWebSocket_processMessage(
        message: VOMessage,
        mapper: ObjectMapper
    ): VORequest.RequestState {
        if (message is TakeOnCallReplyVOMessage) {
            // Replies to other transactions are ignored, so concurrent take-on-call requests do
            // not settle each other.
            if (mOutgoingMessage?.TRANSACTION_ID == message.TRANSACTION_ID) {
                val takeOnCallReplyVOMessage = message
                // A reply with no payload or no status keeps the request waiting. Status "200"
                // counts as success; any other status fires an error with code 0 and an empty
                // message, yet still returns COMPLETE.
                if (takeOnCallReplyVOMessage.PAYLOAD != null && takeOnCallReplyVOMessage.PAYLOAD!!.STATUS != null) {
                    if (takeOnCallReplyVOMessage.PAYLOAD!!.STATUS!!.equals("200", ignoreCase = true)) {
                        fireOnSuccess(message, null)
                        return VORequest.RequestState.COMPLETE
                    }
                    fireOnError(0, "", message, null)
                    return VORequest.RequestState.COMPLETE
                }
                return VORequest.RequestState.WAITING_FOR_RESPONSE
            }
        }
        return VORequest.RequestState.WAITING_FOR_RESPONSE
    }

    init {
        val takeOnCallRequestVOMessage = TakeOnCallRequestVOMessage()
        takeOnCallRequestVOMessage.PAYLOAD.IS_CLEAR = isClear
        // TAKE_UNTIL is always sent as 0.
        takeOnCallRequestVOMessage.PAYLOAD.TAKE_UNTIL = 0
        takeOnCallRequestVOMessage.PAYLOAD.TAKE_FROM_POLICY = takeFromPolicy
        takeOnCallRequestVOMessage.PAYLOAD.TAKE_FROM_USER = takeFromUser
        takeOnCallRequestVOMessage.PAYLOAD.TAKE_USER = takeUser
        mOutgoingMessage = takeOnCallRequestVOMessage
    }
}
