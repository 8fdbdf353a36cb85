/*
 * Caches the team, policy and extra-info text views of a next-on-call row so
 * NextOnCallEntryAdapter can fill them on each bind.
 */
package adapters

import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.quabero.androidclient.R

class NextOnCallViewHolder(view: RelativeLayout) : RecyclerView.ViewHolder(view) {

    val teamView = view.findViewById<TextView>(R.id.team_tv)
    val policyView = view.findViewById<TextView>(R.id.policy_tv)
    val extraInfoView = view.findViewById<TextView>(R.id.extra_info_tv)
}
