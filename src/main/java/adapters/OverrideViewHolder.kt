/*
 * Holds the views of one override list row. Unlike OnCallViewHolder2, the root is a
 * RelativeLayout, and the swipe layout is a child found by id. Each field is resolved once at
 * construction. A layout missing any of these ids makes construction fail.
 */
package adapters

import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.quabero.androidclient.R
import com.quabero.androidclient.widgets.VOSwipeLayout

/**
 * Shared ViewHolder for Override Items
 */
class OverrideViewHolder(view: RelativeLayout) : RecyclerView.ViewHolder(view) {
    val swipeLayout: VOSwipeLayout = view.findViewById(R.id.override_sl)
    val bottomWrapperRight: LinearLayout = view.findViewById(R.id.bottom_wrapper_right)
    val overrideDescTv: TextView = view.findViewById(R.id.override_desc_tv)
    val overrideDateTitleTv: TextView = view.findViewById(R.id.override_date_title_tv)
    val teamNameTv: TextView = view.findViewById(R.id.team_name_tv)
    val oncallIv: ImageView = view.findViewById(R.id.oncall_iv)

    /**
     * Four swipe actions for the override, all placed inside the right-hand bottom wrapper.
     */
    val takeOverrideSwipeBtn: LinearLayout = view.findViewById(R.id.take_override_swipe_btn)
    val resetSwipeBtn: LinearLayout = view.findViewById(R.id.reset_swipe_btn)
    val deleteSwipeBtn: LinearLayout = view.findViewById(R.id.delete_swipe_btn)
    val assignSwipeBtn: LinearLayout = view.findViewById(R.id.assign_swipe_btn)
}
