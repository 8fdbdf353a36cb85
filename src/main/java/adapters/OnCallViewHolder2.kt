/*
 * Holds the views of one on-call or off-call list row, whose root is itself a VOSwipeLayout. Every
 * field is looked up once by id when the holder is built. Binding code can then set text, show
 * overlays and wire swipe buttons without repeated lookups. Because the fields are non-null,
 * building the holder fails if the inflated layout lacks any of these ids.
 */
package adapters

import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.quabero.androidclient.R
import com.quabero.androidclient.widgets.VOSwipeLayout

/**
 * Shared ViewHolder for On-Call/Off-Call list items
 */
class OnCallViewHolder2(view: VOSwipeLayout) : RecyclerView.ViewHolder(view) {
    val swipeLayout: VOSwipeLayout = view
    val bottomWrapperRight: LinearLayout = view.findViewById(R.id.bottom_wrapper_right)
    val teamTv: TextView = view.findViewById(R.id.team_tv)
    val policyTv: TextView = view.findViewById(R.id.policy_tv)
    val extraInfoTv: TextView = view.findViewById(R.id.extra_info_tv)
    val headerView: TextView = view.findViewById(R.id.header_tv)

    /**
     * Overlay and progress bar sit over the row, to be shown while an action on it is running.
     */
    val overlay: View = view.findViewById(R.id.overlay)
    val progressOverlay: ProgressBar = view.findViewById(R.id.progress_overlay)

    val oncallOrganizationIc: ImageButton = view.findViewById(R.id.oncall_organization_ic)
    val offcallOrganizationIc: ImageButton = view.findViewById(R.id.offcall_organization_ic)

    /**
     * Swipe action buttons revealed in the right-hand bottom wrapper.
     */
    val takeOnCallSwipeBtn: LinearLayout = view.findViewById(R.id.take_on_call_swipe_btn)
    val takeBackSwipeBtn: LinearLayout = view.findViewById(R.id.take_back_swipe_btn)
    val clearTakeSwipeBtn: LinearLayout = view.findViewById(R.id.clear_take_swipe_btn)

}
