/*
 * Slides a view down out of sight as nested content scrolls down, and back as it scrolls up,
 * keeping its translation between zero and its own height.
 */
package com.quabero.androidclient.behaviors

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import kotlin.math.max
import kotlin.math.min

/**
 * A foundation for hiding and showing an AppBarLayout when triggered by nested scroll events
 */
class ScrollBottomNavAppBarBehavior<V: View>(context: Context, attrs: AttributeSet) : CoordinatorLayout.Behavior<V>(context, attrs) {
    override fun onNestedPreScroll(coordinatorLayout: CoordinatorLayout, child: V, target: View, dx: Int, dy: Int, consumed: IntArray, type: Int) {
        super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed, type)
        val height = child.height.toFloat()
        val translationY = child.translationY + dy

        // dy is not marked consumed, so the scrolling child still scrolls fully. For example,
        // height 56, translation 40 and dy 30 give 70, which is clamped to 56.
        child.translationY = max(0f, min(height, translationY))
    }

    override fun onStartNestedScroll(coordinatorLayout: CoordinatorLayout, child: V, directTargetChild: View, target: View, axes: Int, type: Int): Boolean {
        // Require vertical scrolling only
        return axes == ViewCompat.SCROLL_AXIS_VERTICAL
    }
}
