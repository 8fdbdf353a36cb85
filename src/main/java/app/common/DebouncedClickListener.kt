package app.common

import android.os.SystemClock
import android.view.View

abstract class DebouncedClickListener : View.OnClickListener {
    private var lastClickMillis: Long = 0
    private var intervalMillis: Long = debounceMillis

    // The action fires only when a click follows the previous one within the interval
    override fun onClick(v: View) {
        val elapsedMillis = SystemClock.elapsedRealtime() - lastClickMillis

        if (elapsedMillis < intervalMillis) onDebouncedClick()

        lastClickMillis = SystemClock.elapsedRealtime()
    }

    abstract fun onDebouncedClick()

    companion object {
        private const val debounceMillis = 200L
    }
}
