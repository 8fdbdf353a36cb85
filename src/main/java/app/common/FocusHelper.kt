/*
 * Focuses a view and opens the soft keyboard for it; if the window lacks focus, it first waits for
 * the window to gain it.
 */
package app.common

import android.content.Context
import android.view.View
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager

fun View.requestFocusAndShowKeyboard() {
    requestFocus()
    if(hasWindowFocus()) {
        showTheKeyboardNow()
    } else {
        // The listener removes itself after the first gain of focus, so the keyboard is requested
        // once.
        viewTreeObserver.addOnWindowFocusChangeListener(object : ViewTreeObserver.OnWindowFocusChangeListener {
            override fun onWindowFocusChanged(hasFocus: Boolean) {
                if(hasFocus) {
                    showTheKeyboardNow()
                    viewTreeObserver.removeOnWindowFocusChangeListener(this)
                }
            }
        })
    }
}

private fun View.showTheKeyboardNow() {
    // The request is skipped if focus has moved away; post queues it on the view's message queue.
    if(isFocused) {
        post {
            showSoftInput2(this)
        }
    }
}

private fun showSoftInput2(view: View) {
    val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
}
