/*
 * Holds one shared LogListener and forwards text messages to it, dropping them while none is set.
 */
package app.activation

import listeners.LogListener

object LogRelay {

    private var listener: LogListener? = null

    fun setListener(mListener: LogListener) {
        listener = mListener
    }

    fun sendMessage(message: String) {
        if (listener != null) {
            listener!!.updateMessage(message)
        }
    }
}
