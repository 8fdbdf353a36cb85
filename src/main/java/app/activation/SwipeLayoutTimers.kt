/*
 * Repeatedly opens and closes a SwipeLayout as a hint, with one pair of timers per task id kept in
 * two maps. startTimers replaces any pair already stored for the id, and stopTimers cancels the
 * pair and closes the layout. The timer tasks post their view changes to the activity's UI thread.
 */
package app.activation

import android.app.Activity
import com.quabero.androidclient.adapters.swipelayout.adapters.SwipeLayout
import java.util.HashMap
import java.util.Timer
import java.util.TimerTask

object SwipeLayoutTimers {

    /**
     * Reveal fires at 500 ms and return at 1000 ms, both repeating every 3000 ms, so the layout
     * opens at 0.5 s, closes at 1.0 s, reopens at 3.5 s, closes at 4.0 s, and so on.
     */
    private const val SWIPE_REVEAL_DELAY = 500L
    private const val SWIPE_REVEAL_INTERVAL = 3000L
    private const val SWIPE_RETURN_DELAY = 1000L
    private const val SWIPE_RETURN_INTERVAL = 3000L

    private val resetTimers = HashMap<String, Timer>()
    private val pollTimers = HashMap<String, Timer>()

    fun startTimers(
        swipeLayout: SwipeLayout?,
        activity: Activity?,
        taskId: String
    ) {
        val revealTimer = Timer()
        val resetTimer = Timer()

        try {
            revealTimer.schedule(
                SwipeRevealTask(activity, swipeLayout),
                SWIPE_REVEAL_DELAY,
                SWIPE_REVEAL_INTERVAL
            )
            resetTimer.schedule(
                SwipeResetTask(activity, swipeLayout),
                SWIPE_RETURN_DELAY,
                SWIPE_RETURN_INTERVAL
            )
        } catch (e: IllegalStateException) {
            // Scheduling failures are ignored; the timers are still registered
        }
        // put returns the timer previously stored under the id, and that timer is cancelled, so a
        // repeated start for one task does not leave the earlier timers running.
        pollTimers.put(taskId, revealTimer)?.cancel()
        resetTimers.put(taskId, resetTimer)?.cancel()
    }

    fun stopTimers(
        swipeLayout: SwipeLayout?,
        activity: Activity?,
        taskId: String
    ) {
        // Entries stay in the maps after they are cancelled, and a later startTimers with the same
        // id overwrites them.
        pollTimers[taskId]?.let { it.cancel() }
        resetTimers[taskId]?.let { it.cancel() }
        activity?.runOnUiThread {
            closeSwipe(swipeLayout)
        }
    }


    private fun closeSwipe(swipeLayout: SwipeLayout?) {
       swipeLayout?.let { it.close(true) }
    }

    internal class SwipeResetTask(
        private val activity: Activity?,
        private val swipeLayout: SwipeLayout?
    ) :
        TimerTask() {

        override fun run() {
            activity?.runOnUiThread {
                resetLayout(swipeLayout)
            }
        }

        private fun resetLayout(swipeLayout: SwipeLayout?) {
            swipeLayout?.let { it.close() }
        }
    }

    internal class SwipeRevealTask(
        private val activity: Activity?,
        private val swipeLayout: SwipeLayout?
    ) :
        TimerTask() {

        override fun run() {
            activity?.runOnUiThread {
                revealLayout(swipeLayout)
            }
        }

        private fun revealLayout(swipeLayout: SwipeLayout?) {
            swipeLayout?.let { it.open() }
        }
    }
}
