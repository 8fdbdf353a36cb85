package com.quabero.androidclient.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import com.quabero.androidclient.adapters.swipelayout.adapters.SwipeLayout

/**
 * Overriding the Touch interceptor for the SwipeLayout to add a callback
 * If that callback is added, it will be triggered anytime a user touches the view at this level.
 *
 */
class VOSwipeLayout : SwipeLayout {
    constructor(context: Context) : super(context) {
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
    }

    var callback: SwipeCallback? = null

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // The callback runs on every intercept pass and never changes the result from super.
        val ic = super.onInterceptTouchEvent(ev)
        if (callback != null)
            callback?.onTouchIntercepted()
        return ic
    }

    interface SwipeCallback {
        /**
         * The default throws, so any callback assigned must override this method.
         */
        fun onTouchIntercepted(): Unit {
            throw NullPointerException()
        }
    }
}
