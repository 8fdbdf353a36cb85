package app.common

import android.os.SystemClock
import android.view.View

abstract class DebouncedClickListener : View.OnClickListener {
    private var lastClickMillis: Long = -debounceMillis
    private var intervalMillis: Long = debounceMillis

    // The action fires only when at least the interval has passed since the previous click
    override fun onClick(v: View) {
        val elapsedMillis = SystemClock.elapsedRealtime() - lastClickMillis

        if (elapsedMillis >= intervalMillis) onDebouncedClick()

        lastClickMillis = SystemClock.elapsedRealtime()
    }

    abstract fun onDebouncedClick()

    companion object {
        private const val debounceMillis = 200L
    }
}
