/*
 * Renders override cards in a swipeable list and turns each swipe action into a call on a weakly
 * held OverrideListener. Consecutive entries that share an override id are grouped under one date
 * header. The assign, delete, reset and take buttons each clear the swipe tutorial state in
 * OverrideManager, close the card and pass formatted times or a confirmation text to the listener.
 * The first card can start a swipe tutorial through SwipeLayoutTimers, and clearSelection stops
 * it. Swipe open and close events are reported to itemManager from BaseListAdapter.
 */
package adapters

import android.text.Html
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import app.common.IncidentUiHelper
import base.BaseListAdapter
import calendar.UserCalendarLoader.MonthOverrideDetail
import com.quabero.androidclient.R
import com.quabero.androidclient.QuabeRoApplication
import com.quabero.androidclient.adapters.swipelayout.adapters.SwipeLayout
import com.quabero.androidclient.widgets.VOSwipeLayout
import java.lang.ref.WeakReference
import listeners.OverrideListener
import app.activation.OverrideManager
import app.activation.SwipeLayoutTimers
import app.activation.TeamUserRequests
import app.roster.UserPrefs

/**
 * Adapter for rendering the cards for overrides in the schedule override list.
 */
class ScheduleOverrideAdapter(
    private var overrides: ArrayList<MonthOverrideDetail>,
    private val userId: String?,
    private val listener: WeakReference<OverrideListener>,
    private val activity: WeakReference<FragmentActivity>
) : BaseListAdapter<OverrideViewHolder>() {

    /**
     * Hands the override to onAssignOverride; if the listener has been collected, the click only
     * closes the card.
     */
    private fun onEditClicked(viewHolder: OverrideViewHolder, override: MonthOverrideDetail) {
        clearSelection() // clear sticky selections
        viewHolder.swipeLayout.close(true)
        listener.get()?.onAssignOverride(override)
    }

    /**
     * Builds the delete confirmation text. start and end must be non-null, or the !! throws before
     * the listener is called.
     */
    private fun onDeleteClicked(viewHolder: OverrideViewHolder, override: MonthOverrideDetail) {
        clearSelection() // clear sticky selections
        viewHolder.swipeLayout.close(true)
        val startTimeStr =
            IncidentUiHelper.formatDate(override.start!!.time, "MMM dd @ h a")
        val endTimeStr =
            IncidentUiHelper.formatDate(override.end!!.time, "MMM dd @ h a")
        // This includes the clicked override itself when it has a username, so the list names
        // every assigned entry under this id.
        val sameOverrides = overrides.filter { it.id == override.id && it.assignment.user?.username != null }
        var fmtDeleteConfirmation: String
        // With no assigned entries, the three-argument template is used. Otherwise the assignments
        // are joined with ", ", e.g. "@u1 for Ops:Primary, @u2 for Ops:Backup", and passed as a
        // fourth argument.
        if (sameOverrides.isEmpty()) {
            var msg = QuabeRoApplication.appContext
                .getString(R.string.delete_override_confirmation_with_time_and_user)
            fmtDeleteConfirmation = String.format(msg, userId, startTimeStr, endTimeStr)
        } else {
            val assignments =
                sameOverrides.map { "@${it.assignment.user?.username!!} for ${it.assignment.team?.name}:${it.assignment.policy?.name}" }
                    .joinToString()
            var msg = QuabeRoApplication.appContext
                .getString(R.string.delete_override_confirmation_with_time_and_user_and_assignments)
            fmtDeleteConfirmation = String.format(msg, userId, startTimeStr, endTimeStr, assignments)
        }
        listener.get()?.onDeleteOverride(override.id, fmtDeleteConfirmation)
    }

    /**
     * Passes the override with both formatted times to onTakeOverride.
     */
    private fun onExtendClicked(viewHolder: OverrideViewHolder, override: MonthOverrideDetail) {
        clearSelection() // clear sticky selections
        viewHolder.swipeLayout.close(true)
        val startTimeStr =
            IncidentUiHelper.formatDate(override.start!!.time, "MMM dd @ h a")
        val endTimeStr =
            IncidentUiHelper.formatDate(override.end!!.time, "MMM dd @ h a")
        listener.get()?.onTakeOverride(override, startTimeStr, endTimeStr)
    }

    /**
     * Passes the override with both formatted times to onClearOverride.
     */
    private fun onCancelClicked(viewHolder: OverrideViewHolder, override: MonthOverrideDetail) {
        clearSelection() // clear sticky selections
        viewHolder.swipeLayout.close(true)
        val startTimeStr =
            IncidentUiHelper.formatDate(override.start!!.time, "MMM dd @ h a")
        val endTimeStr =
            IncidentUiHelper.formatDate(override.end!!.time, "MMM dd @ h a")
        listener.get()?.onClearOverride(override, startTimeStr, endTimeStr)

    }

    /**
     * Marks the tutorial as applied so the position 0 check in onBindViewHolder does not restart
     * it. It stops the timers on the stored layout before clearing that reference; reversing the
     * order would pass null to stopTimers.
     */
    private fun clearSelection() {
        val om = OverrideManager
        om.isOverrideApplied = true
        om.setOverrideEnabled(false)
        SwipeLayoutTimers
            .stopTimers(om.swipeLayout, activity.get(), om.overridePrefKey)
        om.swipeLayout = null
    }

    /**
     * Starts the tutorial timers for the given layout under the override preference key.
     */
    private fun showSwipeTutorial(swipeLayout: SwipeLayout) {
        SwipeLayoutTimers
            .startTimers(swipeLayout, activity.get(), OverrideManager.overridePrefKey)
    }

    override fun onBindViewHolder(viewHolder: OverrideViewHolder, position: Int) {
        val override = overrides[position]
        // A header shows on the first row and wherever the id changes, e.g. ids [A, A, B] give
        // headers at 0 and 2. Same-id entries must be adjacent, or a group gets several headers.
        val shouldDisplayDate = position == 0 || position > 0 && overrides[position - 1].id != override.id
        viewHolder.overrideDateTitleTv.visibility = if (shouldDisplayDate) View.VISIBLE else View.GONE
        if (shouldDisplayDate) {
            val startTimeStr =
                IncidentUiHelper.formatDate(override.start!!.time, "MMM dd @ h a")
            val endTimeStr =
                IncidentUiHelper.formatDate(override.end!!.time, "MMM dd @ h a")
            viewHolder.overrideDateTitleTv.text = "$startTimeStr - $endTimeStr"
        }
        // A missing team or policy appears as the text "null" through string interpolation.
        viewHolder.teamNameTv.text = "${override.assignment.team?.name} : ${override.assignment.policy?.name}"
        val overrideUser = override.assignment.user
        val username = overrideUser?.username
        var cardStr: String
        // The username is HTML-encoded before it goes into the markup, so characters such as <
        // show literally and are not parsed as tags.
        cardStr = if (username == null) {
            "<i><font color=\'#F1582F\'>Unassigned</font></i>"
        } else {
            "<font color=\'#0CB9A8\'>@${TextUtils.htmlEncode(username)}</font> is overriding"
        }
        viewHolder.overrideDescTv.text = Html.fromHtml(cardStr)
        // The icon depends on whether a user object exists, while the text depends on the
        // username. A user with no username gets the taken icon with the Unassigned text.
        val iconId = if (overrideUser == null) R.drawable.schedule_override_not_taken
        else R.drawable.schedule_override_taken
        viewHolder.oncallIv.setImageDrawable(
            ContextCompat.getDrawable(QuabeRoApplication.appContext, iconId)
        )
        viewHolder.swipeLayout.showMode = SwipeLayout.ShowMode.LayDown
        viewHolder.swipeLayout.addDrag(SwipeLayout.SwipeEdge.Right, viewHolder.bottomWrapperRight as View)

        // swipe action handlers
        viewHolder.assignSwipeBtn.setOnClickListener { onEditClicked(viewHolder, override) }
        // Handlers are reassigned on every bind, so a recycled holder acts on its current override
        // and not on an earlier one.
        viewHolder.deleteSwipeBtn.setOnClickListener { onDeleteClicked(viewHolder, override) }
        viewHolder.resetSwipeBtn.setOnClickListener { onCancelClicked(viewHolder, override) }
        viewHolder.takeOverrideSwipeBtn.setOnClickListener { onExtendClicked(viewHolder, override) }

        // cleanups when a tile is reused
        var uname = override.assignment.user?.username
        val isAdmin = TeamUserRequests.isAdmin()
        val user = UserPrefs
        // Compares the adapter's userId with the signed-in username from UserPrefs; this decides
        // delete access for non-admins.
        val isOriginalOwner = userId == user.username

        // Global or team admins always see delete. An assigned override shows reset and hides
        // assign and take. An unassigned override shows assign and take and hides reset. Every
        // button is set in each branch because holders are reused.
        if (isAdmin || override.assignment.team?.slug?.let { TeamUserRequests.isTeamAdmin(it) } == true) {
            viewHolder.assignSwipeBtn.visibility = View.VISIBLE
            viewHolder.deleteSwipeBtn.visibility = View.VISIBLE
            if (uname != null) {
                viewHolder.resetSwipeBtn.visibility = View.VISIBLE
                viewHolder.takeOverrideSwipeBtn.visibility = View.GONE
                viewHolder.assignSwipeBtn.visibility = View.GONE
            } else {
                viewHolder.resetSwipeBtn.visibility = View.GONE
                viewHolder.takeOverrideSwipeBtn.visibility = View.VISIBLE
            }
        } else {
            // Non-admins never get assign, get reset only on their own override, delete only when
            // isOriginalOwner, and take only when the override is unassigned.
            viewHolder.assignSwipeBtn.visibility = View.GONE
            viewHolder.resetSwipeBtn.visibility =
                if (uname == user.username) View.VISIBLE else View.GONE
            viewHolder.deleteSwipeBtn.visibility =
                if (isOriginalOwner) View.VISIBLE else View.GONE
            viewHolder.takeOverrideSwipeBtn.visibility =
                if (uname != null) View.GONE else View.VISIBLE
        }

        // set the override tutorial callback
        val om = OverrideManager
        // The tutorial attaches only to the first card, and only while it is enabled and not yet
        // applied. Any touch the layout intercepts then ends it through clearSelection.
        if (om.isOverrideEnabled() && !om.isOverrideApplied && position == 0) {
            val sl = viewHolder.swipeLayout
            sl.callback = object : VOSwipeLayout.SwipeCallback {

                override fun onTouchIntercepted() {
                    clearSelection()
                }
            }
            // The layout is stored so clearSelection can stop its timers later.
            om.swipeLayout = sl
            showSwipeTutorial(sl)
        }
        // Passes the item view and its position to itemManager after every per-row setting is
        // applied.
        itemManager.bindView(viewHolder.itemView, position)
    }

    /**
     * The cast throws ClassCastException if the layout root is not a RelativeLayout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OverrideViewHolder {
        val view = parent.inflate2(
            R.layout.item_schedule_override, false
        ) as RelativeLayout
        val viewHolder = OverrideViewHolder(view)
        // The listener is added once per holder, not per bind, so recycling does not stack
        // duplicate listeners.
        viewHolder.swipeLayout.addSwipeListener(object : SwipeLayout.SwipeListener {

            override fun onClose(layout: SwipeLayout) {
                // Reports each close to itemManager so its record of open cards stays current.
                itemManager.updateSwipeState(layout)
            }

            override fun onUpdate(layout: SwipeLayout, leftOffset: Int, topOffset: Int) {

            }

            override fun onOpen(layout: SwipeLayout) {
                // Forwards the open event to the layout's own onOpened.
                layout.onOpened()
            }

            override fun onStartClose(layout: SwipeLayout) {

            }

            override fun onHandRelease(layout: SwipeLayout, xvel: Float, yvel: Float) {

            }

            override fun onStartOpen(layout: SwipeLayout) {

            }
        })
        return viewHolder
    }

    /**
     * Every row has the same view type, so any holder can be reused for any position.
     */
    override fun getItemViewType(position: Int): Int {
        return R.id.override_sl
    }

    override fun getItemCount(): Int {
        return overrides.size
    }
}
