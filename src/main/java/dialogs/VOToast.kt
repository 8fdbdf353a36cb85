/*
 * makeText passes context, text and duration to ToastHelper and keeps the returned Toast
 * privately; show displays that same Toast.
 */
package dialogs

import android.content.Context
import android.widget.Toast
import app.dialogs.ToastHelper

/**
 * The app's styled toast, built by ToastHelper.
 */
class VOToast private constructor(private val toast: Toast) {

    fun show() {
        toast.show()
    }

    companion object {
        fun makeText(context: Context, text: CharSequence, duration: Int): VOToast {
            return VOToast(ToastHelper.makeToast(context, text, duration))
        }
    }
}
