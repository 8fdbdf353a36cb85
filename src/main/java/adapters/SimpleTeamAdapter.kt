/*
 * Shows team names from a cursor in a RecyclerView, starting with no cursor. Each bound row
 * delegates its text to TeamNameViewHolder.bindTeamName and reports clicks to whatever listener is
 * set at click time. Because the listener is read at click time, a later setListener call also
 * applies to rows that are already bound.
 */
package adapters

import android.content.Context
import android.database.Cursor
import android.view.LayoutInflater
import android.view.ViewGroup
import com.quabero.androidclient.R
import listeners.OnCallUserClickListener

class SimpleTeamAdapter(private val context: Context) :
    CursorRecyclerAdapter<TeamNameViewHolder>(null) {

    private var listener: OnCallUserClickListener? = null
    var selectedGroupIds: ArrayList<String> = arrayListOf()
        private set

    fun setListener(listener: OnCallUserClickListener?) {
        this.listener = listener
    }

    override fun bindItem(vh: TeamNameViewHolder, cursor: Cursor){
        // The id and name are captured at bind time, so a click reports its own row's values even
        // after the cursor has moved.
        var id = cursor.getString(cursor.getColumnIndex("group_id"))
        var name = cursor.getString(cursor.getColumnIndex("name"))
        TeamNameViewHolder.bindTeamName(vh, cursor)
        vh.teamNameView.setOnClickListener { listener?.onGroupSelected(id, name) }
    }

    /**
     * Inflated without attaching to the parent, since RecyclerView attaches the row itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TeamNameViewHolder {
        var inflater =
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        return TeamNameViewHolder(
            inflater.inflate(
                R.layout.list_item_simple_team,
                parent,
                false
            )
        )
    }
}
