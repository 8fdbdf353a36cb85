/*
 * Shows incident rows from a database cursor as swipeable list items, with ack, resolve, snooze
 * and reroute buttons hidden under the left and right edges. bindItem reads one cursor row, hands
 * the base rendering to IncidentUiHelper, wires every click handler, and then calls
 * applyAlertPhaseLayout to pick which buttons show and how wide each hidden wrapper is. The
 * handlers find their incident through tags on the clicked view rather than through the holder.
 * They call resetFragmentState first, so any interaction dismisses the fragment's first-run tip.
 * Ack and resolve both go through fragment.onAckOrResolve, while row and snooze clicks start
 * activities.
 */
package adapters

import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout.LayoutParams
import android.widget.LinearLayout
import com.quabero.androidclient.IncidentDetailActivity
import com.quabero.androidclient.R
import com.quabero.androidclient.SnoozeConfigurationActivity
import com.quabero.androidclient.adapters.swipelayout.adapters.SwipeLayout
import com.quabero.androidclient.adapters.swipelayout.adapters.SwipeLayout.SwipeEdge
import com.quabero.androidclient.widgets.VOSwipeLayout
import app.common.IncidentUiHelper
import app.common.TimelineRenderer
import app.common.TimelineRenderer.IncidentPhase
import app.activation.IncidentRepository
import app.teams.IncidentListFragment
import listeners.IncidentListListener
import adapters.CursorRecyclerAdapter
import app.settings.Feature
import app.settings.FilterPrefs
import app.incidents.ui.IncidentViewHolder

/**
 * Passes null to the base adapter as its initial cursor, so this class does not open any cursor
 * itself.
 */
class IncidentListAdapter(private val context: Context,
    private val fragment: IncidentListFragment,
    private val itemClickListener: IncidentListListener) : CursorRecyclerAdapter<IncidentViewHolder>(null) {

    /**
     * Copies of the wrappers' original layout params, kept so acked and unacked rows can restore
     * their size after a recycled view was shrunk to zero width by a resolved row. These stay null
     * until the first applyAlertPhaseLayout call.
     */
    private var leftLayoutParams: LayoutParams? = null
    private var rightLayoutParams: LayoutParams? = null
    /**
     * Read once at construction, so a change to the feature flag affects only adapters built
     * afterwards.
     */
    private val snoozeEnabled = FilterPrefs.isFeatureEnabled(Feature.FeatureFlag.snoozeincidents.name)
    private val logTag = "INCIDENT_LIST_ADAPTER"

    /**
     * Every row returns the same constant, so all rows share one view type and one recycled holder
     * pool.
     */
    override fun getItemViewType(position: Int): Int {
        return R.id.incident_view_swipe
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IncidentViewHolder {
        val incidentView = LayoutInflater.from(parent.context)
            .inflate(R.layout.incident_summary_list_item, parent, false)
        return IncidentViewHolder(incidentView)
    }

    /**
     * Does nothing for an empty cursor. Otherwise it reads the current row by column name,
     * assuming the cursor is already positioned on the row for this holder.
     */
    override fun bindItem(vh: IncidentViewHolder, cursor: Cursor) {
        if (cursor.count > 0) {
            val incident = IncidentRepository.fromCursor(cursor)
            // Only a stored value of exactly 1 counts as updating.
            val incidentIsUpdating = cursor.getInt(cursor.getColumnIndex("is_updating")) == 1
            val actionTimestamp = cursor.getLong(cursor.getColumnIndex("action_timestamp"))
            val currentState = cursor.getString(cursor.getColumnIndex("current_state"))

            IncidentUiHelper.bindIncidentView(incident, vh.swipeLayout, context, incidentIsUpdating,
                actionTimestamp, currentState)

            // The lambda's value is whatever copyToClipboard returns, and that value becomes the
            // long-click handled result.
            vh.contentWrapper.setOnLongClickListener { v -> fragment.copyToClipboard(vh.toString()) }

            // A touch intercepted by the swipe layout also dismisses the tip, even when no button
            // is pressed.
            vh.swipeLayout.callback = object : VOSwipeLayout.SwipeCallback {
                override fun onTouchIntercepted() {
                    resetFragmentState()
                }
            }
            vh.swipeLayout.showMode = SwipeLayout.ShowMode.LayDown
            // The right edge reveals bottomWrapperRight and the left edge reveals
            // bottomWrapperLeft. applyAlertPhaseLayout later sizes these same two wrappers.
            vh.swipeLayout.addDrag(SwipeEdge.Right, vh.bottomWrapperRight)
            vh.swipeLayout.addDrag(SwipeEdge.Left, vh.bottomWrapperLeft)
            vh.ackRightButton.setOnClickListener { v -> runSwipeAction(vh.swipeLayout, v) }
            // The row click handler reads this position back from the tag, and the value is fixed
            // at bind time.
            vh.contentWrapper.setTag(R.id.INCIDENT_POSITION_TAG_KEY, vh.adapterPosition)
            // Closes the swipe without animation. It then notifies the listener with the tagged
            // position before starting the detail screen for the tagged incident name.
            vh.contentWrapper.setOnClickListener { v ->
                resetFragmentState()
                vh.swipeLayout.reset(false, false)
                // The cast needs INCIDENT_NAME_TAG_KEY to hold a String on the clicked view. This
                // handler has no try/catch, unlike the reroute, ack and resolve handlers.
                val incidentName = v.getTag(R.id.INCIDENT_NAME_TAG_KEY) as String
                val incidentDetailIntent = Intent(context, IncidentDetailActivity::class.java)
                incidentDetailIntent.putExtra("com.quabero.androidclient.IncidentDetailActivity.INCIDENT_NAME_ID", incidentName)
                itemClickListener.onItemClick(v, v.getTag(R.id.INCIDENT_POSITION_TAG_KEY) as Int)
                context.startActivity(incidentDetailIntent)
            }
            // Passes the tagged snoozed state along with the name, so the snooze screen opens
            // knowing whether the incident is already snoozed.
            vh.snoozeButton.setOnClickListener { v ->
                resetFragmentState()
                vh.swipeLayout.reset(false, false)
                val incidentName = v.getTag(R.id.INCIDENT_NAME_TAG_KEY) as String
                val isSnoozed = v.getTag(R.id.INCIDENT_SNOOZED_TAG_KEY) as Boolean

                val snooze = Intent(context, SnoozeConfigurationActivity::class.java)
                snooze.putExtra("INCIDENT_ID_KEY", incidentName)
                snooze.putExtra("INCIDENT_SNOOZED_KEY", isSnoozed)

                context.startActivity(snooze)
            }
            // Any exception from the tag casts or from the fragment is logged at debug level and
            // swallowed, so the tap then does nothing visible.
            vh.rerouteButton.setOnClickListener { v ->
                try {
                    resetFragmentState()
                    vh.swipeLayout.close(false)
                    val incidentName = v.getTag(R.id.INCIDENT_NAME_TAG_KEY) as String
                    val isIncidentMuted = v.getTag(R.id.INCIDENT_MUTED_TAG_KEY) as Boolean

                    fragment.onRerouteRequested(incidentName, isIncidentMuted)
                } catch (ex: Exception) {
                    Log.d(logTag, ex.toString())
                }
            }

            // The right-edge and left-edge ack buttons share runSwipeAction, and both resolve
            // buttons share runSwipeResolve. Because this runs after the earlier assignment, this
            // is the listener ackRightButton keeps.
            vh.ackRightButton.setOnClickListener { v -> runSwipeAction(vh.swipeLayout, v) }
            vh.resolveRightButton.setOnClickListener { v -> runSwipeResolve(vh.swipeLayout, v) }
            vh.ackButton.setOnClickListener { v -> runSwipeAction(vh.swipeLayout, v) }
            vh.resolveButton.setOnClickListener { v -> runSwipeResolve(vh.swipeLayout, v) }


            val userSessionName = FilterPrefs.username
            val ackUser = cursor.getString(cursor.getColumnIndex("ack_user"))

            val snoozedUntil = cursor.getInt(cursor.getColumnIndex("snoozed_until"))
            // Reduces snoozed_until to a flag: any positive value gives 1, while zero or a
            // negative value gives 0.
            val isSnoozedForUser = if (snoozedUntil > 0) 1 else 0

            val isMultiResponderEnabled = cursor.getInt(cursor.getColumnIndex("is_multi_responder")) > 0
            val ackedByStr = cursor.getString(cursor.getColumnIndex("multi_responder_acked_by"))
            // An empty column splits into a single empty string, so it matches only an empty
            // username.
            val multiResponderAckedByList = ackedByStr.split(",")
            // This is an exact, case-sensitive match, while the ack_user check below ignores case.
            val isAckedByUser = multiResponderAckedByList.any { s -> s == userSessionName }

            val isMuted = cursor.getInt(cursor.getColumnIndex("is_muted")) > 0
            // True only when the incident is snoozed and ack_user differs from the session user,
            // ignoring case. For example, snoozed_until 5 with ack_user "Bob" and session user
            // "alice" gives true, and the acked branch then hides snooze.
            val isCurrentUserTheAckedResponder = isSnoozedForUser != 0 && !userSessionName.equals(ackUser, ignoreCase = true)
            // A null phase is treated as unacked, so a row with no phase still gets the unacked
            // buttons.
            val currentAlertPhase = cursor.getString(cursor.getColumnIndex("current_alert_phase")) ?: IncidentPhase.unacked.value

            applyAlertPhaseLayout(vh.swipeLayout, isCurrentUserTheAckedResponder, isMultiResponderEnabled,
                isAckedByUser, isMuted, currentAlertPhase)
        }
    }

    // Shows only the swipe buttons that fit the incident's current alert phase
    private fun applyAlertPhaseLayout(
        swipeLayout: View, isCurrentUserTheAckedResponder: Boolean,
        isMultiResponderEnabled: Boolean, isAckedByUser: Boolean,
        isMuted: Boolean, currentAlertPhase: String
    ) {
        val rightBottomView = swipeLayout.findViewById<View>(R.id.bottom_wrapper_right) as LinearLayout
        val leftBottomView = swipeLayout.findViewById<View>(R.id.bottom_wrapper_left) as LinearLayout
        val swipeView = swipeLayout as SwipeLayout
        // Posting with a 5 ms delay makes the hint animation run on the UI thread after this
        // method returns.
        swipeView.postDelayed({ swipeView.animateHint() }, 5)

        // These are captured before any branch below replaces the params, and only on the first
        // call. So they keep the size the first inflated row had.
        if (this.rightLayoutParams == null) {
            this.rightLayoutParams = rightBottomView.layoutParams as LayoutParams
        }
        if (this.leftLayoutParams == null) {
            this.leftLayoutParams = leftBottomView.layoutParams as LayoutParams
        }
        // A resolved row hides every action button and gives both wrappers zero width, so swiping
        // reveals nothing. Both wrappers share the same params instance.
        if (currentAlertPhase == IncidentPhase.resolved.value) {
            swipeLayout.findViewById<View>(R.id.ack_right_btn).visibility = View.GONE
            swipeLayout.findViewById<View>(R.id.reroute_btn).visibility = View.GONE
            swipeLayout.findViewById<View>(R.id.resolve_right_btn).visibility = View.GONE
            swipeLayout.findViewById<View>(R.id.snooze_btn).visibility = View.GONE
            val newParams = LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT)
            rightBottomView.layoutParams = newParams
            swipeLayout.findViewById<View>(R.id.ack_btn).visibility = View.GONE
            swipeLayout.findViewById<View>(R.id.resolve_btn).visibility = View.GONE
            leftBottomView.layoutParams = newParams

        } else if (currentAlertPhase == IncidentPhase.acked.value) {
            // The cached params are restored first, because a recycled view may still carry the
            // zero-width params from a resolved row.
            rightBottomView.layoutParams = this.rightLayoutParams
            leftBottomView.layoutParams = this.leftLayoutParams
            swipeLayout.findViewById<View>(R.id.ack_right_btn).visibility = View.GONE
            swipeLayout.findViewById<View>(R.id.resolve_right_btn).visibility = View.VISIBLE

            if (isMultiResponderEnabled) {
                swipeLayout.findViewById<View>(R.id.reroute_btn).visibility = View.GONE
            } else {
                swipeLayout.findViewById<View>(R.id.reroute_btn).visibility = View.VISIBLE
            }

            swipeLayout.findViewById<View>(R.id.snooze_btn).visibility = View.VISIBLE
            swipeLayout.findViewById<View>(R.id.ack_btn).visibility = View.GONE
            swipeLayout.findViewById<View>(R.id.resolve_btn).visibility = View.VISIBLE

            // When snooze is hidden, the right wrapper is sized to what is left. In
            // multi-responder mode that is resolve alone at 60 dp; otherwise it is resolve plus
            // reroute at 120 dp.
            if (!snoozeEnabled || isCurrentUserTheAckedResponder || isMultiResponderEnabled) {
                swipeLayout.findViewById<View>(R.id.snooze_btn).visibility = View.GONE
                val rightBtnParam = if (isMultiResponderEnabled) TimelineRenderer.dpToPx(60) else TimelineRenderer.dpToPx(120)
                val customParams = LayoutParams(rightBtnParam, ViewGroup.LayoutParams.MATCH_PARENT)
                rightBottomView.layoutParams = customParams
            }

        } else if (currentAlertPhase == IncidentPhase.unacked.value) {
            // A phase that matches none of the three branches leaves buttons and widths as the
            // previous bind of this view left them.
            rightBottomView.layoutParams = this.rightLayoutParams
            leftBottomView.layoutParams = this.leftLayoutParams
            swipeLayout.findViewById<View>(R.id.resolve_right_btn).visibility = View.GONE
            swipeLayout.findViewById<View>(R.id.snooze_btn).visibility = View.VISIBLE

            if (isMultiResponderEnabled) {
                swipeLayout.findViewById<View>(R.id.reroute_btn).visibility = View.GONE
            } else {
                swipeLayout.findViewById<View>(R.id.reroute_btn).visibility = View.VISIBLE
            }

            // When this user has already acked a multi-responder incident, ack is hidden on both
            // sides and resolve is offered instead. The next check does the same for the left
            // side.
            if (isAckedByUser && isMultiResponderEnabled) {
                swipeLayout.findViewById<View>(R.id.ack_btn).visibility = View.GONE
                swipeLayout.findViewById<View>(R.id.ack_right_btn).visibility = View.GONE
                swipeLayout.findViewById<View>(R.id.resolve_right_btn).visibility = View.VISIBLE
            } else {
                swipeLayout.findViewById<View>(R.id.ack_btn).visibility = View.VISIBLE
                swipeLayout.findViewById<View>(R.id.ack_right_btn).visibility = View.VISIBLE
            }

            if (isAckedByUser && isMultiResponderEnabled) {
                swipeLayout.findViewById<View>(R.id.resolve_btn).visibility = View.VISIBLE
            } else {
                swipeLayout.findViewById<View>(R.id.resolve_btn).visibility = View.GONE
            }

            // The right wrapper is resized only when snooze is hidden. Otherwise it keeps the
            // restored original params.
            val dx = if (isMultiResponderEnabled) TimelineRenderer.dpToPx(60) else TimelineRenderer.dpToPx(120)
            if (!snoozeEnabled || isMultiResponderEnabled || isMuted) {
                swipeLayout.findViewById<View>(R.id.snooze_btn).visibility = View.GONE
                val newParams = LayoutParams(dx, ViewGroup.LayoutParams.MATCH_PARENT)
                rightBottomView.layoutParams = newParams
            }


            if (dx == 0) {
                val newParams = LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT)
                leftBottomView.layoutParams = newParams
            }
        }
    }

    /**
     * Acknowledges the tagged incident by passing false to onAckOrResolve, with one-element arrays
     * of name and entity id. The swipe closes before the call, and failures are logged and
     * swallowed.
     */
    private fun runSwipeAction(swipeView: SwipeLayout, view: View) {
        try {
            resetFragmentState()
            swipeView.close(false)
            val incidentName = view.getTag(R.id.INCIDENT_NAME_TAG_KEY) as String
            val incidentEntityId = view.getTag(R.id.INCIDENT_ENTITY_ID_TAG_KEY) as String
            fragment.onAckOrResolve(false, arrayOf(incidentName), arrayOf(incidentEntityId))
        } catch (ex: Exception) {
            Log.d(logTag, ex.toString())
        }
    }

    /**
     * Same as runSwipeAction except it passes true, which is the resolve path of onAckOrResolve.
     */
    private fun runSwipeResolve(swipeView: SwipeLayout, view: View) {
        try {
            resetFragmentState()
            swipeView.close(false)
            val incidentName = view.getTag(R.id.INCIDENT_NAME_TAG_KEY) as String
            val incidentEntityId = view.getTag(R.id.INCIDENT_ENTITY_ID_TAG_KEY) as String
            fragment.onAckOrResolve(true, arrayOf(incidentName), arrayOf(incidentEntityId))
        } catch (ex: Exception) {
            Log.d(logTag, ex.toString())
        }
    }


    /**
     * Every button, row click and intercepted touch goes through here, so they all dismiss the
     * first-run tip.
     */
    private fun resetFragmentState() {
        fragment.onFirstRunTipDismissed()
    }
}
