/*
 * Holds one team row's views and fills them from a cursor row. bind writes the team name and then
 * shows one of two layouts. When a set of on-call usernames is given, it shows up to two display
 * names and a count of the rest. Otherwise it shows the on_one_on_call view instead.
 */
package app.incidents.ui

import android.database.Cursor
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.common.IncidentUiHelper
import com.quabero.androidclient.R

/**
 * Holds a view that represents a Team
 */
class TeamViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    val teamName : TextView = view.findViewById(R.id.team_name_tv)
    val onCallMembers : TextView = view.findViewById(R.id.on_call_members_tv)
    val itemRow : LinearLayout = view.findViewById(R.id.item_row_ll)
    val onCallMembersLayout :LinearLayout =  view.findViewById(R.id.on_call_members_ll)
    val onOneOnCall :TextView = view.findViewById(R.id.on_one_on_call_tv)

    override fun toString(): String {
        return  super.toString() + " '" + teamName.text
    }

    companion object Binder {
        fun bind(vh: TeamViewHolder, cursor: Cursor, onCallUsernames: Set<String>?) {
            // A null or empty name column is shown as an empty string.
            vh.teamName.text = if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("name")))) cursor.getString(cursor.getColumnIndex("name")) else ""

            if(onCallUsernames != null){
                // Convert onCallUsernames from protocol usernames to display names
                val truncatedOnCallItems = onCallUsernames.map { userName -> IncidentUiHelper.resolveUserNameByUsername(userName) }.take(2).joinToString()
                // Example: five usernames show as "Name1, Name2, +3". An empty non-null set still
                // shows the members layout, with empty text.
                val truncatedOnCallNames = if(onCallUsernames.size > 2) {
                    "$truncatedOnCallItems, +${onCallUsernames.size -2}"
                } else {
                    truncatedOnCallItems
                }
                vh.onCallMembers.text = truncatedOnCallNames
                vh.onCallMembersLayout.visibility = View.VISIBLE
                vh.onOneOnCall.visibility = View.GONE
            }
            else{
                // A null set hides the members layout and shows the on_one_on_call view in its
                // place.
                vh.onCallMembersLayout.visibility = View.GONE
                vh.onOneOnCall.visibility = View.VISIBLE
            }
        }

    }
}
