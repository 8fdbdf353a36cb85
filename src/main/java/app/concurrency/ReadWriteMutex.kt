package app.concurrency

/**
 * A suspending lock that lets many readers or one writer in at a time.
 */
interface ReadWriteMutex {
    suspend fun <T> withReadLock(block: suspend () -> T): T

    suspend fun <T> withWriteLock(fn: suspend () -> T): T
}

enum class LockOperation { READ, WRITE }

enum class LockStatus { LOCKED, UNLOCKED }

/**
 * Reported to the state-change callback when a lock is taken or released.
 */
data class LockEvent(val operation: LockOperation, val status: LockStatus)

/**
 * Configures the mutex made by createReadWriteMutex.
 */
class ReadWriteMutexBuilder {
    /** Called on every lock and unlock; null reports nothing. */
    var onStateChange: (suspend (LockEvent) -> Unit)? = null

    fun build(): ReadWriteMutex = ReadWriteMutexImpl(onStateChange)
}
