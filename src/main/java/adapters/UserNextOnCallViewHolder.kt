/*
 * Caches the views of one row in NextOnCallAdapter's list; the adapter fills the text views on
 * each bind and shows the username and schedule button only on a user's first row.
 */
package adapters

import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.quabero.androidclient.R

class UserNextOnCallViewHolder(view: RelativeLayout) : RecyclerView.ViewHolder(view) {

    val usernameView = view.findViewById<TextView>(R.id.username_tv)
    val teamView = view.findViewById<TextView>(R.id.team_tv)
    val policyView = view.findViewById<TextView>(R.id.policy_tv)
    val extraInfoView = view.findViewById<TextView>(R.id.extra_info_tv)
    val scheduleButton = view.findViewById<Button>(R.id.view_schedule_button)
}
