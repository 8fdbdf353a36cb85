/*
 * Caches the views of an image message row. These are an image placeholder block with a title and
 * details, the content image, message and username text, an integration logo, and the same header
 * containers as the detailed message row. Every view is found by id once at construction, and a
 * missing id or a mismatched class makes the constructor throw.
 */
package app.incidents.ui

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.quabero.androidclient.R

class ImageMessageViewHolder(view: View) : BaseViewHolder(view) {
    @JvmField
    val imagePlaceholder: ImageView = view.findViewById(R.id.image_placeholder_iv)
    @JvmField
    val imageTitle: TextView = view.findViewById(R.id.image_title_tv)
    @JvmField
    val imageDetails: TextView = view.findViewById(R.id.image_details_tv)
    @JvmField
    val imagePlaceholderLayout: LinearLayout = view.findViewById(R.id.image_placeholder_ll)
    @JvmField
    val contentImage: ImageView = view.findViewById(R.id.content_iv)
    @JvmField
    val textContainer: RelativeLayout = view.findViewById(R.id.text_container_rl)
    @JvmField
    val messageText: TextView = view.findViewById(R.id.message_text)
    @JvmField
    val usernameText: TextView = view.findViewById(R.id.username_text)

    val titleText: TextView = view.findViewById(R.id.title_text)
    @JvmField
    val contentView: RelativeLayout = view.findViewById(R.id.view)
    @JvmField
    val frameSides: RelativeLayout = view.findViewById(R.id.frame_sides)
    @JvmField
    val fuzzyTime: TextView = view.findViewById(R.id.fuzzy_time_tv)
    @JvmField
    val integrationLogo: ImageView = view.findViewById(R.id.integration_logo_iv)
    @JvmField
    val headerContainer: LinearLayout = view.findViewById(R.id.header_container_ll)
    /**
     * These are the skipped-count header and date header containers, with the same ids as in the
     * detailed message row.
     */
    @JvmField
    val skipHeaderContainer: LinearLayout = view.findViewById(R.id.skip_header_container_ll)
    @JvmField
    val skippedCount: TextView = view.findViewById(R.id.skipped_count_text)
    @JvmField
    val dateHeaderContainer: LinearLayout = view.findViewById(R.id.date_header_container_ll)
    @JvmField
    val dateHeader: TextView = view.findViewById(R.id.date_header_tv)
}
