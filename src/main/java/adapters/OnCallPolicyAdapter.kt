/*
 * Binds a nullable list of OnCallItem into swipeable rows, each with three swipe buttons that
 * share one click path: reset the manual-take state, close the row, then ask OnCallManager to
 * confirm. OnCallManager supplies the extra info text and decides the take-related look of each
 * row. For position 0 only, while the saved on-call preference is on and sessionFlag is false, the
 * row becomes the shared OnCallManager.swipeLayout and SwipeLayoutTimers start on it.
 * resetManualTake undoes all of that, and the activity is held weakly and passed as possibly null.
 */
package adapters

import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import base.BaseListAdapter
import com.quabero.androidclient.R
import com.quabero.androidclient.adapters.swipelayout.adapters.SwipeLayout
import com.quabero.androidclient.widgets.VOSwipeLayout
import app.activation.OnCallManager
import app.activation.OnCallManager.OnCallItem
import app.activation.SwipeLayoutTimers
import java.lang.ref.WeakReference

class OnCallPolicyAdapter(
    private val onCalls: ArrayList<OnCallItem>?,
    private val manualTakeHelper: OnCallManager,
    private val activity: WeakReference<FragmentActivity>,
) : BaseListAdapter<OnCallViewHolder2>() {

    /**
     * Setting sessionFlag first stops the position-0 branch in onBindViewHolder from re-attaching.
     * Saving false persists this beyond the session. Timers are stopped before swipeLayout is
     * cleared because stopTimers is handed that layout.
     */
    private fun resetManualTake() {
        OnCallManager.sessionFlag = true
        OnCallManager.saveCurrentOnCallPreference(false)
        SwipeLayoutTimers.stopTimers(
            OnCallManager.swipeLayout,
            activity.get(),
            OnCallManager.preferenceKey
        )
        OnCallManager.swipeLayout = null
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OnCallViewHolder2 {
        val view =
            parent.inflate2(R.layout.item_user_detail_on_call_policy, false) as VOSwipeLayout
        // The listener is added once per holder, not on every bind, so listeners do not pile up.
        val viewHolder = OnCallViewHolder2(view)
        viewHolder.swipeLayout.addSwipeListener(object : SwipeLayout.SwipeListener {
            override fun onStartOpen(swipeLayout: SwipeLayout) {
                // Opening one row closes every other open row tracked by itemManager, so at most
                // one stays open.
                this@OnCallPolicyAdapter.itemManager.closeAllExcept(swipeLayout)
            }

            override fun onUpdate(swipeLayout: SwipeLayout, dx: Int, dy: Int) = Unit

            override fun onOpen(swipeLayout: SwipeLayout) {
                swipeLayout.onOpened()
            }

            override fun onStartClose(swipeLayout: SwipeLayout) = Unit

            override fun onHandRelease(swipeLayout: SwipeLayout, xVelocity: Float, yVelocity: Float) =
                Unit

            override fun onClose(swipeLayout: SwipeLayout) = Unit
        })
        return viewHolder
    }

    /**
     * A null list or a position past its end binds nothing.
     */
    override fun onBindViewHolder(viewHolder: OnCallViewHolder2, position: Int) {
        onCalls?.getOrNull(position)?.let { onCall ->
            viewHolder.headerView.visibility = View.GONE
            viewHolder.progressOverlay.visibility = View.GONE

            viewHolder.teamTv.text = "${onCall.teamName} : "
            viewHolder.policyTv.text = onCall.policyName

            manualTakeHelper.bindExtraInfo(
                viewHolder.extraInfoTv,
                onCall
            )

            // All three buttons carry the same item tag and handler, so the action taken depends
            // on the item passed to showTakeConfirmation, not on which button was pressed.
            viewHolder.takeOnCallSwipeBtn.apply {
                isClickable = true
                setTag(
                    R.id.GROUP_ID_TAG_KEY, onCall
                )
                setOnClickListener {
                    resetManualTake()
                    viewHolder.swipeLayout.close(true)
                    manualTakeHelper.showTakeConfirmation(onCall)
                }
            }

            viewHolder.takeBackSwipeBtn.apply {
                isClickable = true
                setTag(
                    R.id.GROUP_ID_TAG_KEY, onCall
                )
                setOnClickListener {
                    resetManualTake()
                    viewHolder.swipeLayout.close(true)
                    manualTakeHelper.showTakeConfirmation(onCall)
                }
            }

            viewHolder.clearTakeSwipeBtn.apply {
                isClickable = true
                setTag(
                    R.id.GROUP_ID_TAG_KEY, onCall
                )
                setOnClickListener {
                    resetManualTake()
                    viewHolder.swipeLayout.close(true)
                    manualTakeHelper.showTakeConfirmation(onCall)
                }
            }
            // Runs after the listeners are set and receives every button and icon, so the manager
            // decides the final take-related state of the row.
            manualTakeHelper.buildClientBindTakeUI(
                viewHolder.teamTv,
                viewHolder.policyTv,
                viewHolder.takeOnCallSwipeBtn,
                viewHolder.takeBackSwipeBtn,
                viewHolder.clearTakeSwipeBtn,
                viewHolder.oncallOrganizationIc,
                viewHolder.offcallOrganizationIc,
                onCall
            )

            viewHolder.swipeLayout.apply {
                showMode = SwipeLayout.ShowMode.LayDown
                // The right edge drags open bottomWrapperRight, and LayDown leaves that wrapper
                // fixed while the surface slides.
                addDrag(
                    SwipeLayout.SwipeEdge.Right,
                    viewHolder.bottomWrapperRight
                )
            }

            // Track the swipe action
            if (OnCallManager.getSavedOnCallPreference() && !OnCallManager.sessionFlag && position == 0) {
                // Any intercepted touch on the tracked row resets the manual-take state, which
                // also stops its timers.
                viewHolder.swipeLayout.let { swipeLayout ->
                    swipeLayout.callback = object : VOSwipeLayout.SwipeCallback {
                        override fun onTouchIntercepted() {
                            resetManualTake()
                        }
                    }
                    // Stored globally so resetManualTake, possibly called from another row's
                    // button, can stop timers on this layout.
                    OnCallManager.swipeLayout = swipeLayout
                    attachSwipeLayout(swipeLayout)
                }
            }

            // Lets itemManager, the same manager that closes other rows, track this view's open
            // state by position.
            itemManager.bindView(viewHolder.itemView, position)
        }
    }

    /**
     * Timers are keyed by preferenceKey, the same key resetManualTake uses when it resets
     * them.
     */
    private fun attachSwipeLayout(swipeLayout: SwipeLayout) {
        // A null activity from the weak reference is passed through unchanged.
        SwipeLayoutTimers.startTimers(
            swipeLayout,
            activity.get(),
            OnCallManager.preferenceKey
        )
    }

    /**
     * Every row shares one view type, given by a resource id.
     */
    override fun getItemViewType(position: Int) = R.id.item_user_detail_on_call_policy_parent

    /**
     * A null list yields zero rows.
     */
    override fun getItemCount() = onCalls?.size ?: 0
}
