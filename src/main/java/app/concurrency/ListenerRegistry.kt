/*
 * Keeps listeners under random UUID tokens and hands events to a caller-supplied distributor.
 * Register and unregister run inside withWriteLock and delivery inside withReadLock, all within
 * runBlocking, so the calling thread waits until each finishes.
 */
package app.concurrency

import java.util.UUID
import kotlinx.coroutines.runBlocking

class ListenerRegistry<ListenerType, EventType>(val eventDistributor: (EventType, ArrayList<ListenerType>) -> Unit) {

    @Volatile private var listeners: HashMap<String, ListenerType> = HashMap()

    private val mutex = createReadWriteMutex()

    /////
    // Register
    fun registerListener(listener: ListenerType): String {
        // Callers must keep this token to pass to unregisterListener or to target one listener in
        // eventOccurred.
        val uuid = UUID.randomUUID().toString()

        runBlocking {
            mutex.withWriteLock {
                listeners.put(uuid, listener)
            }
        }

        return uuid
    }

    /////
    // Event
    fun eventOccurred(event: EventType, uuid: String? = null) {
        runBlocking {
            mutex.withReadLock {
                // A null or unknown uuid falls back to delivering the event to every listener, not
                // to none.
                val listener = if(uuid != null) listeners[uuid] else null

                if(listener != null) {
                    eventDistributor(event, arrayListOf(listener))
                } else {
                    eventDistributor(event, ArrayList(listeners.values))
                }
            }
        }
    }

    /////
    // Unregister
    fun unregisterListener(token: String) {
        runBlocking {
            mutex.withWriteLock {
                listeners.remove(token)
            }
        }
    }
}
