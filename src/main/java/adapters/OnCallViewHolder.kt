/*
 * Holds the six views of one on-call row, looked up once by id at construction. The root passed in
 * must be a RelativeLayout, matching how the list adapter casts its inflated view.
 */
package adapters

import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.quabero.androidclient.R

class OnCallViewHolder(view: RelativeLayout) : RecyclerView.ViewHolder(view) {

    val usernameView: TextView = view.findViewById(R.id.username_tv)
    val teamView: TextView = view.findViewById(R.id.team_tv)
    val policyView: TextView = view.findViewById(R.id.policy_tv)
    val coveringView: TextView = view.findViewById(R.id.covering_tv)
    val untilView: TextView = view.findViewById(R.id.until_tv)
    val takeButton: Button = view.findViewById(R.id.take_button)

}
