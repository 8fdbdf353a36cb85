/*
 * Runs one pending task once every enter() has been matched by leave(), or earlier if an optional
 * timeout fires. Calls are synchronized on the group. After the first dispatch the single-thread
 * scheduler is shut down, so later timeouts are skipped.
 */
package app.common

import android.util.Log
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class DispatchGroup<T: Any?> {
    private var pendingTask: (() -> T)? = null
    private var pendingCount = 0
    private val scheduler: ScheduledExecutorService = Executors.newScheduledThreadPool(1)

    /**
     * The task runs only when the count is zero or below; the task is then cleared and the
     * scheduler stopped.
     */
    private fun dispatchIfDone() {
        if (pendingCount > 0) return

        pendingTask?.invoke()
        pendingTask = null
        (scheduler as? ThreadPoolExecutor)?.queue?.clear()
        scheduler.shutdownNow()
    }

    @Synchronized
    fun enter() {
        pendingCount++
    }

    @Synchronized
    fun leave() {
        pendingCount--
        dispatchIfDone()
    }

    @Synchronized
    fun schedule(timeoutMillis: Long? = null, r: () -> T) {
        // A later schedule call replaces an earlier task that has not run yet.
        pendingTask = r

        timeoutMillis?.let {
            if (scheduler.isShutdown || scheduler.isTerminated) return@let

            try {
                scheduler.schedule(Runnable {
                    synchronized(this@DispatchGroup) {
                        val task = pendingTask
                        pendingTask = null
                        task?.invoke()
                    }
                }, it, TimeUnit.MILLISECONDS)
            } catch (error: RejectedExecutionException) {
                error.localizedMessage
                    ?.let { errorMessage -> Log.d(TAG, errorMessage) }
                    ?: Log.d(TAG, ERROR_MESSAGE)
            }
        }

        // With no enter() outstanding, the task runs right away on the calling thread.
        dispatchIfDone()
    }

    companion object {
        private const val ERROR_MESSAGE = "Unknown Error"
        private const val TAG = "DispatchGroup"
    }
}
