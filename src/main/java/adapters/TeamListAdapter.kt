/*
 * Binds team rows from a cursor into TeamViewHolder, handing each row the on-call set stored in
 * onCallUsersMap under that row's group_id. Taps on a row report that group id to the optional
 * listener.
 */
package adapters

import android.content.Context
import android.database.Cursor
import android.view.LayoutInflater
import android.view.ViewGroup
import app.incidents.ui.TeamViewHolder
import com.quabero.androidclient.R
import listeners.OnCallUserClickListener

class TeamListAdapter(
    private val context: Context,
    var onCallUsersMap: HashMap<String, MutableSet<String>>? = null
) : CursorRecyclerAdapter<TeamViewHolder>(null) {

    var listener: OnCallUserClickListener? = null

    override fun bindItem(viewHolder: TeamViewHolder, cursor: Cursor) {
        // A null group_id becomes an empty string, which both the map lookup and the click
        // callback then use.
        val groupId = cursor.getString(cursor.getColumnIndex("group_id")) ?: ""
        // A null map or an unknown group passes null to bind.
        val onCallFor = onCallUsersMap?.get(groupId)
        TeamViewHolder.bind(viewHolder, cursor, onCallFor)
        viewHolder.itemRow.setOnClickListener {
            listener?.onTeamClick(groupId)
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): TeamViewHolder {
        val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = layoutInflater.inflate(R.layout.list_item_team, viewGroup, false)
        return TeamViewHolder(view)
    }
}
