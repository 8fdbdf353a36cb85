package binding

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.quabero.androidclient.R

/**
 * View binding for the toast layout: its root view and the message text view.
 */
class ToastBinding private constructor(val root: View, val messageView: TextView) {

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ToastBinding {
            val root = inflater.inflate(R.layout.toast, null, false)
            return ToastBinding(root, root.findViewById(R.id.message_view))
        }
    }
}
