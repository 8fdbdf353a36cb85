/*
 * Vertical RecyclerView that, when snapping is enabled, recenters the row nearest its middle after
 * a user drag comes to rest. A scroll listener follows the drag, settle and idle states through
 * two flags: a drag that starts while no fling is running marks a snap as pending, and the next
 * idle state smooth-scrolls the centered child into the middle. The adapter is told when dragging
 * starts and when selection is enabled, and its dragging flag is cleared 700 ms after a snap.
 * Vertical scroll movement is forwarded to the onScrolled callback.
 */
package com.quabero.androidclient.widgets.calendar.weekslist

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import eventbus.DragStartedEvent
import bus.EventBus
import calendar.view.WeekAdapter
import kotlin.math.abs

class WeekListView : RecyclerView {

    /**
     * True from the SETTLING state until the next IDLE state, so a drag that starts during a fling
     * does not mark a new snap.
     */
    private var settling = false
    private var snapPending = false

    var onScrolled: (() -> Unit)? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    private val snapScrollListener = object : OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            // The cast throws unless the adapter is a WeekAdapter.
            val weeksAdapter = adapter as WeekAdapter
            when (newState) {
                SCROLL_STATE_DRAGGING -> {
                    EventBus.getInstance().post(DragStartedEvent())
                    if (!settling) snapPending = true
                    weeksAdapter.setDragging(true)
                }
                SCROLL_STATE_SETTLING -> {
                    weeksAdapter.setSelectionEnabled(true)
                    settling = true
                }
                SCROLL_STATE_IDLE -> {
                    if (snapPending) {
                        snapToView(centerView)
                        // The adapter's dragging flag stays set while the smooth snap scroll runs,
                        // and is cleared 700 ms after the snap starts.
                        postDelayed({ unlockAdapter(weeksAdapter) }, 700)
                    }
                    // Both flags are cleared after the snap starts, so when the snap's own smooth
                    // scroll later reaches IDLE, snapPending is false and no second snap follows.
                    snapPending = false
                    settling = false
                }
            }
        }

        private fun unlockAdapter(weeksAdapter: WeekAdapter) {
            weeksAdapter.setDragging(false)
        }

        override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(rv, dx, dy)
            if (dy != 0) {
                onScrolled?.invoke()
            }
        }
    }

    /**
     * The centered view
     */
    private val centerView: View
        get() = findChildNearestY(measuredHeight / 2)!!

    /**
     * Finds the child nearest to a particular scroll y screen location
     *
     * @param screenY position on screen (0 -> top of this view, measuredHeight -> bottom of this view)
     * @return the child closest to that position
     */
    private fun findChildNearestY(screenY: Int): View? {
        if (childCount <= 0) {
            return null
        }

        var nearestChild: View? = null

        // This starting distance is larger than any real distance, so the first child checked
        // always becomes the initial candidate.
        var distance = 9999
        // Every child is assumed to have the first child's height. Example: screenY 300, height
        // 100, a child at y 240 has its center at 290, so the distance is -10.
        val childHeight = getChildAt(0).measuredHeight
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            val childY = child.y + childHeight / 2
            if (abs(childY - screenY) < abs(distance)) {
                distance = (childY - screenY).toInt()
                nearestChild = child
            }
        }
        return nearestChild
    }

    /**
     * Returns the vertical offset of the child's center from the center of this view
     *
     * @param child the child view to lookup
     */
    private fun offsetFromCenter(child: View): Int {
        val childHeight = getChildAt(0).measuredHeight
        val center = measuredHeight / 2
        val childCenter = (child.y + childHeight / 2).toInt()
        // Positive means the child sits below the middle. Example: view height 600, child y 350,
        // height 100: 400 - 300 = 100, so the list scrolls 100 px to bring the child up.
        return childCenter - center
    }

    /**
     * Scrolls the RecyclerView so that the given child is centered in it
     */
    private fun snapToView(child: View?) {
        child ?: return
        // Any running fling is stopped first, so it cannot carry the list past the snap target.
        stopScroll()
        val offset = offsetFromCenter(child)
        if (offset != 0) {
            smoothScrollBy(0, offset)
        }
    }

    fun setSnapEnabled(enabled: Boolean) {
        if (enabled) {
            addOnScrollListener(snapScrollListener)
        } else {
            removeOnScrollListener(snapScrollListener)
        }
    }
}
