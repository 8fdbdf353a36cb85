/*
 * Shows a focusable popup whose layout holds a container that callers fill with action views.
 * Tapping its transparent background runs the onDismiss callback. The popup swallows
 * IllegalStateException when dismissing.
 */
package app.activity

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow
import com.quabero.androidclient.R

class TopPopupWindow: PopupWindow() {

    /**
     * Invoked only from the background tap. It does not close the popup itself, so the callback
     * must call dismiss if needed.
     */
    var onDismiss: (() -> Unit)? = null

    fun addActionView(action : View) {
        // Does nothing until create has set the content view, or if the layout lacks
        // view_container.
        contentView
                ?.findViewById<LinearLayout?>(R.id.view_container)
                ?.addView(action)
    }

    override fun dismiss() {
        try {
            super.dismiss()
        } catch (e: java.lang.IllegalStateException) { }
    }

    companion object Factory {
        fun create(context: Context,
                           width: Int = ViewGroup.LayoutParams.MATCH_PARENT,
                           height: Int = ViewGroup.LayoutParams.WRAP_CONTENT): TopPopupWindow {
            return TopPopupWindow().apply {
                contentView = LayoutInflater.from(context).inflate(R.layout.top_pop_up_window, null)
                this.width = width
                this.height = height
                // Focusable, so the popup takes touch and key input while it is shown.
                isFocusable = true
                contentView.findViewById<View>(R.id.transparent_bg).setOnClickListener {
                    onDismiss?.invoke()
                }
            }
        }
    }
}
