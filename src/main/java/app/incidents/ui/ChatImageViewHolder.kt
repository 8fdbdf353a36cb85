/*
 * Caches the views of an image chat row on top of the placeholder and image views that
 * MediaViewHolder looks up, whose initializers run before these.
 */
package app.incidents.ui

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.quabero.androidclient.R

class ChatImageViewHolder(view: View): MediaViewHolder(view) {
    val contentText: TextView = view.findViewById<TextView>(R.id.content_tv)
    /**
     * fuzzyTime reads the right-hand time view and timeLeftText the left-hand one. Further down,
     * imageView is bound to the avatar id, while the posted image is the inherited contentImage.
     */
    val fuzzyTime: TextView = view.findViewById<TextView>(R.id.time_right_tv)
    val timeLeftText: TextView = view.findViewById<TextView>(R.id.time_left_tv)
    val balloonSizer: LinearLayout = view.findViewById<LinearLayout>(R.id.balloon_sizer_ll)
    val noTimeSpacer: LinearLayout = view.findViewById<LinearLayout>(R.id.notime_spacer_ll)
    val chatBox: LinearLayout = view.findViewById<LinearLayout>(R.id.chatbox_ll)
    val balloonNubbie: ImageView = view.findViewById<ImageView>(R.id.balloon_nubbie_iv)
    val contentLayout: LinearLayout = view.findViewById<LinearLayout>(R.id.content_ll)
    val imageView: ImageView = view.findViewById<ImageView>(R.id.avatar_iv)
    val nameText: TextView = view.findViewById<TextView>(R.id.name_text)
    val headerText: TextView = view.findViewById<TextView>(R.id.header_text)
}
