/*
 * Caches every view of a detailed message row, looked up by id once when the holder is created, so
 * binding never searches the view tree again. The message body comes as label and value pairs for
 * status, message, updated-by, updated-at and created-at. The same row also holds three header
 * areas: a general header container, a skipped-count header and a date header. A missing id or a
 * view of the wrong class makes construction fail.
 */
package app.incidents.ui

import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.quabero.androidclient.R

class DetailedMessageViewHolder(view: View) : BaseViewHolder(view) {
    /**
     * Wraps the name and label/value text views that follow. Its id matches the one in the image
     * message row, so code can target either row the same way.
     */
    @JvmField
    val textContainer: RelativeLayout = view.findViewById(R.id.text_container_rl)
    @JvmField
    val nameText: TextView = view.findViewById(R.id.name_text)
    @JvmField
    val statusLabel: TextView = view.findViewById(R.id.status_lbl)
    @JvmField
    val statusText: TextView = view.findViewById(R.id.status_text)
    @JvmField
    val messageLabel: TextView = view.findViewById(R.id.message_lbl)
    @JvmField
    val messageText: TextView = view.findViewById(R.id.message_text)
    @JvmField
    val updatedByLabel: TextView = view.findViewById(R.id.updated_by_lbl)
    @JvmField
    val updatedByText: TextView = view.findViewById(R.id.updated_by_text)
    @JvmField
    val updatedAtLabel: TextView = view.findViewById(R.id.updated_at_lbl)
    @JvmField
    val updatedAtText: TextView = view.findViewById(R.id.updated_at_text)
    @JvmField
    val createdAtLayout: LinearLayout = view.findViewById(R.id.created_at_ll)
    @JvmField
    val createdAtLabel: TextView = view.findViewById(R.id.created_at_lbl)
    @JvmField
    val createdAtText: TextView = view.findViewById(R.id.created_at_text)
    /**
     * Bound to the plain R.id.view id. The layout must give this RelativeLayout that exact id, or
     * the lookup fails.
     */
    @JvmField
    val contentView: RelativeLayout = view.findViewById(R.id.view)
    @JvmField
    val frameSides: RelativeLayout = view.findViewById(R.id.frame_sides)
    @JvmField
    val fuzzyTime: TextView = view.findViewById(R.id.fuzzy_time_tv)
    @JvmField
    val headerContainer: LinearLayout = view.findViewById(R.id.header_container_ll)
    /**
     * The container and its count text are separate fields, so each can be changed on its own.
     * Both lookups are null-checked, so both ids must exist in the layout.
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
