/*
 * Builds a timeline-list request that selects from the end of a room's timeline, with a random
 * transaction ID and a 5000 ms timeout, and makes it the outgoing message. Sending goes through
 * the SocketManager singleton; processMessage then completes only on a TimelineListReplyVOMessage
 * carrying the same transaction ID, after storing it and firing the success callback.
 */
package com.quabero.androidclient.networking.vomessage

import android.text.TextUtils
import app.incidents.MessageStore
import app.session.SocketManager
import com.fasterxml.jackson.databind.ObjectMapper
import com.quabero.androidclient.QuabeRoApplication
import java.util.UUID

/**
 * A request with the purpose of getting the list of TimelineItems for an incident.
 */
class VOTimelineFromEndRequest(
  roomId: String,
  limit_to: Long,
  magnitude: Int
) : VORequest(null, VORequest.Transience.PERSISTENT) {

  private val requestMessage = TimelineListRequestFromEndVOMessage()

  // The request to send
  init {
    // Generated once per instance; processMessage compares it with each reply's ID to pick out the
    // answer to this request.
    requestMessage.TRANSACTION_ID = UUID.randomUUID().toString()
    requestMessage.PAYLOAD.SELECT_FROM_END.LIMIT_SEQUENCE = limit_to
    requestMessage.PAYLOAD.SELECT_FROM_END.MAGNITUDE = magnitude
    timeoutIn(5000L)

    // An empty roomId is sent as the literal "*" instead of a blank value.
    if (TextUtils.isEmpty(roomId)) {
      requestMessage.PAYLOAD.ROOM_ID = "*"
    } else {
      requestMessage.PAYLOAD.ROOM_ID = roomId
    }

    mOutgoingMessage = requestMessage
  }

  override fun VOWebSocket_processMessage(message: VOMessage, mapper: ObjectMapper): VORequest.RequestState {
    if (message is TimelineListReplyVOMessage) {
      if (requestMessage.TRANSACTION_ID == message.TRANSACTION_ID) {
        MessageStore(QuabeRoApplication.getInstance()).onTimelineReply(requestMessage, message)
        fireOnSuccess(message, null)
        return VORequest.RequestState.COMPLETE
      }
    }
    return VORequest.RequestState.WAITING_FOR_RESPONSE
  }

  override fun VOWebSocket_send(mapper: ObjectMapper): VORequest.RequestState {
    SocketManager.getInstance().sendMessage(mOutgoingMessage, mapper)
    return VORequest.RequestState.WAITING_FOR_RESPONSE
  }

  override fun VOWebSocket_connectionEstablish(): VORequest.RequestState {
    return VORequest.RequestState.WAITING_FOR_RESPONSE
  }

  override fun VOWebSocket_loggedIn(): VORequest.RequestState {
    return VORequest.RequestState.WAITING_FOR_RESPONSE
  }
}
