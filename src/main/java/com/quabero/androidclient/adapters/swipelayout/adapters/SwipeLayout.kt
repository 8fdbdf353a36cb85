package com.quabero.androidclient.adapters.swipelayout.adapters

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import androidx.customview.widget.ViewDragHelper
import kotlin.math.abs

/**
 * A list row that slides sideways to reveal action views underneath. The last child is the
 * surface that moves; the views registered with addDrag are the bottom views, one per edge. With
 * ShowMode.LayDown the bottom views stay in place under the surface; with PullOut they move in
 * beside it. A row is open when the surface has moved the full width of the revealed bottom view.
 */
open class SwipeLayout : FrameLayout {

    enum class ShowMode { LayDown, PullOut }

    enum class SwipeEdge { Left, Right }

    enum class Status { Open, Close, Middle }

    interface SwipeListener {
        fun onStartOpen(layout: SwipeLayout)

        fun onOpen(layout: SwipeLayout)

        fun onStartClose(layout: SwipeLayout)

        fun onClose(layout: SwipeLayout)

        fun onUpdate(layout: SwipeLayout, leftOffset: Int, topOffset: Int)

        fun onHandRelease(layout: SwipeLayout, xvel: Float, yvel: Float)
    }

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    var showMode: ShowMode = ShowMode.PullOut
        set(value) {
            field = value
            requestLayout()
        }

    private val bottomViews = HashMap<SwipeEdge, View>()
    private val swipeListeners = ArrayList<SwipeListener>()
    private var swipeEnabled = true

    /** Horizontal offset of the surface from its resting place; negative reveals the right edge. */
    private var surfaceOffset = 0
    private var status = Status.Close
    private var notifyListeners = true

    /** Set by onOpened: while the row stays open a tap on the surface closes it. */
    private var closeOnTap = false
    private var tapDownX = 0f
    private var tapDownY = 0f

    private val dragHelper: ViewDragHelper = ViewDragHelper.create(this, 1.0f, DragCallback())

    private val surfaceView: View?
        get() = if (childCount > 0) getChildAt(childCount - 1) else null

    val openStatus: Status
        get() = status

    fun addDrag(edge: SwipeEdge, bottomView: View) {
        bottomViews[edge] = bottomView
        requestLayout()
    }

    fun addSwipeListener(listener: SwipeListener) {
        if (!swipeListeners.contains(listener)) swipeListeners.add(listener)
    }

    fun setSwipeEnabled(enabled: Boolean) {
        swipeEnabled = enabled
    }

    /** Width the surface moves to reveal the bottom view of an edge; 0 when none is registered. */
    private fun revealWidth(edge: SwipeEdge): Int {
        val view = bottomViews[edge] ?: return 0
        if (view.parent !== this || view.visibility == View.GONE) return 0
        return view.measuredWidth
    }

    private fun minOffset(): Int = -revealWidth(SwipeEdge.Right)

    private fun maxOffset(): Int = revealWidth(SwipeEdge.Left)

    /** The edge an open() reveals: the right one when it has a bottom view, otherwise the left. */
    private fun openOffset(): Int {
        return when {
            surfaceOffset > 0 -> maxOffset()
            surfaceOffset < 0 -> minOffset()
            revealWidth(SwipeEdge.Right) > 0 -> minOffset()
            else -> maxOffset()
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // The resting place of an open or closed row follows the current bottom view sizes.
        when (status) {
            Status.Open -> surfaceOffset = openOffset()
            Status.Close -> surfaceOffset = 0
            Status.Middle -> surfaceOffset = surfaceOffset.coerceIn(minOffset(), maxOffset())
        }
        placeChildren()
    }

    private fun placeChildren() {
        val surface = surfaceView ?: return
        val surfaceLeft = paddingLeft + surfaceOffset
        surface.layout(surfaceLeft, surface.top, surfaceLeft + surface.measuredWidth, surface.top + surface.measuredHeight)
        bottomViews[SwipeEdge.Right]?.takeIf { it.parent === this }?.let { view ->
            val l = if (showMode == ShowMode.PullOut) surface.right else width - paddingRight - view.measuredWidth
            view.layout(l, view.top, l + view.measuredWidth, view.top + view.measuredHeight)
        }
        bottomViews[SwipeEdge.Left]?.takeIf { it.parent === this }?.let { view ->
            val l = if (showMode == ShowMode.PullOut) surface.left - view.measuredWidth else paddingLeft
            view.layout(l, view.top, l + view.measuredWidth, view.top + view.measuredHeight)
        }
    }

    private fun moveSurfaceTo(offset: Int) {
        surfaceOffset = offset
        placeChildren()
        updateStatus()
    }

    /** Works out the status from the surface position and tells the listeners what changed. */
    private fun updateStatus() {
        val previous = status
        status = when {
            surfaceOffset == 0 -> Status.Close
            surfaceOffset == minOffset() || surfaceOffset == maxOffset() -> Status.Open
            else -> Status.Middle
        }
        if (status == Status.Close) closeOnTap = false
        if (!notifyListeners) return
        val listeners = ArrayList(swipeListeners)
        if (previous == Status.Close && status != Status.Close) listeners.forEach { it.onStartOpen(this) }
        if (previous == Status.Open && status != Status.Open) listeners.forEach { it.onStartClose(this) }
        listeners.forEach { it.onUpdate(this, surfaceOffset, 0) }
        if (status == Status.Open && previous != Status.Open) listeners.forEach { it.onOpen(this) }
        if (status == Status.Close && previous != Status.Close) {
            closeOnTap = false
            listeners.forEach { it.onClose(this) }
        }
    }

    fun open() = open(true)

    fun open(smooth: Boolean) {
        val surface = surfaceView ?: return
        val target = openOffset()
        if (smooth && isLaidOut) {
            dragHelper.smoothSlideViewTo(surface, paddingLeft + target, surface.top)
            postInvalidateOnAnimation()
        } else if (isLaidOut) {
            moveSurfaceTo(target)
        } else {
            // Placed at the next layout, once the bottom view sizes are known.
            status = Status.Open
        }
    }

    fun close() = close(true)

    fun close(smooth: Boolean) = close(smooth, true)

    fun close(smooth: Boolean, notify: Boolean) {
        val surface = surfaceView ?: return
        if (smooth && isLaidOut) {
            dragHelper.smoothSlideViewTo(surface, paddingLeft, surface.top)
            postInvalidateOnAnimation()
        } else {
            dragHelper.abort()
            notifyListeners = notify
            moveSurfaceTo(0)
            notifyListeners = true
        }
    }

    /** Puts the row back to closed at once; with notify false the listeners are not told. */
    fun reset(smooth: Boolean = false, notify: Boolean = true) {
        close(smooth, notify)
    }

    /**
     * Slides the surface back to where the current status places it, e.g. after the bottom views
     * changed size while bound to another row.
     */
    fun animateHint() {
        val surface = surfaceView ?: return
        if (!isLaidOut || dragHelper.viewDragState != ViewDragHelper.STATE_IDLE) return
        val target = if (status == Status.Open) openOffset() else if (status == Status.Close) 0 else surfaceOffset
        if (target != surfaceOffset) {
            dragHelper.smoothSlideViewTo(surface, paddingLeft + target, surface.top)
            postInvalidateOnAnimation()
        }
    }

    /** Called when the user has opened the row: it stays open until swiped back or tapped. */
    fun onOpened() {
        closeOnTap = status == Status.Open
    }

    override fun computeScroll() {
        if (dragHelper.continueSettling(true)) {
            postInvalidateOnAnimation()
        }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (!swipeEnabled) return false
        if (closeOnTap && status == Status.Open) {
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    tapDownX = ev.x
                    tapDownY = ev.y
                }
                MotionEvent.ACTION_UP -> {
                    val surface = surfaceView
                    val slop = dragHelper.touchSlop
                    if (surface != null && abs(ev.x - tapDownX) < slop && abs(ev.y - tapDownY) < slop &&
                        ev.x >= surface.left && ev.x < surface.right
                    ) {
                        close(true)
                        return true
                    }
                }
            }
        }
        return dragHelper.shouldInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!swipeEnabled) return super.onTouchEvent(event)
        dragHelper.processTouchEvent(event)
        return true
    }

    private inner class DragCallback : ViewDragHelper.Callback() {

        override fun tryCaptureView(child: View, pointerId: Int): Boolean {
            return swipeEnabled && child === surfaceView && (minOffset() != 0 || maxOffset() != 0)
        }

        override fun onViewCaptured(capturedChild: View, activePointerId: Int) {
            // A list must not take over the gesture while the row is being dragged.
            parent?.requestDisallowInterceptTouchEvent(true)
        }

        override fun getViewHorizontalDragRange(child: View): Int {
            return maxOffset() - minOffset()
        }

        override fun clampViewPositionHorizontal(child: View, left: Int, dx: Int): Int {
            return left.coerceIn(paddingLeft + minOffset(), paddingLeft + maxOffset())
        }

        override fun clampViewPositionVertical(child: View, top: Int, dy: Int): Int {
            return child.top
        }

        override fun onViewPositionChanged(changedView: View, left: Int, top: Int, dx: Int, dy: Int) {
            if (changedView === surfaceView) {
                moveSurfaceTo(left - paddingLeft)
                invalidate()
            }
        }

        override fun onViewReleased(releasedChild: View, xvel: Float, yvel: Float) {
            ArrayList(swipeListeners).forEach { it.onHandRelease(this@SwipeLayout, xvel, yvel) }
            val minVelocity = dragHelper.minVelocity
            val target = when {
                surfaceOffset < 0 -> if (xvel < -minVelocity || (xvel <= minVelocity && surfaceOffset < minOffset() / 2)) minOffset() else 0
                surfaceOffset > 0 -> if (xvel > minVelocity || (xvel >= -minVelocity && surfaceOffset > maxOffset() / 2)) maxOffset() else 0
                else -> 0
            }
            dragHelper.settleCapturedViewAt(paddingLeft + target, releasedChild.top)
            postInvalidateOnAnimation()
            parent?.requestDisallowInterceptTouchEvent(false)
        }
    }
}
