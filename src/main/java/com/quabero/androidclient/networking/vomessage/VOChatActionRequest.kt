/*
 * Sends a chat message to a room and completes when a chat notification arrives whose text equals
 * the sent text, ignoring case. Any other message, or a notification with no chat, leaves the
 * request waiting.
 */
package com.quabero.androidclient.networking.vomessage

import app.session.SocketManager
import com.fasterxml.jackson.databind.ObjectMapper

class VOChatActionRequest(text: String, isOnCall: Boolean, roomId: String) : VORequest(null, Transience.TRANSIENT) {
    init {
        mOutgoingMessage = ChatActionVOMessage(text, roomId, isOnCall)
    }

    override fun VOWebSocket_processMessage(message: VOMessage, mapper: ObjectMapper): RequestState {
        when (message) {
            is ChatNotifyVOMessage -> {
                val messageOut: VOMessage? = mOutgoingMessage
                // mOutgoingMessage is an inherited mutable field, so its type is checked before
                // the chat text is read. Any other type fails the request with the unknown-error
                // code.
                if(messageOut !is ChatActionVOMessage) {
                    fireOnError(VORequest.VOREQUEST_ERROR_UNKNOWN, "Invalid outgoing message", message, null)
                    return RequestState.FAILED
                }
                if(message.PAYLOAD.CHAT == null) return RequestState.WAITING_FOR_RESPONSE
                // Matching uses only the text. Any notification carrying the same text, such as an
                // identical message, completes this request.
                if(message.PAYLOAD.CHAT?.TEXT.equals(messageOut.PAYLOAD.CHAT.TEXT, true)){
                    fireOnSuccess(message, null)
                    return RequestState.COMPLETE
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
}
