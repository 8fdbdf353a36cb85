/*
 * Infers whether the soft keyboard is shown from how much of the root view lies below the window's
 * visible frame, and hides the keyboard by window token. Each global layout pass of the root
 * triggers a check that reports to the listener.
 */
package app.common

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.os.IBinder
import android.view.View
import android.view.inputmethod.InputMethodManager

object KeyboardVisibility {
    interface KeyboardVisibilityListener {
        fun onKeyboardVisibilityChanged(isVisible: Boolean)
    }

    /**
     * A 2000 px root with the visible frame ending at 1200 hides 800 px, above the 300 px cutoff,
     * so the keyboard counts as shown; a frame ending at 1900 hides 100 px and counts as hidden.
     */
    private fun checkKeyboardVisible(rootLayout: View, onKeyboardVisibiltyListener: KeyboardVisibilityListener) {
        val rootRect = Rect().apply {
            rootLayout.getWindowVisibleDisplayFrame(this)
        }
        val rootLayoutHeight = rootLayout.rootView.height

        val hiddenAreaHeight = rootLayoutHeight - rootRect.bottom
        val softKeyboardIsShown = hiddenAreaHeight > rootLayoutHeight * 0.15
        onKeyboardVisibiltyListener.onKeyboardVisibilityChanged(softKeyboardIsShown)
    }

    fun listenKeyboardVisibility(rootLayout: View, onKeyboardVisibiltyListener: KeyboardVisibilityListener) {
        // The listener reports on every layout pass, even when the state is unchanged.
        rootLayout.viewTreeObserver.addOnGlobalLayoutListener {
            checkKeyboardVisible(rootLayout, onKeyboardVisibiltyListener)
        }
    }

    fun hideKeyboard(activity: Activity) {
        val view: View? = activity.currentFocus
        val inputManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        if (view != null) {
            inputManager.hideSoftInputFromWindow(view.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        } else {
            // With no focused view, the token of a new, unattached View is used.
            inputManager.hideSoftInputFromWindow(View(activity).windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }

    fun hideKeyboardFromWindow(activity: Activity, token: IBinder) {
        val inputManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        inputManager.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS)
    }
}// Utility  to listen a global layout state changed event to know there is change in
// visible root area via `getWindowVisibleDisplayFrame` method
// 15% as default to shown-hidden detection value
