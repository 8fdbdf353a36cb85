/*
 * Shows the incident list screen. Three cursor loaders (ids 110, 111 and 112) query triggered,
 * acknowledged and resolved incidents for the selected tab. onLoadFinished then merges the cursors
 * that the current tab's state filters allow into one adapter cursor, and refreshes counts, labels
 * and the empty view. Tab choice, state filters and sort order live in an IncidentListTabConfig
 * that is saved as JSON on pause and reloaded when tabs are built. Acknowledge and reroute actions
 * pass through a FIFO queue of pending tasks: each marks rows as updating in the content provider,
 * sends a request with a 10 second timeout, and clears the mark in the callback. A filter popup
 * and an actions bottom sheet are rebuilt after recreation from flags saved in the instance state.
 */
package app.teams

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.MergeCursor
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.view.ViewCompat
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Lifecycle
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson

import com.quabero.androidclient.MaintenanceModeListActivity
import com.quabero.androidclient.ManualIncidentCreationActivity
import com.quabero.androidclient.PeoplePoliciesPickerActivity
import com.quabero.androidclient.R
import com.quabero.androidclient.VOActionableSection
import com.quabero.androidclient.VOBottomSheetAction
import com.quabero.androidclient.QuabeRoActivity
import com.quabero.androidclient.QuabeRoApplication
import com.quabero.androidclient.adapters.swipelayout.adapters.SwipeLayout
import com.quabero.androidclient.common.VOAnalytics
import com.quabero.androidclient.data.DataContract
import com.quabero.androidclient.data.QuabeRoProvider
import com.quabero.androidclient.networking.vomessage.VOAckIncidentsRequest
import com.quabero.androidclient.networking.vomessage.VOMessage
import com.quabero.androidclient.networking.vomessage.VORequest
import com.quabero.androidclient.networking.vomessage.VORerouteIncidentRequest

import app.activity.ActionBottomSheet
import app.activity.TopPopupWindow

import app.activation.BridgeStateCache
import app.activation.IncidentListTabConfig
import app.activation.SwipeLayoutTimers
import app.activation.TabConfigStore
import app.activation.TeamUserRequests

import app.settings.Feature
import app.settings.FilterPrefs

import app.dialogs.AckWarningDialogFragment

import app.common.BundleStore
import app.common.Coroutine
import app.common.IncidentUiHelper
import app.common.TimelineRenderer

import adapters.IncidentListAdapter

import app.roster.EscalationPolicy
import app.roster.Person
import app.roster.UserPrefs

import listeners.IncidentActionListener
import listeners.IncidentListListener
import listeners.IncidentTabListener
import listeners.FilterState
import listeners.SortOrder

import app.session.AckState

import app.broadcast.RequestFactory

import kotlinx.coroutines.Dispatchers

import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedList

import org.slf4j.LoggerFactory

/**
 * Implements the list, tab, ack-warning and incident-action callbacks, so the adapter, the tab
 * host and the confirm dialog all call back into this one fragment. The fields below are shared
 * between loader callbacks, UI listeners and request callbacks.
 */
class IncidentListFragment : BaseCursorFragment(), IncidentListListener, IncidentTabListener, AckWarningDialogFragment.AckWarningListener, IncidentActionListener {

    /**
     * Latest cursors delivered by loaders 110, 111 and 112, replaced on each load.
     * updateMergedCursor combines the ones the current state filters select.
     */
    private var triggeredCursor: Cursor? = null
    private var ackedCursor: Cursor? = null
    private var resolvedCursor: Cursor? = null

    /**
     * Name of the selected tab's filter: the ME filter name, the ALL filter name, or a team name
     * taken from the tab map. It keys lookups into tabConfig and shapes the loader selection.
     */
    private var currentFilter: String = FilterPrefs.getViewMode(QuabeRoApplication.getInstance())

    /**
     * Assigned by loadTabConfig (through loadTabs) or by restoreTabState. Reading it earlier
     * throws, which is why onCreate loads tabs before a filter popup is restored.
     */
    private lateinit var tabConfig: IncidentListTabConfig

    /**
     * Row counts of the three loader cursors, set in onLoadFinished; each is 0 when a loader
     * delivers null.
     */
    private var triggeredCount: Int = 0
    private var resolvedCount: Int = 0
    private var ackedCount: Int = 0
    /**
     * Triggered rows whose multi_responder_acked_by list names the current user. It is subtracted
     * from triggeredCount to get how many incidents Ack All still acts on.
     */
    private var multiResponderAckedCount: Int = 0

    /**
     * Non-null only between onAttach and onDetach. Loader starts and provider updates are skipped
     * while it is null.
     */
    private var hostActivity: Activity? = null

    /**
     * Kept so onLoadFinished can refresh the Ack All row's tappable state and subtitle while the
     * sheet is open.
     */
    private var ackAllAction: VOBottomSheetAction? = null

    private val handler : Handler = Handler()

    /**
     * Incident chosen for reroute. It is held across the people picker round trip and read back in
     * onActivityResult.
     */
    private var rerouteIncidentId: String? = null

    private var incidentAdapter: IncidentListAdapter? = null

    /**
     * Lazily filled by getTabs; keys are tab positions starting at 0.
     */
    private var tabsMap: HashMap<Number, String>? = null

    /**
     * Selections from the people picker, kept so the reroute success dialog can list their names.
     */
    private var selectedUsers: List<Person>? = null
    private var selectedPolicies: List<EscalationPolicy>? = null

    /**
     * Ack All task built by prepareAckAll while the confirm dialog is shown. onAck enqueues a copy
     * of it and clearPendingAck drops it.
     */
    private var pendingAckTask: AckTask? = null

    private var recyclerView: RecyclerView? = null

    /**
     * Position last reported by onItemClick. -1 means none, and only values above 0 are scrolled
     * to after a load.
     */
    private var scrollPosition: Int = -1

    /**
     * Header row of the filter popup showing the current filter label; it is updated on each load.
     */
    private var actionableSection: VOActionableSection? = null


    /**
     * Checkbox rows of the open filter popup. Their labels are refreshed with new counts on each
     * load, and their checked states are read back when one is tapped.
     */
    private var triggeredFilterView: View? = null
    private var ackedFilterView: View? = null
    private var resolvedFilterView: View? = null



    private var emptyListLayout: LinearLayout? = null
    private var emptyListTitle: TextView? = null

    /**
     * Non-null while a sheet exists. onStop and onSaveInstanceState use it to decide whether the
     * sheet must be restored.
     */
    private var actionsSheet: ActionBottomSheet? = null
    /**
     * Non-null only while the popup is showing. The dismiss listener nulls it, and
     * onSaveInstanceState stores that as the filters flag.
     */
    private var filterPopup : TopPopupWindow? = null

    private var filterToolbarText: TextView? = null
    private lateinit var filterToolbar: View

    private var swipeLayout: SwipeLayout? = null

    private var layoutChangeListener: View.OnLayoutChangeListener? = null

    /**
     * Set by disableFirstRunTip so the layout listener never shows the swipe hint again for this
     * instance.
     */
    private var firstRunTipDisabled = false

    /**
     * Tag shared by the confirm dialog and dismissBottomSheet, so a new confirm dialog first
     * removes any earlier one.
     */
    private val DIALOG_TAG: String = "errorDialog"

    private val firstRunPrefKey: String = Feature.getFirstRunKey()

    /**
     * FIFO queue of actions; processPendingTasks drains it completely each time it runs.
     */
    private val pendingTasks: LinkedList<PendingTask> = LinkedList()

    /**
     * Removes any further posted copies of itself before draining the task queue. onPause cancels
     * it.
     */
    private val refreshRunnable = object : Runnable {
        override fun run() {
            handler.removeCallbacks(this)
            processPendingTasks()
        }
    }

    enum class TaskType {
        ACK,
        ROUTE,
        ESCALATE
    }

    /**
     * Base for queued actions. The type drives the branch taken in processPendingTasks, and the
     * ids name incidents by the incident_name column in the provider.
     */
    abstract inner class PendingTask {
        private var incidentIds: Array<out String?>? = null

        abstract fun getType(): TaskType

        fun getIncidentIds(): Array<out String?>? {
            return incidentIds
        }

        fun setIncidentIds(incidentIds: Array<out String?>?) {
            this.incidentIds = incidentIds
        }
    }

    /**
     * An acknowledge or resolve of the given incidents. entityIds only gates whether
     * processPendingTasks sends anything.
     */
    private inner class AckTask(val resolve: Boolean, incidentId: Array<out String?>, val entityIds: Array<out String?>) : PendingTask() {

        init {
            setIncidentIds(incidentId)
        }

        override fun getType(): TaskType {
            return TaskType.ACK
        }

        /**
         * Marks the task's incidents as updating before the request is sent, so the list can
         * reflect the pending action.
         */
        fun dispatchAck() {
            updateIncidentsUpdating(1, this.getIncidentIds())
        }
    }

    //FOR REROUTE
    private inner class RouteTask(incidentIds: Array<out String?>?, val escalationPolicyNames: List<String>, val userIds: List<String>) : PendingTask() {

        override fun getType(): TaskType {
            return TaskType.ROUTE
        }

        /**
         * Marks the incidents as updating as soon as the task is constructed, using the
         * constructor argument. The flag is therefore already set when enqueueRoute drains the
         * queue.
         */
        init {
            updateIncidentsUpdating(1, incidentIds)
            setIncidentIds(incidentIds)
        }
    }

    /**
     * Builds the filter text for the toolbar and the popup header. When all three state filters
     * are on, it shows one All label with the total. Otherwise it shows one label per selected
     * state, in Triggered, Acknowledged, Resolved order, joined by ", ". Example: filters
     * Triggered and Resolved with counts 4 and 2 give the triggered label formatted with 4, a
     * comma, then the resolved label formatted with 2.
     */
    private fun getFilterLabel(): String {
        val stateFilters = tabConfig.getStateFilters(currentFilter)
        val totalCount = triggeredCount + ackedCount + resolvedCount

        return if (stateFilters.size == 3) {
            String.format(getStringOr(R.string.all_filter_with_count, "All (${totalCount})"), totalCount)
        } else {
            val parts = ArrayList<String>(stateFilters.size)

            if (stateFilters.contains(FilterState.Triggered.filterName)) {
                parts.add(String.format(getStringOr(R.string.triggered_filter_with_count, "Triggered (${triggeredCount})"), triggeredCount))
            }
            if (stateFilters.contains(FilterState.Acknowledged.filterName)) {
                parts.add(String.format(getStringOr(R.string.acked_filter_with_count, "Acknowledged (${ackedCount})"), ackedCount))
            }
            if (stateFilters.contains(FilterState.Resolved.filterName)) {
                parts.add(String.format(getStringOr(R.string.resolved_filter_with_count, "Resolved (${resolvedCount})"), resolvedCount))
            }

            parts.joinToString(", ")
        }
    }



    /**
     * Sums the counts of only the selected states, and shows the empty layout when that sum is 0,
     * even if other states still have rows. Example: Acknowledged alone, with ackedCount 0 and
     * triggeredCount 3, shows the empty view.
     */
    private fun updateEmptyView(stateFilters: Set<String>) {
        var listCount = 0
        if (stateFilters.contains(FilterState.Triggered.filterName)) {
            listCount += triggeredCount
        }
        if (stateFilters.contains(FilterState.Acknowledged.filterName)) {
            listCount += ackedCount
        }
        if (stateFilters.contains(FilterState.Resolved.filterName)) {
            listCount += resolvedCount
        }
        if (listCount == 0) {
            emptyListLayout?.visibility = View.VISIBLE
            emptyListTitle?.text = getEmptyTitle(stateFilters)
        } else {
            emptyListLayout?.visibility = View.GONE
        }
    }

    /**
     * Collects every unacked row of the adapter's current merged cursor into pendingAckTask and
     * returns the count used by the confirm dialog. It returns 0 without building a task when the
     * Triggered filter is off, or when the cursor is missing or empty.
     */
    private fun prepareAckAll(): Int {
        val filters = tabConfig.getStateFilters(currentFilter)
        if (!filters.contains(FilterState.Triggered.filterName)) {
            return 0
        }

        val cursor = incidentAdapter?.cursor ?: return 0 // Early return if cursor is null

        if (cursor.moveToFirst()) {
            val entityIds = mutableListOf<String>()
            val incidentIds = mutableListOf<String>()

            // Rows from the acknowledged and resolved cursors are also in the merged cursor, so
            // the phase check keeps only unacked ones.
            do {
                val alertPhase = cursor.getString(cursor.getColumnIndex("current_alert_phase"))
                if (alertPhase == TimelineRenderer.IncidentPhase.unacked.value) {
                    entityIds.add(cursor.getString(cursor.getColumnIndex("entity_id")))
                    incidentIds.add(cursor.getString(cursor.getColumnIndex("incident_name")))
                }
            } while (cursor.moveToNext())

            pendingAckTask = AckTask(false, incidentIds.toTypedArray(), entityIds.toTypedArray())

            // The count comes from the loader counts rather than from this scan. Example: 5
            // triggered rows, 2 of them already multi-responder acked by this user, returns 3.
            return triggeredCount - multiResponderAckedCount
        }

        return 0
    }

    /**
     * Combines the cursors of the selected states, in triggered, acknowledged, resolved order,
     * into a MergeCursor and swaps it into the adapter. Nothing is swapped if any held cursor is
     * already closed, or if no selected cursor has loaded yet; the adapter then keeps its previous
     * cursor.
     */
    private fun updateMergedCursor(stateFilters: Set<String>) {
        val cursorsToMerge = mutableListOf<Cursor>()

        if (stateFilters.contains(FilterState.Triggered.filterName) && triggeredCursor != null) {
            cursorsToMerge.add(triggeredCursor!!)
        }
        if (stateFilters.contains(FilterState.Acknowledged.filterName) && ackedCursor != null) {
            cursorsToMerge.add(ackedCursor!!)
        }
        if (stateFilters.contains(FilterState.Resolved.filterName) && resolvedCursor != null) {
            cursorsToMerge.add(resolvedCursor!!)
        }

        var mergedCursor: MergeCursor? = null
        if (triggeredCursor?.isClosed == true || ackedCursor?.isClosed == true || resolvedCursor?.isClosed == true) {
            return
        }
        if (cursorsToMerge.isNotEmpty()) {
            mergedCursor = MergeCursor(cursorsToMerge.toTypedArray())
            incidentAdapter?.swapCursor(mergedCursor)
        }
    }

    private fun dismissFilters() {
        filterPopup?.dismiss()
        filterPopup = null
    }

    /**
     * Fills pendingAckTask first, then uses the same count as the format argument for both the
     * title and the message before showing the confirm dialog.
     */
    private fun showAckAllDialog() {
        val multiResponderAckCount = prepareAckAll()

        val resource = resources
        val dialogTitle = String.format(resource.getString(R.string.dialog_title_about_to_ack), multiResponderAckCount)
        val dialogMessage = String.format(resource.getString(R.string.dialog_message_about_to_ack), multiResponderAckCount)
        val cancelString = resource.getString(R.string.dialog_negative_cancel)
        val approveString = resource.getString(R.string.ack_all)

        showConfirmDialog(dialogTitle, dialogMessage, cancelString, approveString)
    }

    /**
     * Saves the tab config on every pause so filter and sort changes survive restarts;
     * loadTabConfig reads it back.
     */
    override fun onPause() {
        super.onPause()

        TabConfigStore.saveConfigJson(
            QuabeRoApplication.getInstance(),
            Gson().toJson(tabConfig)
        )

        handler.removeCallbacks(refreshRunnable)
    }

    /**
     * Queues the route task, whose constructor already marks the incidents as updating, and drains
     * the queue right away.
     */
    private fun enqueueRoute(
        incidentIds: Array<out String?>?,
        escalationPolicyNames: List<String>,
        userIds: List<String>
    ) {
        pendingTasks.add(RouteTask(incidentIds, escalationPolicyNames, userIds))
        processPendingTasks()
    }

    /**
     * Handles every queued task in order until the queue is empty. ROUTE and ESCALATE skip tasks
     * with no ids, and ACK skips tasks with no entity ids. Skipped tasks are dropped, not
     * requeued.
     */
    private fun processPendingTasks() {
        while (pendingTasks.peek() != null) {
            val task = pendingTasks.poll()
            when (task.getType()) {
                TaskType.ROUTE -> {
                    if (!task.getIncidentIds().isNullOrEmpty()) {
                        // Only RouteTask reports the ROUTE type in this class, so the cast holds
                        // for tasks queued here.
                        val routeTask = task as RouteTask
                        val escalationPolicyNames = routeTask.escalationPolicyNames
                        // Null ids are dropped before sending. The updating flag is still cleared
                        // with the task's original array in both callbacks.
                        val data = task.getIncidentIds()?.filterNotNull()?.toTypedArray()

                        VORerouteIncidentRequest(
                            data,
                            escalationPolicyNames,
                            routeTask.userIds,
                            false,
                            object : VORequest.Callback {
                                override fun onEvent(p0: Int, p1: String, p2: VOMessage, p3: Any) {}

                                override fun onError(p0: Int, p1: String, p2: VOMessage?, p3: Any?) {
                                    updateIncidentsUpdating(0, routeTask.getIncidentIds())
                                    context?.let {
                                        Toast.makeText(
                                            it,
                                            it.getString(R.string.incident_action_error_msg),
                                            Toast.LENGTH_SHORT
                                        ).show()
                                    }
                                }

                                override fun onSuccess(p0: VOMessage?, p1: Any?) {
                                    updateIncidentsUpdating(0, routeTask.getIncidentIds())
                                    // The dialog names only the first incident id but lists every
                                    // selected user and policy name. The builder yields each name
                                    // followed by ", " before the trailing-comma helper is
                                    // applied.
                                    val incidentId = data?.get(0)
                                    val builder = StringBuilder()

                                    selectedUsers?.forEach { user -> builder.append("${user.name}, ") }
                                    selectedPolicies?.forEach { policy -> builder.append("${policy.name}, ") }

                                    val message = IncidentUiHelper.stripTrailingComma(builder.toString())

                                    activity?.let {
                                        IncidentUiHelper.showOkDialog(
                                            it,
                                            "Reroute Incident #$incidentId",
                                            "Incident #$incidentId has been rerouted to $message"
                                        )
                                    }
                                }
                            }
                        ).apply {
                            // Same 10000 ms timeout as ack requests; either callback then clears
                            // the updating flag.
                            timeoutIn(10000L)
                            post()
                        }

                        analytics.trackButtonPress("route_incident")
                    }
                }
                TaskType.ACK -> {
                    // Sends through sendAckRequest, whose callbacks clear the updating flag that
                    // dispatchAck set before queuing.
                    val ackTask = task as AckTask
                    if (!ackTask.entityIds.isEmpty()) {
                        sendAckRequest(ackTask.resolve, task.getIncidentIds())
                        analytics.trackButtonPress("ack_incident")
                    }
                }
                TaskType.ESCALATE -> {
                    if (!task.getIncidentIds().isNullOrEmpty()) {
                        // Spreads the non-empty id array into the escalate call.
                        RequestFactory.escalateIncidents(*task.getIncidentIds()!!)
                        analytics.trackButtonPress("escalate_incident")
                    }
                }
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // A sheet the user already closed is forgotten, so only one open at stop counts as showing.
        if (actionsSheet?.isAdded != true) actionsSheet = null
        // Dismiss Actions Sheet if it's open.
        actionsSheet?.dismissAllowingStateLoss()
        // Only dismissed here; the popup's dismiss listener is what nulls the field.
        filterPopup?.dismiss()
    }

    /**
     * Ids 110, 111 and 112 load triggered, acknowledged and resolved incidents; onCreateLoader
     * sets the phase argument from the id. Each start or restart re-runs all three queries with
     * the current filter and sort.
     */
    private fun restartLoaders() {
        initLoader(110)
        initLoader(111)
        initLoader(112)
    }

    override fun onResume() {
        super.onResume()
        analytics.trackPageView(IncidentListFragment::class.java.simpleName)

        restartLoaders()
    }

    /**
     * The checks run in order. Off the ME tab, Ack All is disabled whatever the counts. On it, Ack
     * All is enabled only while triggered incidents remain that this user has not already
     * multi-responder acked. Example: 3 triggered with 3 such acks gives the "none" subtitle.
     */
    private fun getAckAllState(): Pair<Boolean, String> {
        return when {
            currentFilter != Feature.IncidentListFilter.ME.filterName ->
                Pair(false, getStringOr(R.string.ack_all_sheet_desc_yours, "You must be on the \"Yours\" Tab to Ack All"))

            triggeredCount - multiResponderAckedCount > 0 ->
                Pair(true, getStringOr(R.string.ack_all_sheet_desc, "Acknowledge All of Your Triggered Incidents"))

            else ->
                Pair(false, getStringOr(R.string.ack_all_sheet_desc_none, "You have no Triggered Incidents"))
        }
    }

    /**
     * Remembers the incident, then opens the people picker either directly or, for a mobilize
     * action, only after the user confirms the warning dialog. Cancel does nothing.
     */
    fun onRerouteRequested(incidentId: String, isMobilizeAction: Boolean) {
        rerouteIncidentId = incidentId

        if (!isMobilizeAction) {
            openPeoplePicker()
        } else {
            activity?.let {
                IncidentUiHelper.showConfirmDialog(
                    it,
                    "Reroute Incident #$incidentId",
                    it.getString(R.string.mm_reroute_warn),
                    { openPeoplePicker() },
                    {},
                    okTextRes = R.string.reroute_action
                )
            }
        }
    }

    /**
     * Dismisses and removes the dialog tagged DIALOG_TAG. The transaction is committed only while
     * the activity is neither finishing nor destroyed.
     */
    private fun dismissBottomSheet() {
        val manager = fragmentManager
        val transaction = manager?.beginTransaction()
        val currentDialog = manager?.findFragmentByTag(DIALOG_TAG) as DialogFragment?
        currentDialog?.let { dialog ->
            dialog.dismiss()
            transaction?.remove(dialog)
        }
        activity?.takeIf { !it.isFinishing && !it.isDestroyed }?.apply {
            transaction?.commit()
        }
    }

    /**
     * Sets is_updating to the given value on every entity row whose incident_name is among the
     * ids. A value of 1 stamps action_timestamp with the current time; any other value resets it
     * to 0. The placeholder count matches the array length, so each id binds to one ?. A null
     * array throws, and nothing is written while the fragment is detached.
     */
    private fun updateIncidentsUpdating(isUpdating: Int, incidentIds: Array<out String?>?) {
        val values = ContentValues()
        values.put("is_updating", isUpdating)

        if (isUpdating == 1) {
            values.put("action_timestamp", System.currentTimeMillis())
        } else {
            values.put("action_timestamp", 0)
        }

        val placeholders = QuabeRoProvider.placeholders(incidentIds!!.size)
        val clause = "incident_name IN ($placeholders)"

        hostActivity?.let {
            QuabeRoApplication.getInstance().contentResolver.update(
                DataContract.EntitiesColumns.CONTENT_URI,
                values,
                clause,
                incidentIds
            )
        }
    }


    /**
     * Chooses the tab config. No stored JSON, or JSON that parses to null, builds fresh tabs.
     * Stored tabs that differ from the current ones are merged. Otherwise the stored config is
     * used as is.
     */
    private fun loadTabConfig(tabs: HashMap<Number, String>) {
        val configJson = TabConfigStore.getConfigJson(
            QuabeRoApplication.getInstance()).orEmpty()

        if (configJson.isEmpty()) {
            tabConfig = TabConfigStore.buildTabs(tabs)
            return
        }

        val parsed = Gson().fromJson(configJson, IncidentListTabConfig::class.java)
        tabConfig = when {
            parsed == null -> TabConfigStore.buildTabs(tabs)
            TabConfigStore.hasTabsChanged(tabs, parsed) -> TabConfigStore.mergeStoredTabs(tabs, parsed)
            else -> parsed
        }
    }

    /**
     * Any dialog already under DIALOG_TAG is removed first. The new one is shown under the same
     * tag with this fragment as its listener.
     */
    private fun showConfirmDialog(dialogTitle: String, dialogMessage: String, cancelString: String, approveString: String) {
        dismissBottomSheet()

        val dialog = AckWarningDialogFragment.newInstance(
            dialogTitle,
            dialogMessage,
            cancelString,
            approveString,
            this@IncidentListFragment
        )

        val transaction = requireFragmentManager().beginTransaction()

        dialog.show(transaction, DIALOG_TAG)
    }

    /**
     * Builds the actions sheet each time it is shown. Create incident is always present.
     * Maintenance mode needs the admin or alert-admin role. Ack All is hidden when the
     * disableincidentallactions flag is on, and when protectresolveall is on only admins see it.
     */
    private fun showActionsSheet() {
        activity?.let { act ->
            val titleText = IncidentUiHelper.getStringOrDefault(act, R.string.manage_incidents)

            actionsSheet = ActionBottomSheet.Factory.newInstance(titleText) { layout, sheet ->
                val factory = ActionBottomSheet.Factory
                val utils = IncidentUiHelper

                val manualIncident = factory.createAction(
                    act,
                    utils.getStringOrDefault(act, R.string.create_manual_incident),
                    utils.getStringOrDefault(act, R.string.create_an_incident),
                    R.attr.plusImage
                )
                manualIncident.setOnClickListener {
                    // Request code 2 is started on the activity, so its result is delivered to the
                    // activity.
                    act.startActivityForResult(Intent(act, ManualIncidentCreationActivity::class.java), 2)
                    sheet.get()?.dismiss()
                }
                layout?.addView(manualIncident)

                val teamAdmin = TeamUserRequests

                if (teamAdmin.isAdmin() || teamAdmin.hasAlertAdminRole()) {
                    val maintenanceMode = factory.createAction(
                        act,
                        utils.getStringOrDefault(act, R.string.maintenance_mode),
                        utils.getStringOrDefault(act, R.string.manage_and_create_mm),
                        R.attr.wrenchImage
                    )
                    maintenanceMode.setOnClickListener {
                        act.startActivity(Intent(act, MaintenanceModeListActivity::class.java))
                        sheet.get()?.dismiss()
                    }
                    layout?.addView(maintenanceMode)
                }

                val filterPrefs = FilterPrefs

                if (!filterPrefs.isFeatureEnabled(Feature.FeatureFlag.disableincidentallactions.name) &&
                    (!filterPrefs.isFeatureEnabled(Feature.FeatureFlag.protectresolveall.name) || teamAdmin.isAdmin())) {
                    // Enabled state and subtitle come from the current counts; onLoadFinished
                    // updates them later through ackAllAction.
                    val (enabled, subtitle) = getAckAllState()

                    ackAllAction = factory.createAction(
                        act,
                        getStringOr(R.string.ack_all_sheet_action, "Ack All of Your Triggered Incidents"),
                        subtitle,
                        R.attr.checkMarkImage,
                        enabled
                    )

                    // The dialog is prepared before the sheet is dismissed, so pendingAckTask is
                    // built from the cursor as it is at tap time.
                    ackAllAction?.setOnClickListener {
                        showAckAllDialog()
                        sheet.get()?.dismiss()
                    }

                    layout?.addView(ackAllAction)
                }
            }

            actionsSheet?.show(act.supportFragmentManager, "com.quabero.androidclient.VORoundedBottomSheet")

        }
    }

    /**
     * Builds and shows the filter popup: a header with the current filter label, three state rows
     * checked according to the tab's state filters, and newest/oldest sort rows. Each change
     * updates tabConfig and restarts the loaders, whose results then refresh the row labels and
     * the header.
     */
    private fun showFilterPopup() {
        context?.let { ctx ->
            filterPopup = TopPopupWindow.Factory.create(ctx)

            val statefilters = tabConfig.getStateFilters(currentFilter)

            val factory = ActionBottomSheet.Factory
            triggeredFilterView = factory.createStateAction(
                ctx,
                String.format(getStringOr(R.string.triggered_filter_with_count, "Triggered (${triggeredCount})"), triggeredCount),
                statefilters.contains(FilterState.Triggered.filterName)
            )
            ackedFilterView = factory.createStateAction(
                ctx,
                String.format(getStringOr(R.string.acked_filter_with_count, "Acknowledged (${ackedCount})"), ackedCount),
                statefilters.contains(FilterState.Acknowledged.filterName)
            )
            resolvedFilterView = factory.createStateAction(
                ctx,
                String.format(getStringOr(R.string.resolved_filter_with_count, "Resolved (${resolvedCount})"), resolvedCount),
                statefilters.contains(FilterState.Resolved.filterName)
            )

            // Reads all three checkbox states so the whole selection, not just the tapped row, is
            // written to the tab.
            fun getCheckedStates(): Set<FilterState> {
                val selected = mutableSetOf<FilterState>()
                if (triggeredFilterView?.findViewById<CheckBox>(R.id.check_box)?.isChecked == true) {
                    selected.add(FilterState.Triggered)
                }

                if (ackedFilterView?.findViewById<CheckBox>(R.id.check_box)?.isChecked == true) {
                    selected.add(FilterState.Acknowledged)
                }

                if (resolvedFilterView?.findViewById<CheckBox>(R.id.check_box)?.isChecked == true) {
                    selected.add(FilterState.Resolved)
                }
                return selected
            }

            // At least one state filter always stays checked
            triggeredFilterView?.setOnClickListener {
                val checkBox = it?.findViewById<CheckBox>(R.id.check_box) ?: return@setOnClickListener
                // Example: Triggered checked, Acknowledged and Resolved unchecked; tapping
                // Triggered returns here and nothing changes.
                if (checkBox.isChecked &&
                    ackedFilterView?.findViewById<CheckBox>(R.id.check_box)?.isChecked == false &&
                    resolvedFilterView?.findViewById<CheckBox>(R.id.check_box)?.isChecked == false) {
                    return@setOnClickListener
                }

                checkBox.isChecked = !checkBox.isChecked
                applyStateFilters(getCheckedStates())
            }

            ackedFilterView?.setOnClickListener {
                val checkBox = it?.findViewById<CheckBox>(R.id.check_box) ?: return@setOnClickListener
                if (checkBox.isChecked &&
                    triggeredFilterView?.findViewById<CheckBox>(R.id.check_box)?.isChecked == false &&
                    resolvedFilterView?.findViewById<CheckBox>(R.id.check_box)?.isChecked == false) {
                    return@setOnClickListener
                }

                checkBox.isChecked = !checkBox.isChecked
                applyStateFilters(getCheckedStates())
            }

            resolvedFilterView?.setOnClickListener {
                val checkBox = it?.findViewById<CheckBox>(R.id.check_box) ?: return@setOnClickListener
                if (checkBox.isChecked &&
                    triggeredFilterView?.findViewById<CheckBox>(R.id.check_box)?.isChecked == false &&
                    ackedFilterView?.findViewById<CheckBox>(R.id.check_box)?.isChecked == false) {
                    return@setOnClickListener
                }
                checkBox.isChecked = !checkBox.isChecked
                applyStateFilters(getCheckedStates())
            }

            actionableSection = VOActionableSection.create(ctx, getSubtitle())
            actionableSection?.setOnClickListener { dismissFilters() }

            filterPopup?.addActionView(actionableSection!!)
            filterPopup?.addActionView(factory.createSectionHeader(ctx, IncidentUiHelper.getStringOrDefault(ctx, R.string.incident_state)))
            filterPopup?.addActionView(triggeredFilterView!!)
            filterPopup?.addActionView(ackedFilterView!!)
            filterPopup?.addActionView(resolvedFilterView!!)

            val sortLabel = factory.createSectionHeader(ctx, IncidentUiHelper.getStringOrDefault(ctx, R.string.sort))
            filterPopup?.addActionView(sortLabel)

            val currentOrder = tabConfig.getSortOrder(currentFilter)

            val newestStateAction = factory.createStateAction(
                ctx,
                IncidentUiHelper.getStringOrDefault(ctx, R.string.newest),
                currentOrder == SortOrder.Desc
            )
            val oldestStateAction = factory.createStateAction(
                ctx,
                IncidentUiHelper.getStringOrDefault(ctx, R.string.oldest),
                currentOrder == SortOrder.Asc
            )

            fun getCheckboxFromView(view: View?): CheckBox? {
                return view?.findViewById(R.id.check_box)
            }

            // The sort rows act as a radio pair. Tapping the checked row does nothing; tapping the
            // other checks it, unchecks its partner, and applies the order.
            newestStateAction.setOnClickListener {
                val newestCheckBox = getCheckboxFromView(it) ?: return@setOnClickListener
                if (newestCheckBox.isChecked) return@setOnClickListener
                newestCheckBox.isChecked = !newestCheckBox.isChecked
                val oldestCheckBox = getCheckboxFromView(oldestStateAction)
                oldestCheckBox?.isChecked = !newestCheckBox.isChecked
                applySortOrder(SortOrder.Desc)
            }

            oldestStateAction.setOnClickListener {
                val oldestCheckBox = getCheckboxFromView(it) ?: return@setOnClickListener
                if (oldestCheckBox.isChecked) return@setOnClickListener
                oldestCheckBox.isChecked = !oldestCheckBox.isChecked
                val newestCheckBox = getCheckboxFromView(newestStateAction)
                newestCheckBox?.isChecked = !oldestCheckBox.isChecked
                applySortOrder(SortOrder.Asc)
            }

            filterPopup?.addActionView(newestStateAction)
            filterPopup?.addActionView(oldestStateAction)

            // On API 24 the popup is placed manually below the toolbar
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N) {
                // Example: a toolbar whose top is at y 200 with height 56 puts the popup at y 256.
                val location = IntArray(2)
                filterToolbar.getLocationInWindow(location)
                filterPopup?.showAtLocation(requireActivity().window.decorView, 0, 0, location[1] + filterToolbar.height)
            } else {
                // Offsetting by minus the toolbar height moves the drop-down up by one toolbar
                // height from its usual place under the anchor.
                filterPopup?.showAsDropDown(filterToolbar, 0, -filterToolbar.height)
            }

            // Dismissal through either path ends with filterPopup null, which onSaveInstanceState
            // reads as not showing.
            filterPopup?.onDismiss = { dismissFilters() }
            filterPopup?.setOnDismissListener { filterPopup = null }
        }
    }

    /**
     * Writes the selected filter names to the current tab and reloads; the write is skipped if no
     * tab matches currentFilter. The change is persisted with the rest of tabConfig in onPause.
     */
    fun applyStateFilters(selectedStates: Set<FilterState>) {
        tabConfig.findTab(currentFilter)?.apply {
            val stateFilters = selectedStates.map { it.filterName }.toSet()

            this.stateFilters = stateFilters
        }

        restartLoaders()

        trackView()
    }

    fun applySortOrder(selectedOrder: SortOrder) {
        // Only the current tab's order changes; onCreateLoader reads it to build the ORDER BY
        // suffix.
        tabConfig.findTab(currentFilter)?.sortOrder = selectedOrder
        restartLoaders()
    }

    /**
     * Sends one ack or resolve request for all non-null ids, under an analytics span named after
     * the action. The note text is set only for acks. Either callback clears the updating flag on
     * the original ids. Errors also show a toast and record the error type, or TIMEOUT for
     * timeouts, against the span.
     */
    private fun sendAckRequest(isResolve: Boolean, incidentIdList: Array<out String?>?) {
        val analyticsInstance = VOAnalytics.getInstance()
        val span = if (isResolve) "resolveIncident" else "ackIncident"

        analyticsInstance.startSpan(span)

        val incidentIds = ArrayList<String>(incidentIdList?.size ?: 0)
        incidentIdList?.forEach { incidentId -> incidentId?.let { incidentIds.add(it) } }

        val eventNameForLookup = span
        VOAckIncidentsRequest(
            if (isResolve) "" else "Acked via Android",
            isResolve,
            incidentIds,
            object : VORequest.Callback {
                override fun onError(type: Int, message: String, response: VOMessage?, extra: Any?) {
                    context?.let { Toast.makeText(it, it.getString(R.string.incident_action_error_msg), Toast.LENGTH_SHORT).show() }
                    LOG.debug("Error acking incident: $message code: $type")

                    if (type == VORequest.VOREQUEST_ERROR_TIMEOUT) {
                        analyticsInstance.sendTimedEvent(eventNameForLookup, "socketRequestResonse", "TIMEOUT")
                    } else {
                        analyticsInstance.sendTimedEvent(eventNameForLookup, "socketRequestResonse", "$type")
                    }

                    updateIncidentsUpdating(0, incidentIdList)
                }

                override fun onSuccess(result: VOMessage?, extra: Any?) {
                    LOG.debug("Success acking incident")
                    analyticsInstance.sendTimedEvent(eventNameForLookup, "socketRequestResonse", "OK")

                    updateIncidentsUpdating(0, incidentIdList)
                }

                override fun onEvent(actionId: Int, message: String, response: VOMessage, extra: Any) {}
            }
        ).apply {
            timeoutIn(10000L)
            post()
        }
    }


    /**
     * Builds the empty-list title from the selected states; all three use a fixed text. Example:
     * Triggered and Resolved yields "Triggered and Resolved", formatted into the variable-states
     * template.
     */
    private fun getEmptyTitle(stateFilters: Set<String>): String {
        var text: String

        if (stateFilters.size == 3) {
            text = getStringOr(R.string.empty_list_all_states, "Showing Triggered, Acknowledged and Resolved")
        } else {
            var stateFilterText = ArrayList<String>(stateFilters.size)
            if (stateFilters.contains(FilterState.Triggered.filterName)) {
                stateFilterText.add(getStringOr(R.string.triggered, "Triggered"))
            }
            if (stateFilters.contains(FilterState.Acknowledged.filterName)) {
                stateFilterText.add(getStringOr(R.string.ns_ack, "Acknowledged"))
            }
            if (stateFilters.contains(FilterState.Resolved.filterName)) {
                stateFilterText.add(getStringOr(R.string.list_header_title_resolved, "Resolved"))
            }

            text = String.format(getStringOr(R.string.empty_list_variable_states, "Showing "), stateFilterText.joinToString(" and "))
        }

        return text
    }

    /**
     * Formats the filter label into the "showing" template and colors the text from character
     * index 8 to the end.
     */
    private fun getSubtitle(): SpannableStringBuilder {
        val label = getFilterLabel()
        val formatString = getStringOr(R.string.showing_with_value, "Showing: ")
        val formattedMessage = String.format(formatString, label)
        val spannable = SpannableStringBuilder(formattedMessage)
        spannable.setSpan(
            ForegroundColorSpan(resources.getColor(R.color.tealMain)),
            8,
            spannable.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        return spannable
    }

    /**
     * Clearing hostActivity stops initLoader and updateIncidentsUpdating from acting after detach.
     */
    override fun onDetach() {
        super.onDetach()
        this.hostActivity = null
    }

    /**
     * The actions flag is true if the sheet is added, or if it survived onStop while the fragment
     * is now below STARTED; onStop keeps a sheet only if it was open. The bundle is also stored in
     * BundleStore so onCreateView can reopen the filter popup.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("com.quabero.androidclient.fragments.IncidentListFragment.SHOWING_ACTIONS_BOTTOM_SHEET_TAG", actionsSheet?.isAdded == true ||
                (actionsSheet != null && !lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)))
        outState.putBoolean("com.quabero.androidclient.fragments.IncidentListFragment.SHOWING_FILTERS_BOTTOM_SHEET_TAG", filterPopup != null)

        BundleStore.putBundle("IncidentListFragment_BUNDLE_KEY", outState)
    }

    /**
     * Restores at most one overlay: the actions sheet if it was showing. Otherwise, for a filter
     * popup, tabs are loaded now so tabConfig exists before onCreateView reopens the popup.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        setLabel(resources.getString(R.string.fragment_title_incidentlist))

        savedInstanceState?.let {
            if (it.getBoolean("com.quabero.androidclient.fragments.IncidentListFragment.SHOWING_ACTIONS_BOTTOM_SHEET_TAG", false)) {
                showActionsSheet()
            } else if (it.getBoolean("com.quabero.androidclient.fragments.IncidentListFragment.SHOWING_FILTERS_BOTTOM_SHEET_TAG", false) && !this::tabConfig.isInitialized) {
                loadTabs()
            }
        }
    }

    /**
     * Any menu tap closes the filter popup first; only the actions item opens the sheet.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        dismissFilters()
        if (item.itemId == R.id.action_incident_list_actions) {
            showActionsSheet()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Handles the people picker result (request code 6). Selections are read from
     * BridgeStateCache, which openPeoplePicker emptied before launch. A reroute is queued only
     * when at least one user or policy key was picked.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 6 && resultCode == Activity.RESULT_OK && data != null) {

            val selectedUsersIds = ArrayList<String>()
            val teamIds = ArrayList<String>()

            selectedUsers = BridgeStateCache.bridgeItems
            selectedPolicies = BridgeStateCache.presetItems

            selectedUsers!!.forEach { user -> selectedUsersIds.add(user.key) }
            selectedPolicies!!.forEach { policy -> teamIds.add(policy.key) }

            if (selectedUsersIds.size > 0 || teamIds.size > 0) {
                enqueueRoute(arrayOf(rerouteIncidentId), teamIds, selectedUsersIds)
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The context must be an Activity; any other context makes this cast throw.
        this.hostActivity = context as Activity
    }

    /**
     * Shows the actions menu item and hides the generic filter item, since filtering is done
     * through the toolbar popup.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        val actionIncidentList = menu.findItem(R.id.action_incident_list_actions)
        actionIncidentList?.isVisible = true

        val actionFilter = menu.findItem(R.id.action_filter)
        actionFilter?.isVisible = false
    }

    /**
     * Builds the query for all three loader ids; only args[0], the alert phase, differs by id. ME
     * matches rows that page the user, list the user in multi_responder_acked_by, or were acked by
     * the user. ALL matches on phase only. A team tab matches team_names_paged. Sort is
     * incident_timestamp plus the order's SQL suffix.
     */
    override fun onCreateLoader(loaderId: Int, bundle: Bundle?): Loader<Cursor> {
        val username = FilterPrefs.getUsername()
        val sortOrder = tabConfig.getSortOrder(currentFilter)
        var args: Array<String?>
        val sortInfo = "incident_timestamp${sortOrder.getSqlSuffix()}"
        val filterGroupId = currentFilter
        var selection: String?
        when (loaderId) {
            110,
            112,
            111 -> {
                if (filterGroupId == Feature.IncidentListFilter.ME.filterName) {
                    // for yours
                    args = arrayOfNulls(4)
                    // Example for user u1: users_paged LIKE '%#u1#%' and multi_responder_acked_by
                    // LIKE '%u1%'.
                    args[1] = "%#$username#%"
                    args[2] = "%$username%"
                    args[3] = username
                    selection = "current_alert_phase = ? AND ( users_paged LIKE ? OR multi_responder_acked_by LIKE ? OR ack_user = ? ) "
                } else if (filterGroupId == Feature.IncidentListFilter.ALL.filterName) {
                    // get all in company
                    args = arrayOfNulls(1)
                    selection = "current_alert_phase = ?"
                } else {
                    // get for a specific team
                    args = arrayOfNulls(2)
                    val filterBuilder = StringBuilder()
                    filterBuilder.append("current_alert_phase")
                    filterBuilder.append(" = ?")
                    filterBuilder.append(" AND ")
                    filterBuilder.append(" ( ")
                    if (currentFilter.isNotEmpty()) {
                        filterBuilder.append("team_names_paged")
                        filterBuilder.append(" LIKE ?")
                        // Team names are matched with # on both sides; for example, tab Ops binds
                        // '%#Ops#%'.
                        args[1] = "%#$currentFilter#%"
                    } else {
                        LOG.debug("not a member of any groups, so add a group clause that won't return any data")
                        // With no team name the clause is always false and only the phase argument
                        // remains, so the query returns no rows.
                        args = arrayOfNulls(1)
                        filterBuilder.append("'x' = 'y'")
                    }
                    filterBuilder.append(" ) ")
                    selection = filterBuilder.toString()
                }
            }
            else -> {
                args = arrayOfNulls(1)
                selection = "current_alert_phase = ?"
            }
        }

        // 110 binds the UNACKED state, 111 ACKED and 112 RESOLVED.
        args[0] = when (loaderId) {
            110 -> AckState.UNACKED.name
            112 -> AckState.RESOLVED.name
            111 -> AckState.ACKED.name
            else -> ""
        }

        return CursorLoader(
            QuabeRoApplication.getInstance(),
            DataContract.EntitiesColumns.CONTENT_URI,
            null,
            selection,
            args,
            sortInfo
        )
    }

    /**
     * Inflates the list, wires the toolbar to the filter popup and the adapter to this fragment,
     * arms the first-run swipe hint, and reopens a filter popup recorded by onSaveInstanceState.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val incidentListView = inflater.inflate(R.layout.fragment_incident_list, container, false)

        filterToolbar = incidentListView.findViewById<View>(R.id.filter_toolbar).apply {
            setOnClickListener { showFilterPopup() }
        }

        incidentAdapter = IncidentListAdapter(requireActivity(), this, this)

        recyclerView = incidentListView.findViewById(R.id.incident_list)
        ViewCompat.setNestedScrollingEnabled(recyclerView!!, true)
        recyclerView!!.adapter = incidentAdapter
        emptyListLayout = incidentListView.findViewById(R.id.empty_list_view_ll)
        emptyListTitle = incidentListView.findViewById(R.id.empty_list_title_tv)
        filterToolbarText = incidentListView.findViewById(R.id.filter_toolbar_tv)

        // Stored in the companion, so every instance shares the value; it defaults to true when
        // the preference is absent.
        animateOnLayout =
            PreferenceManager.getDefaultSharedPreferences(QuabeRoApplication.getInstance()).getBoolean(Feature.getFirstRunKey(), true)

        if (animateOnLayout && !firstRunTipDisabled) {
            layoutChangeListener = View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
                if (swipeLayout != null) swipeLayout = null
                // Fires once: the flag is cleared before the hint starts, so later layouts do
                // nothing. The first child must be a SwipeLayout or the cast throws.
                if (recyclerView!!.adapter!!.itemCount > 0 && animateOnLayout && !firstRunTipDisabled) {
                    animateOnLayout = false
                    swipeLayout = recyclerView!!.getChildAt(0) as SwipeLayout
                    showSwipeHint(swipeLayout!!)
                }
            }

            // Applying the listener after recyclerview is setup
            recyclerView!!.addOnLayoutChangeListener(layoutChangeListener)
        }

        // Bundle put by onSaveInstanceState. When it says the filter popup was showing, the popup
        // is reopened after 1000 ms.
        val bundle = BundleStore.takeBundle("IncidentListFragment_BUNDLE_KEY")
        if (bundle != null && bundle.getBoolean("com.quabero.androidclient.fragments.IncidentListFragment.SHOWING_FILTERS_BOTTOM_SHEET_TAG", false)) {
            Handler().postDelayed({ showFilterPopup() }, 1000L)
        }

        return incidentListView
    }


    /**
     * Runs on the main dispatcher and only while attached. It creates the loader the first time;
     * later calls restart it so the query is rebuilt with the current filter and sort, unless the
     * loader was abandoned.
     */
    private fun initLoader(loaderId: Int) {
        Coroutine.launch(Dispatchers.Main) {
            hostActivity?.let {
                if (loaderManager.getLoader<Cursor>(loaderId) == null) {
                    loaderManager.initLoader(loaderId, null, this@IncidentListFragment)
                } else {
                    val loader: Loader<Cursor> = loaderManager.getLoader<Cursor>(loaderId)!!

                    if (!loader.isAbandoned) {
                        loaderManager.restartLoader(loaderId, null, this@IncidentListFragment)
                    }
                }
            }
        }
    }


    /**
     * Stores each loader's cursor and count, then refreshes every view that shows counts and
     * rebuilds the merged adapter cursor. Each of the three loaders lands here separately, so the
     * labels can mix new and old counts until all three finish.
     */
    override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor?) {
        when (loader.id) {
            112 -> {
                resolvedCount = data?.count ?: 0
                resolvedCursor = data
            }
            111 -> {
                ackedCount = data?.count ?: 0
                ackedCursor = data
            }
            110 -> {
                triggeredCount = data?.count ?: 0
                triggeredCursor = data

                // Recounted from scratch on each triggered load. multi_responder_acked_by is split
                // on commas and compared as whole entries; for example, "ann,bob" counts for user
                // bob but not for bo.
                multiResponderAckedCount = 0
                data?.let { cursor ->
                    if (cursor.moveToFirst()) {
                        val username = UserPrefs.username
                        do {
                            val multiAcked = cursor.getString(cursor.getColumnIndex("multi_responder_acked_by"))
                            val multiAckedUsers = multiAcked.split(",")
                            if (multiAckedUsers.contains(username)) {
                                multiResponderAckedCount++
                            }
                        } while (cursor.moveToNext())
                    }
                }
            }
        }

        filterToolbarText?.let { textView ->
            textView.text = getFilterLabel()
        }

        actionableSection?.setText(getSubtitle())

        triggeredFilterView?.findViewById<TextView>(R.id.action_title_text_view)?.let {
            val title = String.format(
                getStringOr(R.string.triggered_filter_with_count, "Triggered (${triggeredCount})"),
                triggeredCount
            )
            it.text = title
        }

        ackedFilterView?.findViewById<TextView>(R.id.action_title_text_view)?.let {
            val title = String.format(
                getStringOr(R.string.acked_filter_with_count, "Acknowledged (${ackedCount})"),
                ackedCount
            )
            it.text = title
        }

        resolvedFilterView?.findViewById<TextView>(R.id.action_title_text_view)?.let {
            val title = String.format(
                getStringOr(R.string.resolved_filter_with_count, "Resolved (${resolvedCount})"),
                resolvedCount
            )
            it.text = title
        }

        ackAllAction?.let {
            val ackAllState = getAckAllState()

            it.setTappable(ackAllState.first)
            it.setSubTitleText(ackAllState.second)
        }

        val statefilters = tabConfig.getStateFilters(currentFilter)

        updateEmptyView(statefilters)

        updateMergedCursor(statefilters)

        // Re-attach the adapter so the list is redrawn
        val tempAdapter = recyclerView?.adapter

        recyclerView?.setAdapter(null)

        recyclerView?.setAdapter(tempAdapter)

        // 0 is skipped, and -1 means no item was clicked.
        if (scrollPosition > 0) {
            recyclerView?.scrollToPosition(scrollPosition)
        }
    }

    /**
     * Copies only non-empty text and shows a toast; returns true in every case.
     */
    fun copyToClipboard(url: String): Boolean {
        if (!TextUtils.isEmpty(url)) {
            val clipboard = requireActivity().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText(getString(R.string.menu_action_title_clip_message), url)
            clipboard.setPrimaryClip(clip)
            Toast.makeText(activity, getString(R.string.message_copied_to_clipboard), Toast.LENGTH_SHORT).show()
            analytics.trackButtonPress("copied_timeline_item")
        }
        return true
    }

    /**
     * ALL maps to the last position. Other filters map to the key whose tab name matches, and
     * unmatched names fall back to 0.
     */
    override fun getTabIndex(): Int {
        return when (currentFilter) {
            Feature.IncidentListFilter.ALL.filterName -> getTabs().size - 1
            else -> getTabs().entries.find { it.value == currentFilter }?.key?.toInt() ?: 0
        }
    }


    /**
     * Maps the position back to a filter: 0 is ME, the last position is ALL, and others use the
     * tab's name. The choice is saved to FilterPrefs and the loaders are restarted.
     */
    override fun onTabSelected(position: Int) {
        dismissFilters()

        Coroutine.launch {
            currentFilter = when (position) {
                0 -> Feature.IncidentListFilter.ME.filterName
                getTabs().size - 1 -> Feature.IncidentListFilter.ALL.filterName
                else -> getTabs()[position] ?: Feature.IncidentListFilter.ME.filterName
            }

            FilterPrefs.setViewFilter(QuabeRoApplication.getInstance(), currentFilter)

            restartLoaders()
            trackView()
        }

    }

    /**
     * Replaces both filter and config without reloading; the next loader restart uses them.
     */
    fun restoreTabState(tabFilter: String, config: IncidentListTabConfig) {
        currentFilter = tabFilter
        tabConfig = config
    }

    override fun getDefaultTab(): Int {
        return 0
    }

    override fun onRerouteRequest(incidentId: String, isMobilize: Boolean) {
        onRerouteRequested(incidentId, isMobilize)
    }

    override fun onAckOrResolve(isResolve: Boolean, incidentIdList: Array<String>, entityIds: Array<String>) {
        sendAckRequest(isResolve, incidentIdList)
    }

    /**
     * Copies the pending Ack All task, marks its incidents as updating, queues it and drains the
     * queue. Does nothing when no task was prepared.
     */
    override fun onAck() {
        pendingAckTask?.let {
            val tempAckTask = AckTask(it.resolve, pendingAckTask!!.getIncidentIds()!!, it.entityIds)
            tempAckTask.dispatchAck()
            pendingTasks.add(tempAckTask)
            clearPendingAck()
            processPendingTasks()
        }
    }

    override fun clearPendingAck() {
        pendingAckTask = null
    }

    /**
     * Builds the tab map: 0 is Yours, then one tab per named group found for the
     * UserPrefs.getUsers ids, then a final All tab with the company name appended when found.
     * Example: groups Ops and Web with company C1 give {0: Yours, 1: Ops, 2: Web, 3: All C1}. It
     * also loads tabConfig from these tabs.
     */
    private fun loadTabs(): HashMap<Number, String> {
        val tabMap: HashMap<Number, String> = HashMap()

        tabMap.put(0, "Yours")

        var index: Int = 1
        // Ids are quoted and joined; for example, a and b become IN ('a','b').
        val groupQuerySelection: String = "group_id IN (${UserPrefs.getUsers().joinToString(prefix = "'", separator = "','", postfix = "'")})"

        var cursor: Cursor? = null
        cursor = QuabeRoApplication.getInstance().contentResolver.query(
            DataContract.GroupsColumns.GROUPS_URI,
            arrayOf<String>("name"),
            groupQuerySelection, null, null
        )

        if (cursor != null) {
            while (cursor.moveToNext()) {
                val groupName: String? =
                    cursor.getString(cursor.getColumnIndex("name"))

                // Null names are skipped without using an index, so positions stay contiguous.
                if (groupName != null) {
                    tabMap.put(index, groupName)
                    index = index + 1
                }
            }
        }

        cursor?.close()

        // The last tab is "All", followed by the company name when it is known.
        var tabName: String = "All"
        cursor = QuabeRoApplication.getInstance().contentResolver.query(
            DataContract.CompaniesColumns.CONTENT_URI,
            arrayOf<String>("company_name"),
            "company_id = ?",
            arrayOf<String>(FilterPrefs.getCompanyId()), null
        )

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                val rawTabName: String? =
                    cursor.getString(cursor.getColumnIndex("company_name"))

                if (rawTabName != null) {
                    tabName = "All ${rawTabName}"
                }
            }
            // The All tab takes the next free index, so it is the last position, which getTabIndex
            // and onTabSelected treat as ALL.
            tabMap.put(index, tabName)
        } else {
            tabMap.put(index, "All")
        }

        cursor?.close()

        loadTabConfig(tabMap)

        return tabMap
    }

    /**
     * Caches the tab map on first use; later calls return it without querying.
     */
    fun getTabs(): HashMap<Number, String> {
        if (tabsMap != null) {
            return tabsMap!!
        } else {
            tabsMap = loadTabs()
            return tabsMap!!
        }
    }

    override fun getTabTitles(): HashMap<Number, String> {
        return getTabs()
    }

    override fun onAddResponders(incidentId: String) {

    }

    override fun onItemClick(sender: View?, scrollPosition: Int) {
        // Remembered so onLoadFinished can scroll back to this item after the adapter is
        // re-attached.
        this.scrollPosition = scrollPosition
    }

    override fun getTitle(): String {
        return "Incidents"
    }

    override fun getPageType(): QuabeRoActivity.Page2 {
        return QuabeRoActivity.Page2.PAGE_INCIDENTS
    }

    override fun onPageHidden() {

    }

    /**
     * Builds an analytics view name from the selected states; for example, Triggered and Resolved
     * give IncidentView-TRIGGERED-RESOLVED-.
     */
    private fun trackView() {
        Coroutine.launch {
            val selectedStateFilters = tabConfig.getStateFilters(currentFilter)

            var viewName = "IncidentView-"

            if (selectedStateFilters.contains(FilterState.Triggered.filterName)) {
                viewName = "IncidentView-" + "TRIGGERED" + "-"
            }
            if (selectedStateFilters.contains(FilterState.Acknowledged.filterName)) {
                viewName = viewName + "ACKED" + "-"
            }
            if (selectedStateFilters.contains(FilterState.Resolved.filterName)) {
                viewName = viewName + "RESOLVED" + "-"
            }

            when (currentFilter) {
                Feature.IncidentListFilter.ALL.filterName -> {
                }
                Feature.IncidentListFilter.ME.filterName -> {
                }
                else -> {
                }
            }
        }
    }

    /**
     * Starts the swipe hint timers on the given row, keyed by the first-run preference key.
     */
    private fun showSwipeHint(swipeLayout: SwipeLayout) {
        SwipeLayoutTimers.startTimers(
            swipeLayout,
            activity,
            firstRunPrefKey
        )
    }

    /**
     * Empties BridgeStateCache before launch so onActivityResult sees only this session's picks.
     * Request code 6 matches the check in onActivityResult.
     */
    private fun openPeoplePicker() {
        val intent: Intent = Intent(activity, PeoplePoliciesPickerActivity::class.java).apply {
            BridgeStateCache.bridgeItems = ArrayList()
            BridgeStateCache.presetItems = ArrayList()

            putExtra("com.quabero.androidclient.PeoplePoliciesPickerActivity.INCLUDE_SEND_OPTION", true)
        }

        requireActivity().startActivityForResult(intent, 6)
    }

    /**
     * Turns the hint off for this instance and, through the preference, for later ones, then stops
     * any running hint timers.
     */
    private fun disableFirstRunTip() {
        firstRunTipDisabled = true
        animateOnLayout = false

        PreferenceManager.getDefaultSharedPreferences(QuabeRoApplication.getInstance()).edit().apply {
            putBoolean(Feature.getFirstRunKey(), false)
            apply()
        }

        SwipeLayoutTimers.stopTimers(swipeLayout, activity, firstRunPrefKey)
    }

    fun onFirstRunTipDismissed() {
        disableFirstRunTip()
    }

    fun setScrollPositionForTab() {
        // Resetting to -1 means the next load does not scroll.
        scrollPosition = -1
    }

    override fun shouldShowFab(): Boolean {
        return false
    }

    companion object {

        /**
         * Shared by all instances. It is cleared after the hint runs once or when the tip is
         * dismissed.
         */
        private var animateOnLayout: Boolean = true
        private val LOG = LoggerFactory.getLogger(IncidentListFragment::class.java)

        fun newInstance(): IncidentListFragment {
            return IncidentListFragment()
        }
    }



}
