/*
 * Shows maintenance or mute entries in a RecyclerView. The adapter-wide isAdmin flag decides
 * whether rows keep their swipe-out delete area. Each holder keeps a reference to its adapter, so
 * row taps and delete taps reach a weakly held SilenceListener, and delete also records
 * selectedItem. If the listener has been collected, taps do nothing beyond closing the swipe.
 */
package adapters

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import base.BaseListAdapter
import com.quabero.androidclient.R
import com.quabero.androidclient.widgets.VOSwipeLayout
import java.lang.ref.WeakReference
import app.roster.MaintenanceModeInfo

/**
 * Adapter for rendering the silence / maintenance / mute list.
 */
class SilenceAdapter(
    val items: ArrayList<MaintenanceModeInfo>,
    val isAdmin: Boolean,
    private val mListener: WeakReference<SilenceListener>
) : BaseListAdapter<SilenceAdapter.SilenceViewHolder>() {

    private companion object

    /**
     * Set to the entry whose delete button was tapped last; it stays null until the first delete.
     */
    var selectedItem: MaintenanceModeInfo? = null

    /**
     * Listener interface for interactions with silence items.
     */
    interface SilenceListener {
        fun onItemClick(item: MaintenanceModeInfo)
        fun onDeleteClick(item: MaintenanceModeInfo)
    }

    /**
     * View holder for a single silence item.
     */
    class SilenceViewHolder(
        v: View,
        private val mAdapter: SilenceAdapter
    ) : RecyclerView.ViewHolder(v) {

        private var item: MaintenanceModeInfo? = null

        /**
         * Records the selection before notifying the listener, so the listener can read
         * selectedItem during onDeleteClick. It then closes the swipe.
         */
        private fun onDeleteButtonClicked(item: MaintenanceModeInfo, view: View?) {
            mAdapter.selectedItem = item
            val deleteCb: SilenceListener? = mAdapter.mListener.get()
            deleteCb?.onDeleteClick(item)
            val swipe = itemView.findViewById<VOSwipeLayout>(R.id.gmm_details_view_swipe)
            swipe.close(true)
        }

        fun bind(item: MaintenanceModeInfo) {
            this.item = item
            itemView.findViewById<TextView>(R.id.startedTimeDesc).text =
                item.startedAtDescription
            itemView.findViewById<TextView>(R.id.suspendedByDesc).text =
                item.enabledByDescription
            val purpose = itemView.findViewById<TextView>(R.id.purpose_tv)
            // Global entries get a suffix that marks them as muting all incidents.
            purpose.text = if (item.isGlobal) "${item.purpose} (Muting ALL Incidents)" else item.purpose
            val deleteButton = itemView.findViewById<LinearLayout>(R.id.delete_btn)
            // The row layout may lack a delete button, so the null check keeps binding from
            // failing.
            if (deleteButton != null) {
                deleteButton.setOnClickListener { view -> onDeleteButtonClicked(item, view) }
            }
            val row = itemView.findViewById<LinearLayout>(R.id.gmm_rv_row_ll)
            row.setOnClickListener { view -> onRowClicked(item, view) }
            // For non-admins the right-hand wrapper is removed from the swipe layout, so no delete
            // action can be revealed. isAdmin is fixed per adapter, so every recycled holder is
            // treated the same.
            if (!mAdapter.isAdmin) {
                val swipe = itemView.findViewById<VOSwipeLayout>(R.id.gmm_details_view_swipe)
                swipe.removeView(itemView.findViewById(R.id.bottom_wrapper_right))
            }
        }

        private fun onRowClicked(item: MaintenanceModeInfo, view: View?) {
            val clickCb: SilenceListener? = mAdapter.mListener.get()
            clickCb?.onItemClick(item)
        }

    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): SilenceViewHolder {
        val view = parent.inflate2(
            R.layout.gmm_list_rv_item_row,
            false
        )
        // The holder gets this adapter to reach mListener, isAdmin and selectedItem.
        return SilenceViewHolder(view, this)
    }

    override fun onBindViewHolder(holder: SilenceViewHolder, position: Int) {
        val item = items[position]
        holder.bind(item)
    }

    /**
     * A single view type lets every holder be reused for any row.
     */
    override fun getItemViewType(position: Int): Int {
        return R.id.gmm_details_view_swipe
    }

    override fun getItemCount(): Int {
        return items.size
    }
}
