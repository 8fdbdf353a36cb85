/*
 * Records socket traffic to files through InputValidator: outgoing messages are serialised in the
 * preview hook, and incoming messages are saved as their original strings. Separate counters for
 * each direction number repeated messages of the same name. The request sends nothing and always
 * stays WAITING_FOR_RESPONSE, so it sees every message.
 */
package com.quabero.androidclient.networking.vomessage

import com.fasterxml.jackson.databind.ObjectMapper
import app.common.InputValidator
import app.session.SocketManager
import org.slf4j.LoggerFactory
import java.io.IOException

class VOSocketRecorderRequest(private val loginRequest: SocketManager.LoginRequest) :
    VORequest(null, VORequest.Transience.SUPERPERSISTENT) {

    internal var outgoingMessageIncrements = HashMap<String, Int>()
    internal var incomingMessageIncrements = HashMap<String, Int>()

    init {
        mShouldPreviewOutgoingMessages = true
    }

    public override fun VOWebSocket_preprocessOutgoingMessage(
        message: VOMessage,
        theMapper: ObjectMapper
    ): Boolean? {
        // Counts start at 0 for each holistic message name. Three outgoing messages with the same
        // name get increments 0, 1 and 2, so their files do not overwrite each other.
        val increment =
            if (outgoingMessageIncrements.containsKey(message.getHolisticMessageName()))
                outgoingMessageIncrements[message.getHolisticMessageName()]!! + 1
            else 0
        outgoingMessageIncrements[message.getHolisticMessageName()] = increment
        try {
            val messageString = theMapper.writeValueAsString(message)
            val url = InputValidator
                .outgoingUrlFor(message.getHolisticMessageName(), increment)
            InputValidator.writeToFile(messageString, url)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return true
    }

    @Throws(IOException::class)
    public override fun VOWebSocket_processMessage(
        message: VOMessage,
        mapper: ObjectMapper
    ): VORequest.RequestState {
        val increment =
            if (incomingMessageIncrements.containsKey(message.getHolisticMessageName()))
                incomingMessageIncrements[message.getHolisticMessageName()]!! + 1
            else 0
        incomingMessageIncrements[message.getHolisticMessageName()] = increment
        val url = InputValidator
            .incomingUrlFor(message.getHolisticMessageName(), increment)
        // Unlike the outgoing path, an IOException here is not caught and reaches the caller.
        InputValidator.writeToFile(message.originalMessageString, url)
        return VORequest.RequestState.WAITING_FOR_RESPONSE
    }

    public override fun VOWebSocket_send(mapper: ObjectMapper): VORequest.RequestState {
        requestState = VORequest.RequestState.WAITING_FOR_RESPONSE
        return requestState
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(
            VOSocketRecorderRequest::class.java
        )
    }
}
