/*
 * Lock and unlock contract, with a factory that returns an InterruptibleLock when both callbacks
 * are non-null and a plain BaseLock otherwise.
 */
package locks

interface LockFactory {
    fun unlock()
    fun lock()

    companion object LockCreator {
        fun createLock(
            runnable: Runnable?,
            interruptedExceptionHandler: ((InterruptedException) -> Unit)?
        ): BaseLock {
            return if (runnable == null || interruptedExceptionHandler == null) BaseLock() else InterruptibleLock(
                runnable,
                interruptedExceptionHandler
            )
        }
    }
}
