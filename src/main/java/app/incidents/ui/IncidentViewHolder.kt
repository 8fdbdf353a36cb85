/*
 * Caches the child views of a full incident row so binding and click-handling code reach each
 * widget without repeated lookups. The row's swipeable content is a VOSwipeLayout, and the row
 * also has left and right wrapper views and separate action buttons. All references are resolved
 * once in property initializers when the holder is built from an inflated row view. Non-null
 * properties make construction throw if an id is missing; only snoozeSwipeLabel may be null.
 * toString reads the current text of four labels, so its output reflects whatever was last bound.
 */
package app.incidents.ui

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.quabero.androidclient.R
import com.quabero.androidclient.widgets.VOSwipeLayout

class IncidentViewHolder constructor(view: View) : BaseViewHolder(view) {

    val textContainer: LinearLayout = view.findViewById(R.id.text_container_ll)
    val descNameText: TextView = view.findViewById(R.id.incident_desc_name_tv)
    /**
     * The view under this id must be a VOSwipeLayout or a subclass, otherwise the cast fails with
     * ClassCastException while the holder is constructed.
     */
    val swipeLayout: VOSwipeLayout = view.findViewById(R.id.incident_view_swipe)
    val fuzzyTimeText: TextView = view.findViewById(R.id.fuzzy_time_tv)
    val alertsCountText: TextView = view.findViewById(R.id.alerts_count_tv)
    val annotationCountText: TextView = view.findViewById(R.id.annotation_count_tv)
    val incidentTitleText: TextView = view.findViewById(R.id.incident_title_tv)
    val imageContainer: FrameLayout = view.findViewById(R.id.image_container)
    val integrationLogo: ImageView = view.findViewById(R.id.integration_logo_iv)
    val threatLevelStripe: View = view.findViewById(R.id.threat_level_stripe)
    val userChips: LinearLayout = view.findViewById(R.id.user_chips_fl)
    val multiResponderChips: LinearLayout = view.findViewById(R.id.multi_responder_chips_fl)
    val policyChips: LinearLayout = view.findViewById(R.id.policy_chips_fl)
    val integrationAckedIcon: ImageView = view.findViewById(R.id.integration_acked_iv)
    val integrationResolvedIcon: ImageView = view.findViewById(R.id.integration_resolved_iv)
    val integrationSnoozedIcon: ImageView = view.findViewById(R.id.integration_snoozed_iv)
    val annotationContainer: LinearLayout = view.findViewById(R.id.incident_annotation_container)
    val policiesContainer: LinearLayout = view.findViewById(R.id.policies_ll)
    val usersContainer: LinearLayout = view.findViewById(R.id.users_ll)
    val multiResponderContainer: LinearLayout = view.findViewById(R.id.multi_responder_ll)
    // Not present in every layout variant
    val snoozeSwipeLabel: TextView? = view.findViewById(R.id.snooze_swipe_lbl)
    val snoozeContainer: LinearLayout = view.findViewById(R.id.incident_snooze_container)
    val snoozeTimeText: TextView = view.findViewById(R.id.snooze_time_tv)
    val multiResponderInfoLabel: TextView = view.findViewById(R.id.multi_responder_info_lbl)
    val pagingMutedLayout: RelativeLayout = view.findViewById(R.id.paging_muted_rv)
    val alertsCountIcon: ImageView = view.findViewById(R.id.alerts_count_iv)
    val annotationsCountIcon: ImageView = view.findViewById(R.id.annotations_count_iv)

    val annotationBar: LinearLayout = view.findViewById(R.id.annotation_bar)
    /**
     * Acknowledge and resolve each have two distinct views, with the Right-suffixed ones under
     * their own ids; changing the state or listener of one view of a pair leaves the other as it
     * was.
     */
    val ackRightButton: LinearLayout = view.findViewById(R.id.ack_right_btn)

    val ackButton: LinearLayout = view.findViewById(R.id.ack_btn)
    /**
     * The two bottom wrappers are typed only as View, so any widget class may back those ids
     * without a cast failure.
     */
    val bottomWrapperRight: View = view.findViewById(R.id.bottom_wrapper_right)
    val bottomWrapperLeft: View = view.findViewById(R.id.bottom_wrapper_left)
    val contentWrapper: LinearLayout = view.findViewById(R.id.content_wrapper)
    val snoozeButton: LinearLayout = view.findViewById(R.id.snooze_btn)
    val rerouteButton: LinearLayout = view.findViewById(R.id.reroute_btn)
    val resolveRightButton: LinearLayout = view.findViewById(R.id.resolve_right_btn)
    val resolveButton: LinearLayout = view.findViewById(R.id.resolve_btn)

    /**
     * Concatenates the title, alert count, fuzzy time and description text. For example, title "DB
     * down", count "3", time "5m" and description "api" give INCIDENT DB down / 3 TIME: 5m ,DESC:
     * api.
     */
    override fun toString(): String {
        return "INCIDENT ${incidentTitleText.text} / ${alertsCountText.text}" +
            " TIME: ${fuzzyTimeText.text} ,DESC: ${descNameText.text}"
    }
}
