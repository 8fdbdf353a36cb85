package adapters

import android.text.Html
import android.text.TextUtils
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import app.activation.TeamUserRequests
import app.common.IncidentUiHelper
import app.concurrency.OverrideEntry
import app.concurrency.UsersOverrideInfo
import app.roster.UserPrefs
import base.BaseListAdapter
import com.quabero.androidclient.QuabeRoApplication
import com.quabero.androidclient.R
import com.quabero.androidclient.adapters.swipelayout.adapters.SwipeLayout
import com.quabero.androidclient.networking.rest.json.calendar.User
import listeners.OverrideActionListener
import java.lang.ref.WeakReference

/**
 * Rows of the scheduled overrides screen: one row per assignment of each override, grouped by
 * override with the override's time range over its first row. An item is (assignment index,
 * overridden user, override). The row's swipe actions go to the listener; a long press offers
 * deleting the override and remembers the row in selectedPosition.
 */
class OverridesAdapter(
    overrideInfo: UsersOverrideInfo,
    private val listener: WeakReference<OverrideActionListener>,
    private val activity: WeakReference<FragmentActivity?>
) : BaseListAdapter<OverrideViewHolder>(), Filterable {

    private val allItems: List<Triple<Int, User, OverrideEntry>> = overrideInfo.userOverrides.flatMap { info ->
        val user = info.user ?: return@flatMap emptyList<Triple<Int, User, OverrideEntry>>()
        info.overrides.flatMap { override -> override.assignments.indices.map { Triple(it, user, override) } }
    }

    var items: List<Triple<Int, User, OverrideEntry>> = allItems
        private set

    var selectedPosition = 0
        private set

    private fun timeRange(override: OverrideEntry): Pair<String, String> {
        val start = IncidentUiHelper.formatDate(override.start ?: 0L, "MMM dd @ h a")
        val end = IncidentUiHelper.formatDate(override.end ?: 0L, "MMM dd @ h a")
        return Pair(start, end)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OverrideViewHolder {
        val view = parent.inflate2(R.layout.item_schedule_override, false) as RelativeLayout
        return OverrideViewHolder(view)
    }

    override fun getItemViewType(position: Int): Int {
        return R.id.override_sl
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(viewHolder: OverrideViewHolder, position: Int) {
        val (index, user, override) = items[position]
        val assignment = override.assignments[index]
        val (startString, endString) = timeRange(override)

        val firstOfOverride = position == 0 || items[position - 1].third.id != override.id
        viewHolder.overrideDateTitleTv.visibility = if (firstOfOverride) View.VISIBLE else View.GONE
        if (firstOfOverride) {
            viewHolder.overrideDateTitleTv.text = "@${user.username} : $startString - $endString"
        }
        viewHolder.teamNameTv.text = "${assignment.team?.name} : ${assignment.policy?.name}"
        val username = assignment.user?.username
        val cardStr = if (username == null) {
            "<i><font color='#F1582F'>Unassigned</font></i>"
        } else {
            "<font color='#0CB9A8'>@${TextUtils.htmlEncode(username)}</font> is overriding"
        }
        viewHolder.overrideDescTv.text = Html.fromHtml(cardStr)
        val iconId = if (assignment.user == null) R.drawable.schedule_override_not_taken else R.drawable.schedule_override_taken
        viewHolder.oncallIv.setImageDrawable(ContextCompat.getDrawable(QuabeRoApplication.appContext, iconId))

        viewHolder.swipeLayout.showMode = SwipeLayout.ShowMode.LayDown
        viewHolder.swipeLayout.addDrag(SwipeLayout.SwipeEdge.Right, viewHolder.bottomWrapperRight)

        val policySlug = assignment.policy?.slug ?: ""
        viewHolder.assignSwipeBtn.setOnClickListener {
            viewHolder.swipeLayout.close(true)
            listener.get()?.onSelectUserForOverride(user, override, index)
        }
        viewHolder.takeOverrideSwipeBtn.setOnClickListener {
            viewHolder.swipeLayout.close(true)
            listener.get()?.onTakeOverride(user, override, policySlug, startString, endString)
        }
        viewHolder.resetSwipeBtn.setOnClickListener {
            viewHolder.swipeLayout.close(true)
            listener.get()?.onClearOverride(user, override, policySlug, startString, endString)
        }
        viewHolder.deleteSwipeBtn.setOnClickListener {
            viewHolder.swipeLayout.close(true)
            listener.get()?.onDeleteOverride(override.id, deleteMessage(user, override))
        }

        // Admins and admins of the assignment's team assign, take and clear; others take an
        // unassigned row, clear their own, and delete overrides of themselves.
        val me = UserPrefs.username
        val isAdmin = TeamUserRequests.isAdmin() || assignment.team?.slug?.let { TeamUserRequests.isTeamAdmin(it) } == true
        val canDelete = isAdmin || user.username == me
        viewHolder.deleteSwipeBtn.visibility = if (canDelete) View.VISIBLE else View.GONE
        viewHolder.takeOverrideSwipeBtn.visibility = if (username == null) View.VISIBLE else View.GONE
        if (isAdmin) {
            viewHolder.assignSwipeBtn.visibility = if (username == null) View.VISIBLE else View.GONE
            viewHolder.resetSwipeBtn.visibility = if (username != null) View.VISIBLE else View.GONE
        } else {
            viewHolder.assignSwipeBtn.visibility = View.GONE
            viewHolder.resetSwipeBtn.visibility = if (username == me) View.VISIBLE else View.GONE
        }

        viewHolder.itemView.setOnCreateContextMenuListener { menu, _, _ ->
            selectedPosition = viewHolder.adapterPosition
            if (canDelete) {
                menu.add(Menu.NONE, Menu.NONE, Menu.NONE, R.string.delete)
            }
        }
        itemManager.bindView(viewHolder.itemView, position)
    }

    private fun deleteMessage(user: User, override: OverrideEntry): String {
        val context = activity.get() ?: QuabeRoApplication.appContext
        val (startString, endString) = timeRange(override)
        val assigned = override.assignments.filter { it.user != null }
        return if (assigned.isEmpty()) {
            String.format(context.getString(R.string.delete_override_confirmation_with_time_and_user), user.username, startString, endString)
        } else {
            val assignments = assigned.joinToString(", ") { "@${it.user?.username} for ${it.team?.name}:${it.policy?.name}" }
            String.format(
                context.getString(R.string.delete_override_confirmation_with_time_and_user_and_assignments),
                user.username, startString, endString, assignments
            )
        }
    }

    private val filter = object : Filter() {
        override fun performFiltering(constraint: CharSequence?): FilterResults {
            val query = constraint?.toString()?.trim() ?: ""
            val result = if (query.isEmpty()) allItems else allItems.filter { (index, user, override) ->
                val assignment = override.assignments[index]
                listOfNotNull(
                    user.username, user.firstname, user.lastname, assignment.user?.username,
                    assignment.team?.name, assignment.policy?.name
                ).any { it.contains(query, ignoreCase = true) }
            }
            return FilterResults().apply {
                values = result
                count = result.size
            }
        }

        @Suppress("UNCHECKED_CAST")
        override fun publishResults(constraint: CharSequence?, results: FilterResults) {
            items = results.values as? List<Triple<Int, User, OverrideEntry>> ?: allItems
            notifyDataSetChanged()
        }
    }

    override fun getFilter(): Filter = filter
}
