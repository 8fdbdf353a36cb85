/*
 * Binds a list of NextOnCallEntry objects, one row each, into the user-detail layout, setting
 * team, policy and relative on-call time.
 */
package adapters

import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView
import app.common.IncidentUiHelper
import com.quabero.androidclient.R
import com.quabero.androidclient.networking.vomessage.VONextOnCallRequest

class NextOnCallEntryAdapter(private val nextOnCallEntries: ArrayList<VONextOnCallRequest.NextOnCallEntry>?)
    : RecyclerView.Adapter<NextOnCallViewHolder>() {

    /**
     * A null list shows as empty instead of failing.
     */
    override fun getItemCount() = nextOnCallEntries?.size ?: 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NextOnCallViewHolder {
        val v = parent.inflate2(R.layout.item_user_detail_next_on_call, false) as RelativeLayout
        return NextOnCallViewHolder(v)
    }

    override fun onBindViewHolder(holder: NextOnCallViewHolder, pos: Int) {
        // getOrNull skips a position past the end.
        nextOnCallEntries?.getOrNull(pos)?.let {
            holder.teamView.text = "${it.teamName} : "
            holder.policyView.text = it.policyName.toString()
            // An entry without a date is formatted from 0L.
            holder.extraInfoView.text = "On-Call ${IncidentUiHelper.formatRelativeTime(it.onCallDateTime?.millis ?: 0L)}"
        }
    }
}
