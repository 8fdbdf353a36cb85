/*
 * Models one outgoing socket request: it holds the VOMessage to send and an optional Callback, and
 * tracks a RequestState that starts as WAITING_FOR_RESPONSE. post() either fails the request at
 * once or hands it to SocketManager. The VOWebSocket_* hooks then send the message, feed it
 * incoming messages, check its expiry and tell it about connection and login changes; each hook
 * returns the resulting state. The Transience value decides which of those changes fail the
 * request and which leave it waiting. Every outcome reaches the Callback on the main thread.
 * Subclasses override the send and process hooks to wait for a specific reply.
 */
package com.quabero.androidclient.networking.vomessage

import android.os.Handler
import android.os.Looper

import com.fasterxml.jackson.databind.ObjectMapper

import app.broadcast.ConnectionManager
import app.session.SocketManager

import java.io.IOException
import java.util.Date

import org.slf4j.LoggerFactory

open class VORequest {
    enum class RequestState {
        WAITING_FOR_RESPONSE,
        COMPLETE,
        FAILED,
    }

    enum class Transience {
        /*
                  For request/response pairs, if something changes the network state, the request fails
               */
        TRANSIENT,

        /*
                  For request/response pairs, if something changes the network state, keep waiting for response.
               */
        PERSISTENT,

        /*
                  For request/response pairs, even if something changes the network state, retry the request.
               */
        RESENDPERSISTENT,

        /*
                  For request/response pairs, if something changes the network state, keep waiting for response.
                  Do not retry the request.
               */
        SUPERPERSISTENT,
    }

    /**
     * Starts as WAITING_FOR_RESPONSE; only this class and its subclasses can change it, through
     * post() and the VOWebSocket_* hooks.
     */
    var requestState: RequestState = RequestState.WAITING_FOR_RESPONSE
        protected set
    var mShouldPreviewOutgoingMessages = false
    private var mIsOutOfBand = false
    private var mIsRequestSatisfied = false
    internal var mTransience = Transience.TRANSIENT
    /**
     * -1 means no expiry; VOWebSocket_checkTimeout ignores any value that is not above zero.
     */
    private var mExpirationDate: Long = -1L
    val expirationDate: Long
        get() = mExpirationDate
    /**
     * Nullable, so a request built without a callback, or one that has been abandoned, fires
     * nothing.
     */
    var mCallback: Callback? = null
    private var mCreationTime = Date()
    var mOutgoingMessage: VOMessage? = null

    constructor(outgoingMessage: VOMessage?, transience: Transience) {
        mTransience = transience
        mOutgoingMessage = outgoingMessage
    }

    constructor(outgoingMessage: VOMessage?, transience: Transience, callback: Callback) {
        mCallback = callback
        mTransience = transience
        mOutgoingMessage = outgoingMessage
    }

    interface Callback {
        fun onSuccess(message: VOMessage?, extraData: Any?)
        fun onError(code: Int, description: String, message: VOMessage?, extraData: Any?)
        fun onEvent(message: Int, description: String, vomessage: VOMessage, extraData: Any)
    }

    //==============================================================================================
    // MARK: - Methods
    //==============================================================================================
    fun abandon() {
        // Removes the request from SocketManager before dropping the callback, so SocketManager
        // should stop driving it and later fire* calls find no callback.
        SocketManager.getInstance().removeRequest(this)
        mCallback = null
    }

    fun setTransience(transience: Transience) {
        mTransience = transience
    }

    protected fun fireOnError(
        code: Int,
        description: String,
        message: VOMessage?,
        extraData: Any?,
    ) {
        // Copying to a local means the posted lambda keeps the callback captured at fire time, so
        // a callback already posted still runs even if abandon() clears mCallback before the main
        // thread gets to it.
        val callback = mCallback
        if (callback != null) {
            // Posting to the main looper makes the callback run on the main thread whichever
            // thread fired it, after any work already queued there.
            val handler = Handler(Looper.getMainLooper())
            handler.post { callback.onError(code, description, message, extraData) }
        }
    }

    protected fun fireOnEvent(
        code: Int,
        description: String,
        message: VOMessage,
        extraData: Any,
    ) {
        val callback = mCallback
        if (callback != null) {
            val handler = Handler(Looper.getMainLooper())
            handler.post { callback.onEvent(code, description, message, extraData) }
        }
    }

    protected fun fireOnSuccess(message: VOMessage?, extraData: Any?) {
        val callback = mCallback
        if (callback != null) {
            val handler = Handler(Looper.getMainLooper())
            handler.post { callback.onSuccess(message, extraData) }
        }
    }

    /**
     * Behaves the same as fireOnSuccess(null, null).
     */
    protected fun fireOnSuccess() {
        val callback = mCallback
        if (callback != null) {
            val handler = Handler(Looper.getMainLooper())
            handler.post { callback.onSuccess(null, null) }
        }
    }

    fun post() {
        val connectionManagerState = ConnectionManager.snapshotState()

        // Transient requests fail immediately when the connection is down.
        if (connectionManagerState.status != ConnectionManager.ConnectionStatus.CONNECTED && mTransience === Transience.TRANSIENT) {
            requestState = RequestState.FAILED
            fireOnError(VOREQUEST_ERROR_DISCONNECT, "", null, null)
        } else {
            // This branch queues every non-TRANSIENT request, even while disconnected, and
            // TRANSIENT ones only when CONNECTED.
            SocketManager.getInstance().enqueue(this)
        }
    }

    fun timeoutIn(indays: Long) {
        // Adds the argument to the current epoch time in milliseconds, so timeoutIn(30000) called
        // at time T sets the expiry to T + 30000.
        val futuredate = System.currentTimeMillis() + indays
        mExpirationDate = futuredate
        LOG.debug("Timing out request at some point in the future")
    }

    open fun VOWebSocket_checkOutOfBandResult(): RequestState {
        // Acts only when mIsOutOfBand is set; it reports a finished state to the callback but
        // never changes requestState itself.
        if (mIsOutOfBand) {
            if (requestState !== RequestState.WAITING_FOR_RESPONSE) {
                if (requestState === RequestState.COMPLETE) {
                    fireOnSuccess(null, null)
                } else if (requestState === RequestState.FAILED) {
                    fireOnError(VOREQUEST_ERROR_UNKNOWN, "Error from asynchronous request", null, null)
                }
                LOG.debug("Request Timed Out")
            }
        }
        return requestState
    }

    fun VOWebSocket_checkTimeout(): RequestState {
        val rightnowdate = System.currentTimeMillis()

        // Only a waiting request that has an expiry is checked, so a request that already failed
        // or completed is not reported twice. With an expiry of 5000 and a clock reading of 5000,
        // the >= test fails the request.
        if (requestState === RequestState.WAITING_FOR_RESPONSE &&
            mExpirationDate > 0L
        ) {
            if (rightnowdate >= mExpirationDate) {
                requestState = RequestState.FAILED
                fireOnError(VOREQUEST_ERROR_TIMEOUT, "Timed Out", null, null)
                LOG.debug("Request Timed Out")
            } else {
                requestState = RequestState.WAITING_FOR_RESPONSE
            }
        }
        return requestState
    }

    fun VOWebSocket_connectionClose(): RequestState {
        // When the connection closes, TRANSIENT requests fail with the disconnect code, and the
        // other three kinds keep waiting.
        when (mTransience) {
            Transience.TRANSIENT -> {
                requestState = RequestState.FAILED
                fireOnError(VOREQUEST_ERROR_DISCONNECT, "", null, null)
            }
            Transience.PERSISTENT,
            Transience.RESENDPERSISTENT,
            Transience.SUPERPERSISTENT,
            -> requestState = RequestState.WAITING_FOR_RESPONSE
        }
        return requestState
    }

    open fun VOWebSocket_connectionEstablish(): RequestState {
        // When a connection is established, TRANSIENT requests fail with the reconnect code, and
        // the other three kinds keep waiting.
        when (mTransience) {
            Transience.TRANSIENT -> {
                requestState = RequestState.FAILED
                fireOnError(VOREQUEST_ERROR_RECONNECT, "", null, null)
            }
            Transience.PERSISTENT,
            Transience.RESENDPERSISTENT,
            Transience.SUPERPERSISTENT,
            -> requestState = RequestState.WAITING_FOR_RESPONSE
        }

        return requestState
    }

    open fun VOWebSocket_loggedIn(): RequestState {
        // On login, every kind fails with the logged-in code except SUPERPERSISTENT, which keeps
        // waiting.
        when (mTransience) {
            Transience.TRANSIENT -> {
                requestState = RequestState.FAILED
                fireOnError(VOREQUEST_ERROR_LOGGEDIN, "", null, null)
            }
            Transience.PERSISTENT -> {
                requestState = RequestState.FAILED
                fireOnError(VOREQUEST_ERROR_LOGGEDIN, "", null, null)
            }
            Transience.RESENDPERSISTENT -> {
                requestState = RequestState.FAILED
                fireOnError(VOREQUEST_ERROR_LOGGEDIN, "", null, null)
            }
            Transience.SUPERPERSISTENT -> requestState = RequestState.WAITING_FOR_RESPONSE
        }
        return requestState
    }

    fun VOWebSocket_loggedOut(): RequestState {
        // On logout, every kind fails with the logged-out code except SUPERPERSISTENT, which keeps
        // waiting.
        when (mTransience) {
            Transience.TRANSIENT -> {
                requestState = RequestState.FAILED
                fireOnError(VOREQUEST_ERROR_LOGGEDOUT, "", null, null)
            }
            Transience.PERSISTENT -> {
                requestState = RequestState.FAILED
                fireOnError(VOREQUEST_ERROR_LOGGEDOUT, "", null, null)
            }
            Transience.RESENDPERSISTENT -> {
                requestState = RequestState.FAILED
                fireOnError(VOREQUEST_ERROR_LOGGEDOUT, "", null, null)
            }
            Transience.SUPERPERSISTENT -> requestState = RequestState.WAITING_FOR_RESPONSE
        }
        return requestState
    }

    /**
     * By default this returns true for every outgoing message; subclasses can override it to look
     * at or change the message before it is sent.
     */
    open fun VOWebSocket_preprocessOutgoingMessage(
        voMessage: VOMessage,
        theMapper: ObjectMapper,
    ): Boolean? = true

    @Throws(IOException::class)
    open fun VOWebSocket_processMessage(
        voMessage: VOMessage,
        mapper: ObjectMapper,
    ): RequestState {
        // By default, the first message passed in completes the request, whatever its contents.
        requestState = RequestState.COMPLETE
        return requestState
    }

    /**
     * By default the request is fire-and-forget: it sends, marks itself COMPLETE and reports
     * success without waiting for a reply.
     */
    open fun VOWebSocket_send(mapper: ObjectMapper): RequestState {
        SocketManager.getInstance().sendMessage(mOutgoingMessage, mapper)
        requestState = RequestState.COMPLETE
        fireOnSuccess(null, null)
        return requestState
    }

    /**
     * Only RESENDPERSISTENT requests ask to be sent again after a reconnect.
     */
    fun VOWebSocket_shouldResendOnReconnect(): Boolean = mTransience === Transience.RESENDPERSISTENT

    fun IsRequestSatisfied(): Boolean = mIsRequestSatisfied

    companion object {
        /**
         * These are the codes passed to Callback.onError. The built-in errors use 1000–1005, well
         * below the range that starts at 10000 and ends at 20000.
         */
        val VOREQUEST_SUCCESS = 0
        val VOREQUEST_ERROR_UNKNOWN = 1000
        val VOREQUEST_ERROR_DISCONNECT = 1001
        val VOREQUEST_ERROR_RECONNECT = 1002
        val VOREQUEST_ERROR_LOGGEDOUT = 1003
        val VOREQUEST_ERROR_LOGGEDIN = 1004
        val VOREQUEST_ERROR_TIMEOUT = 1005
        val VOREQUEST_ERROR_CUSTOM_RANGE_START = 10000
        val VOREQUEST_ERROR_CUSTOM_RANGE_END = 20000

        private val LOG = LoggerFactory.getLogger(VORequest::class.java)
    }
}
