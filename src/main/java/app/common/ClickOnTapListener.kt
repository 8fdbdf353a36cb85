/*
 * Turns a short touch on a compact incident row into a click on its text container. The down time
 * is recorded, and an up within 200 ms fires performClick.
 */
package app.common

import android.view.MotionEvent
import android.view.View
import app.incidents.ui.CompactIncidentViewHolder
import java.util.Calendar

internal class ClickOnTapListener(
    private val holder: CompactIncidentViewHolder) : View.OnTouchListener {

    private val maxTapDurationMs = 200
    private var downTimeMs: Long = 0

    override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
        when (motionEvent.action) {
            MotionEvent.ACTION_DOWN -> downTimeMs = Calendar.getInstance().timeInMillis

            MotionEvent.ACTION_UP -> run {
                if (Calendar.getInstance().timeInMillis - downTimeMs < maxTapDurationMs) {
                    holder.textContainer.performClick()
                }
            }
        }

        // Returning false leaves the touch unconsumed, so the view and its parents still handle it
        // as normal.
        return false
    }
}
