/*
 * Caches the child views of one compact incident row so binding code can fill them without
 * searching the view tree again. Every lookup runs once, in the property initializers, when the
 * holder is built from an inflated row view. Kotlin checks the platform-typed result of
 * findViewById against each non-null property type. So construction throws NullPointerException if
 * one of those ids is absent from the row. snoozeSwipeLabel is the one nullable lookup; it stays
 * null where the layout lacks it, and callers must check it before use.
 */
package app.incidents.ui

import android.view.View
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.quabero.androidclient.R

/**
 * The constructor only forwards the view to BaseViewHolder; all other setup is the property
 * initializers below, which run after that call.
 */
class CompactIncidentViewHolder constructor(view: View) : BaseViewHolder(view) {

    /**
     * Each declared type must match the widget class used for that id in the layout, otherwise the
     * implicit cast in findViewById fails with ClassCastException during construction.
     */
    val textContainer: LinearLayout = view.findViewById(R.id.text_container_ll)
    val messageText: TextView = view.findViewById(R.id.message_text)
    val contentView: RelativeLayout = view.findViewById(R.id.view)
    val frameSides: RelativeLayout = view.findViewById(R.id.frame_sides)
    val fuzzyTimeText: TextView = view.findViewById(R.id.fuzzy_time_tv)
    val alertsCountText: TextView = view.findViewById(R.id.alerts_count_tv)
    val annotationsCountText: TextView = view.findViewById(R.id.annotation_count_tv)
    val incidentTitleText: TextView = view.findViewById(R.id.incident_title_tv)
    val integrationLogoFrame: FrameLayout = view.findViewById(R.id.integration_logo_frame)
    val integrationLogo: ImageView = view.findViewById(R.id.integration_logo_iv)
    val threatLevelStripe: View = view.findViewById(R.id.threat_level_stripe)
    val userChips: LinearLayout = view.findViewById(R.id.user_chips_fl)
    val multiResponderChips: LinearLayout = view.findViewById(R.id.multi_responder_chips_fl)
    val policyChips: LinearLayout = view.findViewById(R.id.policy_chips_fl)
    val integrationAckedIcon: ImageView = view.findViewById(R.id.integration_acked_iv)
    val integrationResolvedIcon: ImageView = view.findViewById(R.id.integration_resolved_iv)
    val integrationSnoozedIcon: ImageView = view.findViewById(R.id.integration_snoozed_iv)
    val annotationContainer: LinearLayout = view.findViewById(R.id.incident_annotation_container)

    /**
     * The three scroll views are separate lookups from the chip rows above, so a layout must
     * supply both the chip container id and the scroll view id for each group.
     */
    val policyScrollView: HorizontalScrollView = view.findViewById(R.id.policy_scrollview)
    val userScrollView: HorizontalScrollView = view.findViewById(R.id.user_scrollview)
    val multiResponderScrollView: HorizontalScrollView = view.findViewById(R.id.multi_responder_scrollview)

    // Not present in every layout variant
    val snoozeSwipeLabel: TextView? = view.findViewById(R.id.snooze_swipe_lbl)
    val snoozeContainer: LinearLayout = view.findViewById(R.id.incident_snooze_container)
    val snoozeTimeText: TextView = view.findViewById(R.id.snooze_time_tv)
    val multiResponderInfoLabel: TextView = view.findViewById(R.id.multi_responder_info_lbl)
    val pagingMutedLayout: RelativeLayout = view.findViewById(R.id.paging_muted_rv)
    val alertsCountIcon: ImageView = view.findViewById(R.id.alerts_count_iv)
    val annotationsCountIcon: ImageView = view.findViewById(R.id.annotations_count_iv)

    val annotationBar: LinearLayout = view.findViewById(R.id.annotation_bar)
    val headerContainer: LinearLayout = view.findViewById(R.id.header_container_ll)
    /**
     * The header, skip-header and date header groups are found inside the same row view as the
     * incident fields, so every layout used with this holder must contain them.
     */
    val skipHeaderContainer: LinearLayout = view.findViewById(R.id.skip_header_container_ll)
    val skippedCountText: TextView = view.findViewById(R.id.skipped_count_text)
    val dateHeaderContainer: LinearLayout = view.findViewById(R.id.date_header_container_ll)
    val dateHeaderText: TextView = view.findViewById(R.id.date_header_tv)
}
