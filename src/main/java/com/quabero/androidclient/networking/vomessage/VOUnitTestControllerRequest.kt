/*
 * Feeds canned replies during unit tests: with outgoing-message preview switched on, each outgoing
 * message is inspected and, by its type, SocketManager.loadUnitTestFile is called with the name of
 * a reply file. The request never sends anything and ignores every incoming message, so it stays
 * waiting rather than completing.
 */
package com.quabero.androidclient.networking.vomessage

import app.session.SocketManager
import com.fasterxml.jackson.databind.ObjectMapper
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class VOUnitTestControllerRequest(
  private val loginRequest: SocketManager.LoginRequest
) : VORequest(null, VORequest.Transience.SUPERPERSISTENT) {

  companion object {
    private val LOG: Logger = LoggerFactory.getLogger(VOUnitTestControllerRequest::class.java)
  }

  init {
    mShouldPreviewOutgoingMessages = true
  }

  // Queues canned replies for outgoing messages instead of sending them
  override fun VOWebSocket_preprocessOutgoingMessage(message: VOMessage, theMapper: ObjectMapper): Boolean {
      // A login queues eight files, one after another in this order, none tied to a transaction
      // ID.
      if (message is LoginRequestVOMessage) {
        SocketManager.loadUnitTestFile("LOGIN_REPLY_MESSAGE", 0)
        SocketManager.loadUnitTestFile("ACCOUNT_STATE", 0)
        SocketManager.loadUnitTestFile("GROUP_LIST", 0)
        SocketManager.loadUnitTestFile("USER_VERSION_LIST", 0)
        SocketManager.loadUnitTestFile("CHAT_CHECKPOINT_LIST", 0)
        SocketManager.loadUnitTestFile("SYSTEM_INCIDENT_STATE", 0)
        SocketManager.loadUnitTestFile("CHAT_VERSION_LIST", 0)
        SocketManager.loadUnitTestFile("ONCALL_LIST", 0)
      }

      if (message is TimelineListRequestFromEndVOMessage) {
          // The outgoing TRANSACTION_ID is passed along; the timeline requests accept only a reply
          // whose ID equals their own.
          SocketManager.loadUnitTestFile("TIMELINE_LIST_REPLY_MESSAGE", 0, message.TRANSACTION_ID)
      }

      if (message is TimelineListRequestBySequenceRangeVOMessage) {
          SocketManager.loadUnitTestFile("TIMELINE_LIST_REPLY_MESSAGE", 0, message.TRANSACTION_ID)
      }

      if (message is UserListRequestVOMessage) {
          SocketManager.loadUnitTestFile("USER_LIST_REPLY_MESSAGE", 0, message.TRANSACTION_ID)
      }

      if (message is Ping) {
          SocketManager.loadUnitTestFile("PONG", 0, message.TRANSACTION_ID)
      }

      // Every path returns false, whatever the message type.
      return false
  }

  override fun VOWebSocket_processMessage(message: VOMessage, mapper: ObjectMapper): VORequest.RequestState {
    return VORequest.RequestState.WAITING_FOR_RESPONSE
  }

  override fun VOWebSocket_send(mapper: ObjectMapper): VORequest.RequestState {
    // Nothing is written to the socket; the state is only recorded.
    requestState = VORequest.RequestState.WAITING_FOR_RESPONSE
    return requestState
  }
}
