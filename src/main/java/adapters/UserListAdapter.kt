/*
 * Shows users from a cursor in a RecyclerView. It starts with no cursor, so the list stays empty
 * until the base class is given one. Each bound row reads user_id, looks up that user's teams in
 * the optional map and passes both to UserViewHolder.bind. It then sets a click handler that
 * reports the id.
 */
package adapters

import android.content.Context
import android.database.Cursor
import android.view.LayoutInflater
import android.view.ViewGroup
import app.incidents.ui.UserViewHolder
import com.quabero.androidclient.R
import listeners.UserSelectionListener

class UserListAdapter(
    private val context: Context,
    private var teamListMap: HashMap<String, MutableSet<String>>? = null
) : CursorRecyclerAdapter<UserViewHolder>(null) {

    private var listener: UserSelectionListener? = null

    private val selectedUsers = ArrayList<String>()

    override fun bindItem(holder: UserViewHolder, cursor: Cursor) {
        // A null user_id becomes an empty string, which is also what a click then reports.
        val user = cursor.getString(cursor.getColumnIndex("user_id")) ?: ""
        // Null when no map is set or the user has no entry.
        val teams = teamListMap?.get(user)

        UserViewHolder.bind(holder, cursor, teams)

        holder.itemRow.setOnClickListener {
            // The listener is read at click time, so a listener set after binding still receives
            // clicks.
            listener?.onUserSelected(user)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserViewHolder {
        val li = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val v = li.inflate(R.layout.list_item_user, parent, false)

        return UserViewHolder(v)
    }

    /**
     * Sets a listener that will be notified of item clicks
     */
    fun setListener(listener: UserSelectionListener?) {
        this.listener = listener
    }

    /**
     * Sets the latest copy of the team map.
     */
    fun setTeamListMap(teamListMap: HashMap<String, MutableSet<String>>?) {
        // Only rows bound after this call see the new map, and already shown rows keep their teams
        // until rebound.
        this.teamListMap = teamListMap
    }
}
