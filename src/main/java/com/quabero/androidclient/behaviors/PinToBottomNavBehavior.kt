/*
 * Moves a view up or down so it stays clear of a BottomNavigationView in the same
 * CoordinatorLayout. CoordinatorLayout asks layoutDependsOn which siblings to track. It then calls
 * onDependentViewChanged whenever the navigation view moves or resizes. That call sends
 * FloatingActionButtons and other views to separate translation formulas and reports whether the
 * child moved. The button formula also reads the height of a snackbarplaceholder view in the
 * parent, and removing the navigation view resets the child to zero.
 */
package com.quabero.androidclient.behaviors

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.quabero.androidclient.R

class PinToBottomNavBehavior(context: Context?, attrs: AttributeSet?) : CoordinatorLayout.Behavior<View>(context, attrs) {

    /**
     * Fixed gap in pixels. Plain views add it directly, and the button and snackbar math uses it
     * as both a threshold and a fallback.
     */
    private val offset = 25f

    override fun layoutDependsOn(parent: CoordinatorLayout, child: View, dependency: View): Boolean {
        return dependency is BottomNavigationView
    }

    override fun onDependentViewChanged(parent: CoordinatorLayout, child: View, dependency: View): Boolean {
        return updateChildTranslation(child, dependency)
    }

    override fun onDependentViewRemoved(parent: CoordinatorLayout, child: View, dependency: View) {
        child.translationY = 0f
    }

    private fun updateChildTranslation(child: View, dependency: View): Boolean {
        return if (child is FloatingActionButton) {
            updateFabTranslation(child, dependency)
        } else {
            updateViewTranslation(child, dependency)
        }
    }

    private fun updateViewTranslation(child: View, dependency: View): Boolean {
        if (dependency is BottomNavigationView) {
            val previousDependencyTranslate = child.translationY
            // Places the view above the bar's top edge plus offset: a 56 px bar at translationY 0
            // gives 0 - 56 + 25 = -31. When the bar is slid down by its full height the result
            // equals offset, and the view goes back to 0.
            var translateY = dependency.translationY - dependency.height + offset
            child.translationY = if (translateY == offset) 0f else translateY
            // Reports a change when the old translation differs from the computed translateY.
            return !(previousDependencyTranslate == translateY)
        } else {
            return false
        }
    }

    /**
     * Keeps a FloatingActionButton above the bottom navigation, taking the
     * snackbar placeholder of the surrounding CoordinatorLayout into account.
     */
    private fun updateFabTranslation(child: View, dependency: View): Boolean {
        if (dependency is BottomNavigationView) {
            val snackbarUpdate = snackbarOffset(dependency)

            val previousDependencyTranslate = child.translationY
            val dependencyTranslationY = dependency.translationY

            val y = dependency.height
            // With a 56 px bar at translationY 0 and a snackbarOffset of 25, this gives -31. A
            // fully hidden bar with the same snackbarOffset gives exactly offset, which is then
            // applied as -offset.
            var translateY = dependencyTranslationY - y + snackbarUpdate
            child.translationY = if (translateY == offset) -offset else translateY

            return !(previousDependencyTranslate == translateY)
        } else {
            return false
        }
    }

    private fun snackbarOffset(dependency: View): Float {

        var surfaceOffset = 25f // height of the snackbar placeholder

        dependency.parent?.let { bottomParent ->
            when (bottomParent) {
                is CoordinatorLayout -> {
                    val offsetView = bottomParent.findViewById<LinearLayout>(R.id.snackbarplaceholder)
                    surfaceOffset = offsetView.height.toFloat()
                }
            }
        }

        // A placeholder shorter than offset yields +offset. Otherwise the result lifts by its
        // height plus offset, so height 40 gives -65. A parent that is not a CoordinatorLayout
        // keeps 25, which is not below offset, and gives -50.
        return if (surfaceOffset < offset) offset else (surfaceOffset * -1) - offset
    }

}
