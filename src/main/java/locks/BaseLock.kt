/*
 * Forwards lock and unlock to a wrapped Lock, by default a new ReentrantLock, which subclasses
 * reach through getLock.
 */
package locks

import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock

open class BaseLock(private val lock: Lock = ReentrantLock()) : LockFactory {

    override fun unlock() {
        lock.unlock()
    }

    override fun lock() {
        lock.lock()
    }

    protected fun getLock(): Lock {
        return lock
    }
}
