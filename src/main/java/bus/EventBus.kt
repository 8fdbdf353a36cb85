package bus

import android.os.Handler
import android.os.Looper

/**
 * In-app event bus of the calendar views. post delivers an event to every subscriber, on the main
 * thread: at once when posted there, otherwise posted to it.
 */
class EventBus private constructor() {

    private val subscribers = ArrayList<(Any) -> Unit>()
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    fun register(subscriber: (Any) -> Unit) {
        synchronized(subscribers) {
            if (!subscribers.contains(subscriber)) subscribers.add(subscriber)
        }
    }

    fun unregister(subscriber: (Any) -> Unit) {
        synchronized(subscribers) { subscribers.remove(subscriber) }
    }

    fun post(event: Any) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliver(event)
        } else {
            mainHandler.post { deliver(event) }
        }
    }

    private fun deliver(event: Any) {
        val current = synchronized(subscribers) { ArrayList(subscribers) }
        current.forEach { it(event) }
    }

    companion object {
        private val instance = EventBus()

        @JvmStatic
        fun getInstance(): EventBus = instance
    }
}
