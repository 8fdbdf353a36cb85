/*
 * Locks by polling tryLock every 50 ms and running checkCancelled between attempts, so that check
 * can throw out of a long wait.
 */
package locks

import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock

class InterruptibleLock(
    lock: Lock,
    private val checkCancelled: Runnable,
    private val interruptedExceptionHandler: (InterruptedException) -> Unit
) : BaseLock(lock) {
    constructor(
        checkCancelled: Runnable,
        interruptedExceptionHandler: (InterruptedException) -> Unit
    ) : this(ReentrantLock(), checkCancelled, interruptedExceptionHandler) {
    }

    override fun lock() {
        try {
            while (!getLock().tryLock(50, TimeUnit.MILLISECONDS)) {
                checkCancelled.run()
            }
        } catch (e: InterruptedException) {
            // An interrupt during tryLock goes to the handler instead of propagating, and the lock
            // is not held when lock() then returns.
            interruptedExceptionHandler(e)
        }
    }
}
