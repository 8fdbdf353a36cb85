/*
 * Shows one incident, identified by a name id taken from the launching intent or from saved state,
 * and offers acknowledge, resolve, reroute, snooze, add-responder and conference-bridge actions on
 * it. onCreate builds the tab fragments, toolbar buttons and snackbar bars. onResume starts loader
 * 0, whose onLoadFinished copies the incident row into fields such as the alert phase, paging
 * lists and snooze and mute flags, feeds the row to the summary and details fragments, and then
 * recomputes which buttons and bottom-sheet actions are visible. Ack and resolve go through
 * IncidentTabListener methods that this activity implements for itself, ending in the details
 * fragment. Reroute and add-responders open the people picker under request code 6; its result is
 * queued as a RouteTask and drained at once by processPendingTasks, which posts the reroute
 * request and clears the rows' updating flag in the callback.
 */
package com.quabero.androidclient

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import activation.AccessState
import app.activation.BridgeStateCache
import app.broadcast.RequestFactory
import com.quabero.androidclient.data.DataContract as QuabeRoContract
import com.quabero.androidclient.data.QuabeRoProvider
import com.quabero.androidclient.networking.vomessage.VOMessage
import com.quabero.androidclient.networking.vomessage.VORequest
import com.quabero.androidclient.networking.vomessage.VORerouteIncidentRequest
import app.common.IncidentUiHelper
import app.common.IncidentTags as Incidents
import app.common.IncidentTags.AckState
import app.session.SocketManager
import decorations.HomeSnackbar
import app.dialogs.ToastHelper
import app.teams.AlertDetailsFragment
import app.teams.AnnotationListFragment
import app.teams.IncidentDetailsFragment
import app.teams.IncidentSummaryFragment
import app.teams.SimilarIncidentsFragment
import app.teams.TimelineFragment
import listeners.IncidentTabListener
import app.roster.EscalationPolicy
import app.roster.Person
import app.settings.Feature
import app.settings.FilterPrefs
import app.activity.ActionBottomSheet
import java.lang.ref.WeakReference
import java.util.EnumSet
import java.util.LinkedList

class IncidentDetailActivity : BaseActivity(), LoaderManager.LoaderCallbacks<Cursor>, IncidentTabListener {

    /**
     * Key for everything here: loader URIs, fragment factories, tags, titles and every request. It
     * is read in onCreate and read again in onRestoreInstanceState, and most uses assert it
     * non-null with !!.
     */
    private var incidentNameId: String? = null
    private var incidentServiceId: String? = null
    /**
     * Tag array handed to both timeline fragments. onCreate forces element 0 to "incident"
     * followed by the name id.
     */
    private var incidentTags: Array<String>? = null
    /**
     * Tab name from the intent. onCreate matches it against stakeholders, incidentTimeline,
     * alertDetails and alertAnnotations, and any other non-null value selects the summary tab.
     */
    private var incidentTab: String? = null
    private var timelineFragment: TimelineFragment? = null
    private var stakeholdersFragment: TimelineFragment? = null
    private var incidentDetailsFragment: IncidentDetailsFragment? = null
    private var summaryFragment: IncidentSummaryFragment? = null
    var similarIncidentsFragment: SimilarIncidentsFragment? = null
    private var annotationsFragment: AnnotationListFragment? = null
    private var alertDetailsFragment: AlertDetailsFragment? = null
    lateinit var homeSnackbar: HomeSnackbar
    private var bottomSheet: ActionBottomSheet? = null
    /**
     * Users and policies parsed from loader 0's paged and acked columns. onAddResponders hands
     * them to the picker as preselected items, and every OK picker result clears them.
     */
    private val pagedUsers = ArrayList<Person>()
    private val pagedTeams = ArrayList<EscalationPolicy>()

    /**
     * Keys taken from the picker result; they become the user and policy lists of a RouteTask.
     * They are cleared and refilled on each OK result, and the RouteTask is given these same list
     * objects.
     */
    private var selectedUserIds: MutableList<String> = ArrayList()
    private var selectedTeamSlugs: MutableList<String> = ArrayList()
    /**
     * Last picker selection. The reroute success callback reads it when the response arrives, to
     * list names in its dialog.
     */
    private var selectedUsers: List<Person>? = null
    private var selectedPolicies: List<EscalationPolicy>? = null
    /**
     * Set from outside through setSuggestedRespondersUrlParams and forwarded unchanged to the
     * picker in onAddResponders.
     */
    private var suggestedResponderParams: HashMap<String, String>? = null
    /**
     * Read from the intent on a fresh start only, defaulting to true. A restored activity keeps
     * the default.
     */
    var shouldShowSimilarIncidentsTab = true
        private set
    /**
     * Incident phase from loader 0, null until the first row arrives. updateMenuVisibility
     * compares it by enum name.
     */
    private var currentAlertPhase: AckState? = null

    /**
     * Timeline sequence from the intent, where -1 means none and leaves this null. It is assigned
     * only in onCreate and never cleared, so every onResume switches back to the timeline tab.
     */
    private var scrollToSequence: Long? = null

    /**
     * Feature flag read once in onCreate. It decides whether a bottom sheet built later gets a
     * conference-bridge action.
     */
    private var conferenceBridgesEnabled: Boolean = false
    /**
     * True while the incident's tags contain the custom bridge tag and the incident is not
     * resolved. It picks join versus attach and the action's wording, and it is passed to the
     * add-responder picker.
     */
    private var conferenceBridgeAttached: Boolean = false
    /**
     * Feature flag read once in onCreate. It decides whether the sheet gets an add-responders
     * action.
     */
    var additionalRespondersEnabled: Boolean = false
        private set
    /**
     * Entity id from loader 0. Ack and resolve refuse to run while it is null, which is the case
     * until the first row has loaded.
     */
    private var entityId: String? = null
    /**
     * FIFO queue of actions, drained by processPendingTasks.
     */
    private val pendingTasks = LinkedList<PendingTask>()
    /**
     * Removes its own pending posts before draining, so several queued posts of this runnable
     * collapse into one drain. onPause removes it as well.
     */
    private val pendingTasksRunnable = object : Runnable {
        override fun run() {
            handler.removeCallbacks(this)
            processPendingTasks()
        }
    }
    /**
     * Captured once when the activity object is constructed and compared against the
     * multi-responder acked-by list.
     */
    private val currentUserId: String = FilterPrefs.getUsername()
    private var snoozeEnabled = false
    /**
     * True when loader 0's snoozed_until is positive. It picks the snooze or modify-snooze wording
     * and is passed to the snooze screen.
     */
    private var snoozed = false
    /**
     * From is_multi_responder. For multi-responder incidents reroute and snooze are hidden, and
     * ack may turn into resolve.
     */
    private var multiResponder = false
    /**
     * True when this user's id appears in the acked-by column. It only matters for multi-responder
     * incidents in the unacked phase.
     */
    private var ackedByMe = false
    private var ackUser: String? = null
    /**
     * From loader 0. A muted incident gets no snooze action when the sheet is built, and reroute
     * asks for confirmation first.
     */
    private var muted = false
    /**
     * Comma-split tags column. It is only scanned for the custom bridge tag.
     */
    private var tags: List<String>? = null
    private var toolbar: Toolbar? = null
    /**
     * Toolbar action buttons, bound in onCreate. updateMenuVisibility writes to them, so it must
     * not run before onCreate has bound them.
     */
    private lateinit var kabobMenuItem: ImageButton
    private lateinit var ackMenuItem: ImageButton
    private lateinit var resolveMenuItem: ImageButton
    private lateinit var rerouteMenuItem: ImageButton

    /**
     * Set to this activity in onCreate, so the ack, resolve, reroute and add-responder paths call
     * back into this same class.
     */
    private var actionListener: IncidentTabListener? = null
    /**
     * Views of the most recently built bottom sheet, null until a sheet is built. The snooze,
     * add-responder and bridge actions stay null when their flag or condition is off, and every
     * visibility or text update skips null actions through ?.
     */
    private var snoozeAction: VOBottomSheetAction? = null
    private var resolveAction: VOBottomSheetAction? = null
    private var rerouteAction: VOBottomSheetAction? = null
    private var ackAction: VOBottomSheetAction? = null
    private var conferenceBridgeAction: VOBottomSheetAction? = null
    private var addRespondersAction: VOBottomSheetAction? = null

    /**
     * Writes is_updating and action_timestamp, through the content resolver, on every entity row
     * whose incident_name is among incidentIds. An isUpdating of 1 stamps the current time, or one
     * second earlier when setErrorState is true. Any other value resets the stamp to 0.
     */
    private fun setIncidentsUpdating(isUpdating: Int, setErrorState: Boolean, vararg incidentIds: String) {
        val contentValues = ContentValues()
        contentValues.put("is_updating", isUpdating)

        if (isUpdating == 1) {
            if (setErrorState) {
                // A timestamp in the past marks the row as being in an error state.
                contentValues.put("action_timestamp", System.currentTimeMillis() - 1_000L)
            } else {
                contentValues.put("action_timestamp", System.currentTimeMillis())
            }
        } else {
            contentValues.put("action_timestamp", 0)
        }

        // The placeholder list is built from incidentIds.size, so each id is bound as its own
        // selection argument: two ids give two bind slots and two arguments.
        val where = "incident_name IN (" + QuabeRoProvider.placeholders(incidentIds.size) + ")"
        applicationContext.contentResolver.update(
            QuabeRoContract.EntitiesColumns.CONTENT_URI,
            contentValues,
            where,
            incidentIds
        )
    }

    /**
     * Queued reroute of incidentIds to the given policy slugs and user ids. Constructing it
     * already marks the rows as updating, before the task is queued or posted; the request
     * callbacks in processPendingTasks clear the flag again.
     */
    private inner class RouteTask(
        incidentIds: Array<String>,
        private var policyNames: List<String>,
        private var userIds: List<String>
    ) : PendingTask() {
        init {
            setIncidentsUpdating(1, false, *incidentIds)
            // The ids are stored in the base-class field, which processPendingTasks reads and
            // asserts non-null.
            this.incidentIds = incidentIds
        }

        override fun whichTaskType(): TaskType {
            return TaskType.ROUTE
        }

        /**
         * Returns the policy list as given at construction; onActivityResult passes the selected
         * team slugs here.
         */
        fun getPolicySearchTerms(): List<String> {
            return policyNames
        }

        /**
         * Returns the user id list as given at construction.
         */
        fun getSearchTerms(): List<String> {
            return userIds
        }
    }

    /**
     * Id 0 loads the incident row. Any other id, used as 1 by restartSecondaryLoader, loads the
     * supplementary info. Both are keyed by incidentNameId.
     */
    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        val uri = when (id) {
            0 -> QuabeRoContract.EntitiesColumns.buildIdUri(incidentNameId)
            else -> QuabeRoContract.IncidentSupplementaryInfoColumns.buildIdUri(incidentNameId)
        }

        // Passes no projection, selection or sort order, so the whole result at that URI comes
        // back.
        return CursorLoader(applicationContext, uri, null, null, null, null)
    }

    /**
     * Drains the queue in FIFO order until it is empty. Each ROUTE task with ids builds and posts
     * a reroute request, and each ESCALATE task with ids asks RequestFactory to escalate them. Any
     * other task type is taken off the queue and skipped.
     */
    private fun processPendingTasks() {
        if (pendingTasks.peek() != null) {
            while (pendingTasks.peek() != null) {
                // poll removes the head, so a task is handled at most once even if a drain starts
                // again.
                val pendingTask = pendingTasks.poll()
                when (pendingTask.whichTaskType()) {
                    TaskType.ROUTE -> {
                        if (pendingTask.incidentIds!!.isNotEmpty()) {
                            // Only RouteTask reports ROUTE here, so the cast holds for tasks
                            // queued by this class.
                            val routeTask = pendingTask as RouteTask
                            val policySearchTerms = routeTask.getPolicySearchTerms()
                            val searchTerms = routeTask.getSearchTerms()

                            // Arguments are the incident ids, the policy slugs, the user ids, a
                            // false flag and the callback. The callback captures this loop's
                            // pendingTask, so each response clears the flag for its own ids.
                            val rerouteRequest = VORerouteIncidentRequest(
                                pendingTask.incidentIds,
                                policySearchTerms,
                                searchTerms,
                                false,
                                object : VORequest.Callback {
                                    // Clears the updating flag, then shows a dialog naming the
                                    // first id and everyone in the latest picker selection. Names
                                    // are taken from selectedUsers and selectedPolicies as they
                                    // stand when the response arrives, each followed by a comma
                                    // and space. Example: users Ann and Bo plus policy Ops build
                                    // "Ann, Bo, Ops, " before IncidentUiHelper.stripTrailingComma
                                    // tidies the end.
                                    override fun onSuccess(sentMessage: VOMessage?, extraData: Any?) {
                                        setIncidentsUpdating(0, false, *pendingTask.incidentIds!!)
                                        val incidentNumber = pendingTask.incidentIds?.get(0)
                                        val sb = StringBuilder()
                                        selectedUsers?.let { selectedUsersNonNull ->
                                            for (user in selectedUsersNonNull) {
                                                sb.append(user.name + ", ")
                                            }
                                        }
                                        selectedPolicies?.let { selectedPoliciesNonNull ->
                                            for (policy in selectedPoliciesNonNull) {
                                                sb.append(policy.name + ", ")
                                            }
                                        }
                                        val names = IncidentUiHelper.stripTrailingComma(sb.toString())
                                        IncidentUiHelper.showOkDialog(
                                            this@IncidentDetailActivity,
                                            "Reroute Incident #$incidentNumber",
                                            "Incident #$incidentNumber has been rerouted to $names"
                                        )
                                    }

                                    // Clears the updating flag without an error stamp and shows a
                                    // short generic toast. reasonCode and message are not shown to
                                    // the user.
                                    override fun onError(reasonCode: Int, message: String, sentMessage: VOMessage?, extraData: Any?) {
                                        setIncidentsUpdating(0, false, *pendingTask.incidentIds!!)
                                        ToastHelper.makeToast(
                                            this@IncidentDetailActivity,
                                            getString(R.string.incident_action_error_msg),
                                            Toast.LENGTH_SHORT
                                        ).show()
                                    }

                                    // Intermediate events are ignored.
                                    override fun onEvent(msgType: Int, message: String, relatedMessage: VOMessage, extraData: Any) {}
                                })

                            // The ten-second timeout is set before posting, so it applies to this
                            // send.
                            rerouteRequest.timeoutIn(10_000L)
                            rerouteRequest.post()
                            // Logged when the request is posted, not when it succeeds.
                            analytics.logEvent("route_incident")
                        }
                    }
                    // Escalation needs no callback here; the analytics event is logged only when
                    // there is at least one id.
                    TaskType.ESCALATE -> {
                        val incidentIds = pendingTask.incidentIds!!
                        if (incidentIds.isNotEmpty()) {
                            RequestFactory.escalateIncidents(*incidentIds)
                            analytics.logEvent("escalate_incident")
                        }
                    }
                    else -> {}
                }
            }
        }
    }

    /**
     * Kind of a queued task; processPendingTasks switches on it.
     */
    enum class TaskType {
        ACK,
        ROUTE,
        ESCALATE
    }

    /**
     * Base class of queued actions. It is inner, so subclasses can call activity helpers such as
     * setIncidentsUpdating. incidentIds stays null until a subclass sets it.
     */
    abstract inner class PendingTask {

        var incidentIds: Array<String>? = null

        abstract fun whichTaskType(): TaskType
    }

    /**
     * Acks through actionListener, which is this activity, and ends in the details fragment. The
     * entityId check matters even though onAckOrResolve ignores that array: it makes ack refuse
     * with a toast until loader 0 has delivered a row.
     */
    private fun ackIncident() {
        if (actionListener != null && incidentNameId != null && entityId != null) {
            actionListener!!.onAckOrResolve(false, arrayOf(incidentNameId!!), arrayOf(entityId!!))
        } else {
            ToastHelper.makeToast(
                this,
                "There was an issue acking the incident.",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Follows the same route as ackIncident with resolve set to true, and refuses in the same way
     * before the first row.
     */
    private fun resolveIncident() {
        if (actionListener != null && incidentNameId != null && entityId != null) {
            actionListener!!.onAckOrResolve(true, arrayOf(incidentNameId!!), arrayOf(entityId!!))
        } else {
            ToastHelper.makeToast(
                this,
                "There was an issue resolving the incident.",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Passes muted as the warn flag, so a muted incident asks for confirmation before the picker
     * opens. It needs only the name id, not a loaded row.
     */
    private fun rerouteIncident() {
        if (actionListener != null && incidentNameId != null) {
            actionListener!!.onRerouteRequest(incidentNameId!!, muted)
        } else {
            ToastHelper.makeToast(
                this,
                "There was an issue rerouting the incident.",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Sets toolbar buttons and sheet actions from currentAlertPhase, multiResponder and ackedByMe.
     * Read-only access hides all four toolbar buttons and the ack and resolve actions, and skips
     * the text refresh. Otherwise, resolved hides every toolbar button and acked offers resolve.
     * Unacked offers ack, or resolve when a multi-responder incident is already acked by this
     * user. Reroute and snooze are offered only for single-responder incidents. Any other phase,
     * or none, hides every toolbar button. Example: unacked, multi-responder, acked by me gives
     * resolve shown and ack, reroute and snooze hidden.
     */
    private fun updateMenuVisibility() {
        if (AccessState.isReadOnly()) {
            resolveAction?.visibility = View.GONE
            resolveMenuItem.visibility = View.GONE
            ackMenuItem.visibility = View.GONE
            ackAction?.visibility = View.GONE
            rerouteMenuItem.visibility = View.GONE
            kabobMenuItem.visibility = View.GONE
        } else {
            // Phases are compared by name, so a null phase matches no branch and falls to the
            // final else.
            if (currentAlertPhase?.name == AckState.RESOLVED.name) {
                kabobMenuItem.visibility = View.GONE
                ackMenuItem.visibility = View.GONE
                resolveMenuItem.visibility = View.GONE
                rerouteMenuItem.visibility = View.GONE
            } else if (currentAlertPhase?.name == AckState.ACKED.name) {
                ackMenuItem.visibility = View.GONE
                resolveMenuItem.visibility = View.VISIBLE
                ackAction?.visibility = View.GONE
                resolveAction?.visibility = View.VISIBLE
                if (multiResponder) {
                    snoozeAction?.visibility = View.GONE
                    rerouteAction?.visibility = View.GONE
                    rerouteMenuItem.visibility = View.GONE
                } else {
                    snoozeAction?.visibility = View.VISIBLE
                    rerouteAction?.visibility = View.VISIBLE
                    rerouteMenuItem.visibility = View.VISIBLE
                }
            } else if (currentAlertPhase?.name == AckState.UNACKED.name) {
                if (multiResponder) {
                    rerouteMenuItem.visibility = View.GONE
                    rerouteAction?.visibility = View.GONE
                    snoozeAction?.visibility = View.GONE
                } else {
                    rerouteAction?.visibility = View.VISIBLE
                    rerouteMenuItem.visibility = View.VISIBLE
                    snoozeAction?.visibility = View.VISIBLE
                }
                if (multiResponder && ackedByMe) {
                    resolveMenuItem.visibility = View.VISIBLE
                    resolveAction?.visibility = View.VISIBLE
                    ackMenuItem.visibility = View.GONE
                    ackAction?.visibility = View.GONE
                } else {
                    resolveAction?.visibility = View.GONE
                    resolveMenuItem.visibility = View.GONE
                    ackMenuItem.visibility = View.VISIBLE
                    ackAction?.visibility = View.VISIBLE
                }
            } else {
                kabobMenuItem.visibility = View.GONE
                ackMenuItem.visibility = View.GONE
                resolveMenuItem.visibility = View.GONE
                rerouteMenuItem.visibility = View.GONE
            }
            // Runs even when no sheet has been built; both helpers skip null actions.
            updateSnoozeText()
            updateConferenceBridgeText()
        }
    }

    /**
     * Public entry for adding responders. It routes through actionListener to onAddResponders, or
     * shows a toast when the listener or the name id is missing.
     */
    fun addResponders() {
        if (actionListener != null && incidentNameId != null) {
            actionListener!!.onAddResponders(incidentNameId!!)
        } else {
            ToastHelper.makeToast(
                this,
                "There was an issue adding responders the incident.",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Order matters here. actionListener and the feature flags are set before the sheet or buttons
     * can be used, the name id and tags are read before any fragment is created from them, and the
     * tab dispatch at the end runs after the fragments exist. On recreation only the name id and
     * tags are restored, each from saved state when present and non-empty, else from the launching
     * intent. Tab, scroll sequence and the similar-tab flag are read only on a fresh start.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        actionListener = this
        setContentView(R.layout.activity_incident_details)
        onCallSetupHook()
        toolbar = findViewById<View>(R.id.incident_details_toolbar) as Toolbar
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        if (!QuabeRoApplication.getInstance().isDarkThemeActive) {
            toolbar!!.setTitleTextColor(ContextCompat.getColor(this, R.color.grayMain))
            // In the light theme the up arrow gets the same gray as the title. !! throws if no
            // navigation icon has been set.
            toolbar!!.navigationIcon!!.setColorFilter(
                ContextCompat.getColor(this, R.color.grayMain),
                PorterDuff.Mode.SRC_ATOP
            )
        }
        // Flags are read once here; any sheet built later uses these values.
        snoozeEnabled = FilterPrefs.isFeatureEnabled(Feature.FeatureFlag.snoozeincidents.name)
        additionalRespondersEnabled = FilterPrefs.isFeatureEnabled(Feature.FeatureFlag.additionalresponders.name)
        conferenceBridgesEnabled = FilterPrefs.isFeatureEnabled(Feature.FeatureFlag.conferencebridges.name)

        if (savedInstanceState != null) {
            incidentNameId =
                if (TextUtils.isEmpty(savedInstanceState.getString("com.quabero.androidclient.IncidentDetailActivity.INCIDENT_NAME_ID"))) {
                    intent.extras!!.getString("com.quabero.androidclient.IncidentDetailActivity.INCIDENT_NAME_ID")
                } else {
                    savedInstanceState.getString("com.quabero.androidclient.IncidentDetailActivity.INCIDENT_NAME_ID")
                }
            incidentTags =
                if (savedInstanceState.getStringArray("com.quabero.androidclient.IncidentDetailActivity.INCIDENT_TAGS") != null) {
                    if (savedInstanceState.getStringArray("com.quabero.androidclient.IncidentDetailActivity.INCIDENT_TAGS")!!.isNotEmpty()) {
                        savedInstanceState.getStringArray("com.quabero.androidclient.IncidentDetailActivity.INCIDENT_TAGS")
                    } else {
                        intent.extras!!.getStringArray("com.quabero.androidclient.IncidentDetailActivity.INCIDENT_TAGS")
                    }
                } else {
                    intent.extras!!.getStringArray("com.quabero.androidclient.IncidentDetailActivity.INCIDENT_TAGS")
                }
        } else {
            val extras = intent.extras!!
            incidentNameId = extras.getString("com.quabero.androidclient.IncidentDetailActivity.INCIDENT_NAME_ID")
            incidentServiceId = extras.getString("com.quabero.androidclient.IncidentDetailActivity.INCIDENT_SERVICE_ID")
            incidentTags = extras.getStringArray("com.quabero.androidclient.IncidentDetailActivity.INCIDENT_TAGS")
            incidentTab = extras.getString("com.quabero.androidclient.IncidentDetailActivity.INCIDENT_TAB")
            shouldShowSimilarIncidentsTab =
                extras.getBoolean("com.quabero.androidclient.IncidentDetailActivity.SHOULD_SHOW_SIMILAR_INCIDENTS_TAB", true)
            // -1 is the default for a missing extra, so a sequence of exactly -1 cannot be
            // requested.
            val sequence = extras.getLong("com.quabero.androidclient.IncidentDetailActivity.SCROLL_TO_SEQUENCE", -1L)
            if (sequence != -1L) {
                scrollToSequence = sequence
            }
        }

        // The first tag always names the incident itself.
        val currentTags = incidentTags
        if (currentTags != null && currentTags.isNotEmpty()) {
            // Overwrites element 0 of the existing array in place instead of prepending. Example:
            // tags [a, b] with id 42 become [incident42, b]; with no tags the array is just
            // [incident42].
            System.arraycopy(arrayOf("incident" + incidentNameId!!), 0, currentTags, 0, 1)
        } else {
            incidentTags = arrayOf("incident" + incidentNameId!!)
        }

        ackMenuItem = findViewById(R.id.ack_menu_btn)
        ackMenuItem.setOnClickListener { ackIncident() }
        resolveMenuItem = findViewById(R.id.resolve_menu_btn)
        resolveMenuItem.setOnClickListener { resolveIncident() }
        rerouteMenuItem = findViewById(R.id.reroute_menu_btn)
        rerouteMenuItem.setOnClickListener { rerouteIncident() }
        kabobMenuItem = findViewById(R.id.kabob_btn)
        // Builds a fresh sheet on every tap and keeps it in bottomSheet, so pause and save state
        // can see it.
        kabobMenuItem.setOnClickListener {
            val sheet = createActionBottomSheet()
            bottomSheet = sheet
            sheet?.show(supportFragmentManager, "com.quabero.androidclient.VORoundedBottomSheet")
        }

        supportActionBar?.title = String.format(getString(R.string.fragment_title_incidentdetails), incidentNameId)

        // Stakeholders and timeline are two TimelineFragment instances that differ in key and one
        // boolean, and both are filtered by the same tag array.
        val stakeholdersKey = Incidents.incidentNotifyTags(incidentNameId!!)
        stakeholdersFragment =
            TimelineFragment.newInstance("", false, true, true, stakeholdersKey, false, *incidentTags!!)
        val timelineKey = Incidents.incidentTag(incidentNameId!!)
        val timeline = TimelineFragment.newInstance("", false, true, true, timelineKey, true, *incidentTags!!)
        timelineFragment = timeline
        // Hands over the pending sequence; null means no scroll target.
        timeline?.setPendingSequence(scrollToSequence)
        incidentDetailsFragment = IncidentDetailsFragment.createInstance(incidentNameId!!)
        alertDetailsFragment = AlertDetailsFragment.newIncidentInstance(incidentNameId!!)
        annotationsFragment = AnnotationListFragment.newInstanceForIncident(incidentNameId!!)
        summaryFragment = IncidentSummaryFragment.newInstance(incidentNameId!!)

        // The summary fills the bottom container and the details fragment the top one, until a tab
        // choice replaces the bottom.
        supportFragmentManager.beginTransaction()
            .replace(R.id.incident_bottom_fragment, summaryFragment!!)
            .replace(R.id.incident_details_fragment, incidentDetailsFragment!!)
            .commit()

        supportActionBar!!.title = String.format(getString(R.string.fragment_title_incidentdetails), incidentNameId)

        val snackbarPlaceholder = findViewById<View>(R.id.snackbarplaceholder) as LinearLayout
        // Initial bar set for the summary layout; showTab replaces it per tab. EnumSet keeps one
        // copy of the repeated ORG_SWITCH_BAR entry.
        homeSnackbar = HomeSnackbar.create(
            snackbarPlaceholder,
            EnumSet.of(
                HomeSnackbar.BarType.DEBUG_BAR,
                HomeSnackbar.BarType.CONNECTIVITY_BAR,
                HomeSnackbar.BarType.ORG_SWITCH_BAR,
                HomeSnackbar.BarType.ORG_SWITCH_BAR,
                HomeSnackbar.BarType.CONTROL_CALL_BAR,
                HomeSnackbar.BarType.MAINTENANCE_MODE_BAR,
                HomeSnackbar.BarType.KILL_SWITCH_BAR
            ),
            this
        )
        homeSnackbar.refreshBars()

        // When the intent asks for a reroute, the flow starts at once and the extra is removed, so
        // later reads of this intent do not start it again.
        if (intent.extras?.getBoolean("INCIDENT_REROUTE_KEY") == true) {
            rerouteIncident()
            intent.removeExtra("INCIDENT_REROUTE_KEY")
        }

        // A forwarded bridge link opens in a viewer when it starts with http in any letter case,
        // which covers https too. Anything else is dialled. The extra is removed after use.
        intent.extras?.let { extras ->
            val bridgeLink = extras.getString("CONF_BRIDGE_FORWARD_KEY")
            if (bridgeLink != null) {
                if (bridgeLink.startsWith("http", ignoreCase = true)) {
                    val viewIntent = Intent(Intent.ACTION_VIEW)
                    viewIntent.data = Uri.parse(bridgeLink)
                    startActivity(viewIntent)
                } else {
                    handleConferenceBridgeLink(bridgeLink)
                }
                intent.removeExtra("CONF_BRIDGE_FORWARD_KEY")
            }
        }

        // A launch from a stakeholder message overrides any tab given in the intent.
        if (intent.extras?.getBoolean("FROM_STAKEHOLDER_MESSAGE") == true) {
            incidentTab = "stakeholders"
        }

        // Each tab name shows its bottom fragment and tells the details fragment which tab index
        // to select. Unknown names fall back to summary at index 0, and a null name keeps the
        // initial summary layout.
        val tab = incidentTab
        if (tab != null) {
            when (tab) {
                "stakeholders" -> {
                    showTab("com.quabero.androidclient.fragments.IncidentDetailsFragment.STAKEHOLDERS_TAB_KEY")
                    incidentDetailsFragment?.selectTabIndex(4)
                }
                "incidentTimeline" -> {
                    showTab("com.quabero.androidclient.fragments.IncidentDetailsFragment.TIMELINE_TAB")
                    incidentDetailsFragment?.selectTabIndex(3)
                }
                "alertDetails" -> {
                    showTab("com.quabero.androidclient.fragments.IncidentDetailsFragment.ALERT_DETAILS_TAB")
                    incidentDetailsFragment?.selectTabIndex(1)
                }
                "alertAnnotations" -> {
                    showTab("com.quabero.androidclient.fragments.IncidentDetailsFragment.ANNOTATIONS_TAB")
                    incidentDetailsFragment?.selectTabIndex(2)
                }
                else -> {
                    showTab("com.quabero.androidclient.fragments.IncidentDetailsFragment.SUMMARY_TAB")
                    incidentDetailsFragment?.selectTabIndex(0)
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        hideMenuItems()
        return true
    }

    /**
     * On gaining focus the bars refresh now and once more two seconds later.
     */
    override fun onWindowFocusChanged(focused: Boolean) {
        super.onWindowFocusChanged(focused)

        if (focused) {
            showDetailsFragmentDelayed()
            homeSnackbar.refreshBars()
        }
    }

    /**
     * Posts a single bar refresh for two seconds from now. The post is not removed in onPause.
     */
    private fun showDetailsFragmentDelayed() {
        handler.postDelayed(
            {
                homeSnackbar.refreshBars()
            },
            2_000L
        )
    }

    /**
     * initLoader reuses loader 0 across resumes and, when that loader already holds data, delivers
     * it again to onLoadFinished, so the menu state is rebuilt on each resume.
     */
    override fun onResume() {
        super.onResume()

        analytics.logScreen(IncidentDetailActivity::class.java.simpleName)
        supportLoaderManager.initLoader(0, null, this)
        homeSnackbar.show()

        // When scrolling to a specific sequence for a timeline item, switch to the timeline tab.
        if (scrollToSequence != null) {
            showTab("com.quabero.androidclient.fragments.IncidentDetailsFragment.TIMELINE_TAB")
            incidentDetailsFragment?.selectTab("com.quabero.androidclient.fragments.IncidentDetailsFragment.TIMELINE_TAB")
        }
    }

    /**
     * Removes the details fragment in a transaction. show only unhides a fragment that is still
     * added, so once removed it must be added again to return.
     */
    fun hideDetailsFragment() {
        val fragmentManager = supportFragmentManager
        fragmentManager.beginTransaction()
            .remove(incidentDetailsFragment!!)
            .commit()
    }

    /**
     * Unhides the details fragment; this takes effect only while it is still added.
     */
    fun showDetailsFragment() {
        val fragmentManager = supportFragmentManager
        fragmentManager.beginTransaction()
            .show(incidentDetailsFragment!!)
            .commit()
    }

    /**
     * Preloads the picker with the current paged users and teams, giving the same lists as both
     * primary and secondary items. It also passes the suggested responder params, the bridge flag
     * and the incident id. It uses request code 6, the same code as the reroute picker, so both
     * results land in one branch of onActivityResult and become a RouteTask.
     */
    override fun onAddResponders(incidentId: String) {
        val intent = Intent(this, PeoplePoliciesPickerActivity::class.java)
        BridgeStateCache.bridgeItems = pagedUsers
        BridgeStateCache.presetItems = pagedTeams
        BridgeStateCache.secondaryBridgeItems = pagedUsers
        BridgeStateCache.secondaryPresetItems = pagedTeams
        intent.putExtra("com.quabero.androidclient.PeoplePoliciesPickerActivity.INCLUDE_SEND_OPTION", true)
        intent.putExtra("com.quabero.androidclient.PeoplePoliciesPickerActivity.ADD_RESPONDERS", true)
        intent.putExtra(
            "com.quabero.androidclient.PeoplePoliciesPickerActivity.SUGGESTED_RESPONDERS_URL_PARAMS",
            suggestedResponderParams
        )
        intent.putExtra(
            "com.quabero.androidclient.PeoplePoliciesPickerActivity.CONFERENCE_BRIDGE_ATTACHED",
            conferenceBridgeAttached
        )
        intent.putExtra("com.quabero.androidclient.PeoplePoliciesPickerActivity.INCIDENT_ID", incidentId)
        startActivityForResult(intent, 6)
    }

    /**
     * The sheet flag is true when a sheet was showing at the last pause, because onPause sets
     * bottomSheet back to null otherwise.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // These keys match the ones read back in onCreate and onRestoreInstanceState.
        outState.putString("com.quabero.androidclient.IncidentDetailActivity.INCIDENT_NAME_ID", incidentNameId)
        outState.putStringArray("com.quabero.androidclient.IncidentDetailActivity.INCIDENT_TAGS", incidentTags)
        outState.putBoolean(
            "com.quabero.androidclient.IncidentDetailActivity.SHOWING_BOTTOM_SHEET_TAG",
            bottomSheet != null
        )
    }

    /**
     * Runs after onCreate on recreation and reads the name id and tags again. If a sheet was
     * showing, it builds a new one whose actions reflect the current fields and feature flags.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)

        incidentNameId = savedInstanceState.getString("com.quabero.androidclient.IncidentDetailActivity.INCIDENT_NAME_ID")
        incidentTags = savedInstanceState.getStringArray("com.quabero.androidclient.IncidentDetailActivity.INCIDENT_TAGS")
        if (savedInstanceState.getBoolean("com.quabero.androidclient.IncidentDetailActivity.SHOWING_BOTTOM_SHEET_TAG")) {
            val bottomSheet = createActionBottomSheet()
            this.bottomSheet = bottomSheet
            bottomSheet?.show(supportFragmentManager, "com.quabero.androidclient.VORoundedBottomSheet")
        }
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {}

    /**
     * For loader 0 with a row, copies phase, ids, paging, snooze, mute and tag data into fields
     * and rebuilds the paged lists. It then hands the cursor to the summary and details fragments
     * if they are added, updates visibility, and closes the sheet once the incident is resolved.
     * Loader 0 with no row asks SocketManager for the incident. Loader 1 passes its cursor, even a
     * null one, to the details fragment.
     */
    override fun onLoadFinished(loader: Loader<Cursor>, cursor: Cursor?) {
        when (loader.id) {
            0 -> {
                if (cursor != null && cursor.moveToFirst()) {
                    currentAlertPhase = AckState.fromName(
                        cursor.getString(
                            cursor.getColumnIndex("current_alert_phase")
                        )
                    )
                    entityId = cursor.getString(cursor.getColumnIndex("entity_id"))
                    ackUser = cursor.getString(cursor.getColumnIndex("ack_user"))
                    val snoozeEnd = cursor.getLong(cursor.getColumnIndex("snoozed_until"))
                    multiResponder = cursor.getInt(cursor.getColumnIndex("is_multi_responder")) > 0
                    // Splits on bare commas with no trimming and no '#' removal, so ackedByMe is
                    // true only when one piece equals currentUserId exactly.
                    val ackedByList = cursor.getString(cursor.getColumnIndex("multi_responder_acked_by")).split(",")
                    ackedByMe = ackedByList.any { it == currentUserId }
                    muted = cursor.getInt(cursor.getColumnIndex("is_muted")) > 0
                    tags = cursor.getString(cursor.getColumnIndex("tags")).split(",")

                    // Reset before the scan, so a removed tag or a resolve clears it. Example:
                    // tags containing featurecustomconferencebridge with phase ACKED set it to
                    // true; the same tags with RESOLVED leave it false.
                    conferenceBridgeAttached = false
                    tags?.forEach {
                        if (it == "featurecustomconferencebridge") {
                            if (!(currentAlertPhase?.name ?: "").equals(AckState.RESOLVED.name, ignoreCase = true)) {
                                conferenceBridgeAttached = true
                            }
                        }
                    }

                    // Each list column goes through stripTrailingComma, has every '#' removed, is
                    // split on comma plus space, and has trailing empty strings dropped. Example:
                    // "#ann, #bo" gives [ann, bo].
                    val ackedBy = IncidentUiHelper.stripTrailingComma(
                        cursor.getString(cursor.getColumnIndex("multi_responder_acked_by"))
                    ).replace("#", "").split(", ").dropLastWhile { it.isEmpty() }
                    val pagedUserSlugs = IncidentUiHelper.stripTrailingComma(
                        cursor.getString(cursor.getColumnIndex("users_paged"))
                    ).replace("#", "").split(", ").dropLastWhile { it.isEmpty() }
                    val pagedTeams = IncidentUiHelper.stripTrailingComma(
                        cursor.getString(cursor.getColumnIndex("policies_paged"))
                    ).replace("#", "").split(", ").dropLastWhile { it.isEmpty() }
                    val pagedPoliciesTeamSlugs = IncidentUiHelper.stripTrailingComma(
                        cursor.getString(cursor.getColumnIndex("team_slugs_paged"))
                    ).replace("#", "").split(", ").dropLastWhile { it.isEmpty() }

                    // pagedUsers and pagedTeams are rebuilt on every delivery of loader 0. Acked
                    // users are added as well, so a user who was both paged and acked appears
                    // twice.
                    this.pagedUsers.clear()
                    this.pagedTeams.clear()
                    for (user in pagedUserSlugs) {
                        this.pagedUsers.add(Person("_", user))
                    }

                    for (ackedUser in ackedBy) {
                        this.pagedUsers.add(Person("_", ackedUser))
                    }

                    for (i in pagedTeams.indices) {
                        val team = pagedTeams[i]
                        // Teams and slugs are paired by position, and a team with no slug at its
                        // index gets an empty one. Example: teams [Ops, DB] with slugs [ops] give
                        // DB an empty slug.
                        val slug = if (i < pagedPoliciesTeamSlugs.size) pagedPoliciesTeamSlugs[i] else ""
                        this.pagedTeams.add(EscalationPolicy(team, "", 0, "", slug))
                    }

                    // single responder and multi responder both use this field for determining if snoozed
                    snoozed = snoozeEnd > 0

                    // Fragments not yet attached skip this delivery.
                    summaryFragment?.let {
                        if (it.isAdded) {
                            it.bindCursor(cursor)
                        }
                    }
                    incidentDetailsFragment?.let {
                        if (it.isAdded) {
                            it.handleIncidentCursor(cursor)
                        }
                    }

                    updateMenuVisibility()
                    // A resolved incident leaves no actions to offer, so any open sheet is closed.
                    if (AckState.RESOLVED.name.equals(currentAlertPhase?.name ?: "", ignoreCase = true)) {
                        bottomSheet?.dismiss()
                    }
                } else {
                    Log.d("Getting Missing Info", "Fetching incident $incidentNameId")
                    // Only a request is sent; this method does nothing else with the missing row.
                    SocketManager.getInstance().requestIncidents(arrayOf(incidentNameId))
                }
            }
            1 -> {
                incidentDetailsFragment?.handleSimilarViewedCursor(cursor)
            }
        }
    }

    /**
     * Listener callback used by rerouteIncident, where shouldWarn carries the muted flag.
     */
    override fun onRerouteRequest(incidentId: String, shouldWarn: Boolean) {
        showRerouteDialog(incidentId, shouldWarn)
    }

    /**
     * Delegates to the details fragment with the incident ids; the entityId array is not used. !!
     * assumes onCreate has created the fragment.
     */
    override fun onAckOrResolve(resolve: Boolean, incidentId: Array<String>, entityId: Array<String>) {
        incidentDetailsFragment!!.acknowledgeIncidents(resolve, incidentId)
    }

    /**
     * Titles the snooze action according to the snoozed state; does nothing when the sheet has no
     * snooze action.
     */
    private fun updateSnoozeText() {
        val snoozeText = IncidentUiHelper.getStringOrDefault(
            this,
            if (snoozed) R.string.modify_snooze else R.string.snooze
        )
        val snoozeSubText = IncidentUiHelper.getStringOrDefault(
            this,
            if (snoozed) R.string.modify_snooze_action_desc else R.string.snooze_action_desc
        )
        snoozeAction?.setTitleText(snoozeText)
        snoozeAction?.setSubTitleText(snoozeSubText)
    }

    /**
     * Offers "view" wording when a bridge is attached and "add" wording otherwise; does nothing
     * when there is no bridge action.
     */
    private fun updateConferenceBridgeText() {
        val text = IncidentUiHelper.getStringOrDefault(
            this,
            if (conferenceBridgeAttached) R.string.view_conf_bridge else R.string.add_conf_bridge
        )
        val subText = IncidentUiHelper.getStringOrDefault(
            this,
            if (conferenceBridgeAttached) R.string.view_conf_bridge_subtitle else R.string.add_conf_bridge_subtitle
        )
        conferenceBridgeAction?.setTitleText(text)
        conferenceBridgeAction?.setSubTitleText(subText)
    }

    /**
     * Without a warning the picker opens directly. With one, confirming opens it and cancelling
     * does nothing.
     */
    fun showRerouteDialog(incidentId: String, shouldWarn: Boolean) {
        if (!shouldWarn) {
            openPeoplePicker()
        } else {
            IncidentUiHelper.showConfirmDialog(
                this,
                "Reroute Incident #$incidentId",
                this.getString(R.string.mm_reroute_warn),
                { openPeoplePicker() },
                {},
                okTextRes = R.string.reroute_action
            )
        }
    }

    /**
     * Empties the shared picker cache so the reroute picker starts with no preselection, unlike
     * onAddResponders. The result arrives under request code 6.
     */
    private fun openPeoplePicker() {
        val prefillIntent = Intent(this, PeoplePoliciesPickerActivity::class.java)
        BridgeStateCache.bridgeItems = ArrayList()
        BridgeStateCache.presetItems = ArrayList()
        prefillIntent.putExtra("com.quabero.androidclient.PeoplePoliciesPickerActivity.INCLUDE_SEND_OPTION", true)
        startActivityForResult(prefillIntent, 6)
    }

    /**
     * Passes the current snoozed state. The result under code 8 only logs, and snoozed here
     * changes only when loader 0 delivers a new row.
     */
    private fun openSnoozeConfig() {
        val snoozeConfig = Intent(this, SnoozeConfigurationActivity::class.java)
        snoozeConfig.putExtra("INCIDENT_ID_KEY", incidentNameId)
        snoozeConfig.putExtra("INCIDENT_SNOOZED_KEY", snoozed)
        startActivityForResult(snoozeConfig, 8)
    }

    /** A forwarded bridge link that is not a web address is the bridge's phone number: it is dialled. */
    private fun handleConferenceBridgeLink(bridgeLink: String) {
        callPhone(bridgeLink)
    }

    /**
     * Opens the join screen when a bridge is attached and the attach screen otherwise, passing the
     * incident id.
     */
    private fun launchConferenceBridge() {
        val launchIntent = Intent(
            this,
            if (conferenceBridgeAttached) ConferenceBridgeJoinActivity::class.java else ConferenceBridgeAttachActivity::class.java
        )
        launchIntent.putExtra("incident_id", incidentNameId)
        startActivity(launchIntent)
    }

    /**
     * Returns a sheet whose actions are built later, when ActionBottomSheet calls initDialog with
     * its action container and a weak reference to itself. Each build replaces the action fields
     * with the new views. Clicks dismiss through the weak reference and skip the dismiss when it
     * yields null. Actions are added in the order ack, resolve, snooze, reroute, add responders
     * and bridge, where snooze, add responders and bridge depend on their flags.
     * updateMenuVisibility then hides whatever the current phase rules out.
     */
    private fun createActionBottomSheet(): ActionBottomSheet? {
        val initDialog: (LinearLayout?, WeakReference<ActionBottomSheet>) -> Unit =
            { actionContainer: LinearLayout?, bottomSheetRef: WeakReference<ActionBottomSheet> ->
                // Acknowledge
                ackAction = ActionBottomSheet.createAction(
                    this@IncidentDetailActivity,
                    IncidentUiHelper.getStringOrDefault(this@IncidentDetailActivity, R.string.acknowledge_action),
                    IncidentUiHelper.getStringOrDefault(this@IncidentDetailActivity, R.string.acknowledge_action_desc),
                    R.attr.checkMarkImage
                )
                ackAction?.setOnClickListener {
                    bottomSheetRef.get()?.dismiss()
                    ackIncident()
                }
                actionContainer?.addView(ackAction)

                // Resolve
                resolveAction = ActionBottomSheet.createAction(
                    this@IncidentDetailActivity,
                    IncidentUiHelper.getStringOrDefault(this@IncidentDetailActivity, R.string.resolve_action),
                    IncidentUiHelper.getStringOrDefault(this@IncidentDetailActivity, R.string.resolve_action_desc),
                    R.attr.doubleCheckMarkImage
                )
                resolveAction?.setOnClickListener {
                    bottomSheetRef.get()?.dismiss()
                    resolveIncident()
                }
                actionContainer?.addView(resolveAction)

                // Snooze is only offered when enabled and the incident is not muted
                if (snoozeEnabled && !muted) {
                    snoozeAction = ActionBottomSheet.createAction(
                        this@IncidentDetailActivity,
                        IncidentUiHelper.getStringOrDefault(this@IncidentDetailActivity, R.string.snooze),
                        IncidentUiHelper.getStringOrDefault(this@IncidentDetailActivity, R.string.snooze_action_desc),
                        R.attr.snoozeImage
                    )
                    snoozeAction?.setOnClickListener {
                        bottomSheetRef.get()?.dismiss()
                        openSnoozeConfig()
                    }
                    actionContainer?.addView(snoozeAction)
                }

                // Reroute
                rerouteAction = ActionBottomSheet.createAction(
                    this@IncidentDetailActivity,
                    IncidentUiHelper.getStringOrDefault(this@IncidentDetailActivity, R.string.reroute_action),
                    IncidentUiHelper.getStringOrDefault(this@IncidentDetailActivity, R.string.reroute_action_desc),
                    R.attr.rerouteImage
                )
                rerouteAction?.setOnClickListener {
                    bottomSheetRef.get()?.dismiss()
                    rerouteIncident()
                }
                actionContainer?.addView(rerouteAction)

                if (additionalRespondersEnabled) {
                    addRespondersAction = ActionBottomSheet.createAction(
                        this@IncidentDetailActivity,
                        IncidentUiHelper.getStringOrDefault(this@IncidentDetailActivity, R.string.add_responders),
                        IncidentUiHelper.getStringOrDefault(this@IncidentDetailActivity, R.string.add_responders_action_desc),
                        R.attr.addRespondersImage
                    )
                    addRespondersAction?.setOnClickListener {
                        bottomSheetRef.get()?.dismiss()
                        addResponders()
                    }
                    actionContainer?.addView(addRespondersAction)
                }

                if (conferenceBridgesEnabled) {
                    // Starts with the "view" wording; the updateMenuVisibility call below switches
                    // it to the "add" wording when no bridge is attached, unless access is
                    // read-only.
                    conferenceBridgeAction = ActionBottomSheet.createAction(
                        this@IncidentDetailActivity,
                        IncidentUiHelper.getStringOrDefault(this@IncidentDetailActivity, R.string.view_conf_bridge),
                        IncidentUiHelper.getStringOrDefault(this@IncidentDetailActivity, R.string.view_conf_bridge_subtitle),
                        R.attr.conferenceBridgeImage
                    )
                    conferenceBridgeAction?.setOnClickListener {
                        bottomSheetRef.get()?.dismiss()
                        launchConferenceBridge()
                    }
                    actionContainer?.addView(conferenceBridgeAction)
                }

                updateMenuVisibility()
            }

        return ActionBottomSheet.newInstance(
            IncidentUiHelper.getStringOrDefault(this, R.string.pref_title_incident_actions_filters),
            initDialog
        )
    }

    /**
     * Swaps the bottom container to the fragment for tabKey and sets the snackbar bars for it.
     * Only the timeline adds the input bar; every other tab gets the same set. Unknown keys change
     * nothing. Each fragment is asserted non-null, and similarIncidentsFragment is never assigned
     * in this class, so a caller must set it before its key is shown.
     */
    fun showTab(tabKey: String) {
        when (tabKey) {
            "com.quabero.androidclient.fragments.IncidentDetailsFragment.ANNOTATIONS_TAB" -> {
                val transaction = supportFragmentManager.beginTransaction()
                transaction.replace(R.id.incident_bottom_fragment, annotationsFragment!!).commit()

                homeSnackbar.setBarTypes(
                    EnumSet.of(
                        HomeSnackbar.BarType.DEBUG_BAR,
                        HomeSnackbar.BarType.CONNECTIVITY_BAR,
                        HomeSnackbar.BarType.ORG_SWITCH_BAR,
                        HomeSnackbar.BarType.CONTROL_CALL_BAR,
                        HomeSnackbar.BarType.MAINTENANCE_MODE_BAR,
                        HomeSnackbar.BarType.KILL_SWITCH_BAR
                    )
                )
            }
            "com.quabero.androidclient.fragments.IncidentDetailsFragment.TIMELINE_TAB" -> {
                val t = supportFragmentManager.beginTransaction()
                t.replace(R.id.incident_bottom_fragment, timelineFragment!!).commit()

                homeSnackbar.setBarTypes(
                    EnumSet.of(
                        HomeSnackbar.BarType.DEBUG_BAR,
                        HomeSnackbar.BarType.CONNECTIVITY_BAR,
                        HomeSnackbar.BarType.INPUT_BAR,
                        HomeSnackbar.BarType.ORG_SWITCH_BAR,
                        HomeSnackbar.BarType.CONTROL_CALL_BAR,
                        HomeSnackbar.BarType.MAINTENANCE_MODE_BAR,
                        HomeSnackbar.BarType.KILL_SWITCH_BAR
                    )
                )
            }
            "com.quabero.androidclient.fragments.IncidentDetailsFragment.SUMMARY_TAB" -> {
                val transaction = supportFragmentManager.beginTransaction()
                transaction.replace(R.id.incident_bottom_fragment, summaryFragment!!).commit()

                homeSnackbar.setBarTypes(
                    EnumSet.of(
                        HomeSnackbar.BarType.DEBUG_BAR,
                        HomeSnackbar.BarType.CONNECTIVITY_BAR,
                        HomeSnackbar.BarType.ORG_SWITCH_BAR,
                        HomeSnackbar.BarType.CONTROL_CALL_BAR,
                        HomeSnackbar.BarType.MAINTENANCE_MODE_BAR,
                        HomeSnackbar.BarType.KILL_SWITCH_BAR
                    )
                )

                // Restarting loader 0 queries the row again, so the summary fragment just put back
                // is bound from fresh data.
                supportLoaderManager.restartLoader(0, null, this)
            }
            "com.quabero.androidclient.fragments.IncidentDetailsFragment.SIMILAR_INCIDENTS_TAB_KEY" -> {
                val transaction = supportFragmentManager.beginTransaction()
                transaction.replace(R.id.incident_bottom_fragment, similarIncidentsFragment!!).commit()

                homeSnackbar.setBarTypes(
                    EnumSet.of(
                        HomeSnackbar.BarType.DEBUG_BAR,
                        HomeSnackbar.BarType.CONNECTIVITY_BAR,
                        HomeSnackbar.BarType.ORG_SWITCH_BAR,
                        HomeSnackbar.BarType.CONTROL_CALL_BAR,
                        HomeSnackbar.BarType.MAINTENANCE_MODE_BAR,
                        HomeSnackbar.BarType.KILL_SWITCH_BAR
                    )
                )
            }
            "com.quabero.androidclient.fragments.IncidentDetailsFragment.STAKEHOLDERS_TAB_KEY" -> {
                val t = supportFragmentManager.beginTransaction()
                t.replace(R.id.incident_bottom_fragment, stakeholdersFragment!!).commit()

                homeSnackbar.setBarTypes(
                    EnumSet.of(
                        HomeSnackbar.BarType.DEBUG_BAR,
                        HomeSnackbar.BarType.CONNECTIVITY_BAR,
                        HomeSnackbar.BarType.ORG_SWITCH_BAR,
                        HomeSnackbar.BarType.CONTROL_CALL_BAR,
                        HomeSnackbar.BarType.MAINTENANCE_MODE_BAR,
                        HomeSnackbar.BarType.KILL_SWITCH_BAR
                    )
                )
            }
            "com.quabero.androidclient.fragments.IncidentDetailsFragment.ALERT_DETAILS_TAB" -> {
                val t = supportFragmentManager.beginTransaction()
                t.replace(R.id.incident_bottom_fragment, alertDetailsFragment!!).commit()

                homeSnackbar.setBarTypes(
                    EnumSet.of(
                        HomeSnackbar.BarType.DEBUG_BAR,
                        HomeSnackbar.BarType.CONNECTIVITY_BAR,
                        HomeSnackbar.BarType.ORG_SWITCH_BAR,
                        HomeSnackbar.BarType.CONTROL_CALL_BAR,
                        HomeSnackbar.BarType.MAINTENANCE_MODE_BAR,
                        HomeSnackbar.BarType.KILL_SWITCH_BAR
                    )
                )
            }
        }
    }

    /**
     * Forces a fresh query of the supplementary info; the result reaches
     * handleSimilarViewedCursor.
     */
    fun restartSecondaryLoader() {
        supportLoaderManager.restartLoader(1, null, this)
    }

    /**
     * Forwards the completion callback to the details fragment's correlated-incident fetch. With
     * no details fragment the callback is never called.
     */
    fun refreshDetailsFragment(finished: (Boolean) -> Unit) {
        incidentDetailsFragment?.fetchCorrelatedIncidents(finished)
    }

    fun setSuggestedRespondersUrlParams(params: HashMap<String, String>?) {
        suggestedResponderParams = params
    }

    /**
     * For code 6, an OK result with data clears the previous selections and paged lists and reads
     * the picks from BridgeStateCache. It keeps only non-null keys and, if any remain, queues a
     * RouteTask for this incident and drains the queue at once. Code 8 only logs. A cancelled
     * result returns before super.onActivityResult runs.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // Picking people
            6 -> {
                if (resultCode == Activity.RESULT_CANCELED) {
                    return
                }

                if (resultCode == Activity.RESULT_OK && data != null) {
                    selectedUserIds.clear()
                    selectedTeamSlugs.clear()
                    pagedUsers.clear()
                    pagedTeams.clear()
                    selectedUsers = BridgeStateCache.bridgeItems
                    selectedPolicies = BridgeStateCache.presetItems

                    // mapNotNull drops entries without a key. Example: three picked users, one
                    // lacking a key, give two ids.
                    selectedUsers?.let { users ->
                        selectedUserIds.addAll(users.mapNotNull { user -> user.key })
                    }
                    selectedPolicies?.let { policies ->
                        selectedTeamSlugs.addAll(policies.mapNotNull { policy -> policy.key })
                    }
                    // Nothing is queued when both lists are empty, but the drain below still runs
                    // and handles anything already queued.
                    if (selectedUserIds.size > 0 || selectedTeamSlugs.size > 0) {
                        pendingTasks.add(RouteTask(
                            arrayOf(incidentNameId!!),
                            selectedTeamSlugs,
                            selectedUserIds
                        ))
                    }

                    processPendingTasks()
                }
            }
            // Snooze configured
            8 -> {
                if (resultCode == Activity.RESULT_CANCELED) {
                    return
                }

                if (resultCode == Activity.RESULT_OK) {
                    Log.d("SNOOZE", "Incident was Snoozed")
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Cancels posted queue drains and forgets a sheet that was never added. An added sheet is
     * dismissed but the reference is kept, so onSaveInstanceState, which follows, records it.
     */
    override fun onPause() {
        super.onPause()
        handler.removeCallbacks(pendingTasksRunnable)
        if (bottomSheet?.isAdded != true) {
            bottomSheet = null
        }
        bottomSheet?.dismiss()
    }

    /**
     * The toolbar up arrow behaves like back.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Back skips the base onBackPressed and calls navigateBack instead.
     */
    override fun onBackPressed() {
        navigateBack()
    }

    companion object {
        val INCIDENT_NAME = "com.quabero.androidclient.fragments.IncidentDetailsFragment.INCIDENT_NAME"
    }
}
