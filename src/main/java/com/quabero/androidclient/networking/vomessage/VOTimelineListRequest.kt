/*
 * Builds a timeline-list request for a sequence range given by a reference sequence, a limit and a
 * magnitude, tagged with a random transaction ID and sent through the SocketManager singleton. A
 * TimelineListReplyVOMessage with the same transaction ID is inserted into the MessageStore and
 * completes the request; any other message keeps it waiting.
 */
package com.quabero.androidclient.networking.vomessage

import android.text.TextUtils
import app.incidents.MessageStore
import app.session.SocketManager
import com.fasterxml.jackson.databind.ObjectMapper
import com.quabero.androidclient.QuabeRoApplication
import java.util.UUID

// A request for a range of TimelineItems starting at a reference sequence
class VOTimelineListRequest(roomId: String, reference_from: Long, limit_to: Long, magnitude: Int)
: VORequest(null, VORequest.Transience.RESENDPERSISTENT) {

    private val requestMessage: TimelineListRequestBySequenceRangeVOMessage = TimelineListRequestBySequenceRangeVOMessage(
      reference_from,
      limit_to,
      magnitude
    )

    // The request to send
    init {
        requestMessage.TRANSACTION_ID = UUID.randomUUID().toString()

        if (TextUtils.isEmpty(roomId)) {
          requestMessage.PAYLOAD.ROOM_ID = "*"
        } else {
          requestMessage.PAYLOAD.ROOM_ID = roomId
        }

        mOutgoingMessage = requestMessage
    }

    override fun VOWebSocket_processMessage(message: VOMessage, mapper: ObjectMapper): VORequest.RequestState {
        if (message is TimelineListReplyVOMessage) {
            // Replies to other requests carry different IDs and are ignored here.
            if (requestMessage.TRANSACTION_ID == message.TRANSACTION_ID) {
              MessageStore(QuabeRoApplication.getInstance()).insertTimelineList(message)
              return VORequest.RequestState.COMPLETE
            }
        }
        return VORequest.RequestState.WAITING_FOR_RESPONSE
    }

    override fun VOWebSocket_send(mapper: ObjectMapper): RequestState {
        SocketManager.getInstance().sendMessage(mOutgoingMessage, mapper)
        // Records the state on the request as well as returning it.
        requestState = VORequest.RequestState.WAITING_FOR_RESPONSE
        return requestState
    }
}
