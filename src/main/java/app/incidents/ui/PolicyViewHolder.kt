/*
 * Caches the three text views of one policy row. policyDate is a var, so it alone can be
 * reassigned after construction.
 */
package app.incidents.ui

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.quabero.androidclient.R

class PolicyViewHolder(view: View): RecyclerView.ViewHolder(view) {
    val policyName: TextView = view.findViewById(R.id.policy_name)
    var policyDate: TextView = view.findViewById(R.id.policy_date)
    val policyStep: TextView = view.findViewById(R.id.policy_step)
}
