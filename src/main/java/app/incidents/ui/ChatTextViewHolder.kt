/*
 * Caches the views of a text chat row. Its layout must also carry the media ids that
 * MediaViewHolder looks up before these initializers run, and the header ids it shares with
 * AlertViewHolder and IntegrationViewHolder.
 */
package app.incidents.ui

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.quabero.androidclient.R

class ChatTextViewHolder(view: View): MediaViewHolder(view) {
    val textContainer: RelativeLayout = view.findViewById<RelativeLayout>(R.id.text_container_rl)
    val messageText: TextView = view.findViewById<TextView>(R.id.message_text)
    val usernameText: TextView = view.findViewById<TextView>(R.id.username_text)
    /**
     * The bubble is found under the generic id view, so renaming that id in the layout means
     * changing this lookup too.
     */
    val bubbleView: RelativeLayout = view.findViewById<RelativeLayout>(R.id.view)
    val frameSides: RelativeLayout = view.findViewById<RelativeLayout>(R.id.frame_sides)
    val fuzzyTime: TextView = view.findViewById<TextView>(R.id.fuzzy_time_tv)
    val integrationLogo: ImageView = view.findViewById<ImageView>(R.id.integration_logo_iv)

    val headerContainer: LinearLayout = view.findViewById<LinearLayout>(R.id.header_container_ll)
    val skipHeaderContainer: LinearLayout = view.findViewById<LinearLayout>(R.id.skip_header_container_ll)
    val skippedCountText: TextView = view.findViewById<TextView>(R.id.skipped_count_text)
    val dateHeaderContainer: LinearLayout = view.findViewById<LinearLayout>(R.id.date_header_container_ll)
    val dateHeaderText: TextView = view.findViewById<TextView>(R.id.date_header_tv)
}
