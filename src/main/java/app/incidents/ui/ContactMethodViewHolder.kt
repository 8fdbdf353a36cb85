/*
 * Caches the views of one contact method row built around a VOSwipeLayout. Unlike the alert, chat
 * and integration holders, it extends RecyclerView.ViewHolder directly rather than BaseViewHolder.
 */
package app.incidents.ui

import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.quabero.androidclient.R
import com.quabero.androidclient.widgets.VOSwipeLayout

class ContactMethodViewHolder(view: View): RecyclerView.ViewHolder(view) {
    val swipeLayout: VOSwipeLayout = view.findViewById<VOSwipeLayout>(R.id.contact_method_view_swipe)
    val wrapperRight: LinearLayout = view.findViewById<LinearLayout>(R.id.bottom_wrapper_right)
    val textContainer: LinearLayout = view.findViewById<LinearLayout>(R.id.text_container_ll)
    /**
     * deleteButton is a LinearLayout with its own label rather than a Button, so a click listener
     * for deletion goes on this container.
     */
    val deleteButton: LinearLayout = view.findViewById<LinearLayout>(R.id.delete_btn)
    val deleteLabel: TextView = view.findViewById<TextView>(R.id.delete_swipe_lbl)
    val methodName: TextView = view.findViewById<TextView>(R.id.method_name_tv)
    val valueText: TextView = view.findViewById<TextView>(R.id.method_label_tv)
    val verifyText: TextView = view.findViewById<TextView>(R.id.verify_tv)
    val callButton: ImageButton = view.findViewById<ImageButton>(R.id.call_btn)
    val emailButton: ImageButton = view.findViewById<ImageButton>(R.id.email_btn)
}
