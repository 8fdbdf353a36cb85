/*
 * Runs a plain block on a dispatcher in one of three ways: fire and forget, suspending the caller
 * until the result is ready, or blocking the calling thread until the result is ready.
 */
package app.common

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

object Coroutine {
    fun launch(ctx: CoroutineDispatcher = Dispatchers.Default, func: () -> Unit) {
        // GlobalScope ties the job to no screen, so it is never cancelled with one and the caller
        // gets no handle or result.
        GlobalScope.launch(ctx) {
            func()
        }
    }

    suspend fun <T> runAsync(ctx: CoroutineDispatcher, func: () -> T): T {
        return withContext(ctx) {
            func()
        }
    }

    /**
     * Blocks the calling thread until func returns, and any exception func throws is rethrown
     * here.
     */
    fun <T> runAwait(ctx: CoroutineDispatcher, func: () -> T): T {
        return runBlocking(ctx) {
            async { func() }.await()
        }
    }
}
