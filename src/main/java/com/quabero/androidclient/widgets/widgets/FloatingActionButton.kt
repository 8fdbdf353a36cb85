/*
 * Material floating action button whose show and hide slide it vertically. Hiding moves it down by
 * its height plus its bottom margin, and showing moves it back to zero. A visible flag stores the
 * last requested state, so a repeated request is ignored. If the button has no height yet, the
 * request waits for a one-shot pre-draw listener, which reapplies it with force once layout has
 * run.
 */
package com.quabero.androidclient.widgets.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.AccelerateDecelerateInterpolator

class FloatingActionButton : com.google.android.material.floatingactionbutton.FloatingActionButton {

    /**
     * Holds the last requested state, not what is shown on screen, because it changes before any
     * deferred animation runs.
     */
    private var visible = true
    private val interpolator = AccelerateDecelerateInterpolator()

    companion object {
        private const val ANIMATION_DURATION = 200L
    }

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun hide() = hideAnimated(true)
    override fun show() = showAnimated(true)

    fun hideAnimated(animate: Boolean) = animateVisible(false, animate, false)

    fun showAnimated(animate: Boolean) = animateVisible(true, animate, false)

    /**
     * Layout params without margins count as a zero margin.
     */
    private fun getMarginBottom(): Int {
        return when (val layoutParams = layoutParams) {
            is ViewGroup.MarginLayoutParams -> layoutParams.bottomMargin
            else -> 0
        }
    }

    private fun animateVisible(visible: Boolean, animate: Boolean, force: Boolean) {
        // If the state and the requested state are the same, do nothing
        if (this.visible == visible && !force) return

        // Set before any deferral, so a second identical call made while waiting for pre-draw is
        // dropped.
        this.visible = visible

        // Get view height
        val height = height

        // if not drawn yet, then listen for the vieww tree to draw then process:
        // We force the action if drawing is still empty...
        if (height == 0 && !force) {
            val vto = viewTreeObserver
            if (vto.isAlive) {
                vto.addOnPreDrawListener(
                    object : ViewTreeObserver.OnPreDrawListener {
                        override fun onPreDraw(): Boolean {
                            val obs = viewTreeObserver
                            if (obs.isAlive) {
                                // Removed on its first call, so the deferred request runs only
                                // once.
                                obs.removeOnPreDrawListener(this)
                            }
                            // force skips both the same-state check and the zero-height wait, so
                            // if the height is still 0 the target becomes just the bottom margin.
                            animateVisible(visible, animate, true)
                            return true
                        }
                    }
                )
                return
            }
        }

        // Compute the translation distance
        val targetY = if (visible) 0f else (height + getMarginBottom()).toFloat()

        // Animate to the translation distance
        if (animate) {
            animate()
                .setInterpolator(interpolator)
                .setDuration(ANIMATION_DURATION)
                .translationY(targetY)
        } else {
            translationY = targetY
        }
    }
}
