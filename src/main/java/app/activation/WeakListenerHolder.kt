/*
 * Keeps one process-wide weak reference to a ResultListener and forwards progress events to it; a
 * new listener replaces the previous one.
 */
package app.activation

import java.lang.ref.WeakReference
import listeners.ResultListener

object WeakListenerHolder {

    private var listener: WeakReference<ResultListener>? = null

    fun setListener(mListener: WeakReference<ResultListener>) {
        listener = mListener
    }

    fun clearListener() {
        listener = null
    }

    fun dispatchEvent(event: Int) {
        listener?.get()?.updateProgress(event)
    }
}
