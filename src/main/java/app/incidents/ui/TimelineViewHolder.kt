/*
 * Caches the views of one timeline row: title and message text, content and side frames, and the
 * header, skipped-count and date header groups, all looked up once at construction. Non-null
 * properties throw NullPointerException if their id is absent from the row.
 */
package app.incidents.ui

import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.quabero.androidclient.R

class TimelineViewHolder constructor(view: View) : BaseViewHolder(view) {

    /**
     * Here textContainer is a RelativeLayout under text_container_rl, unlike the LinearLayout
     * lookup in the incident holders.
     */
    val textContainer: RelativeLayout = view.findViewById(R.id.text_container_rl)
    val titleText: TextView = view.findViewById(R.id.title_text)
    val messageText: TextView = view.findViewById(R.id.message_text)
    val contentView: RelativeLayout = view.findViewById(R.id.view)
    val frameSides: RelativeLayout = view.findViewById(R.id.frame_sides)

    // Not present in every layout variant
    val fuzzyTimeText: TextView? = view.findViewById(R.id.fuzzy_time_tv)

    val headerContainer: LinearLayout = view.findViewById(R.id.header_container_ll)
    val skipHeaderContainer: LinearLayout = view.findViewById(R.id.skip_header_container_ll)
    val skippedCountText: TextView = view.findViewById(R.id.skipped_count_text)
    val dateHeaderContainer: LinearLayout = view.findViewById(R.id.date_header_container_ll)
    val dateHeaderText: TextView = view.findViewById(R.id.date_header_tv)
}
