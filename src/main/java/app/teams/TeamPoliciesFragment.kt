package app.teams

import android.app.Activity
import android.content.Context
import android.database.Cursor
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import adapters.PolicyAdapter
import app.common.InputValidator
import app.list.ObservableListAdapter
import app.roster.Assignee
import app.roster.EscalationPolicy
import app.roster.UserPrefs
import com.quabero.androidclient.R
import com.quabero.androidclient.data.DataContract
import com.quabero.androidclient.networking.rest.json.EscalationEntry
import com.quabero.androidclient.networking.vomessage.VOGetPoliciesRequest
import com.quabero.androidclient.networking.vomessage.VOMessage
import com.quabero.androidclient.networking.vomessage.VORequest
import java.util.Locale
import org.slf4j.LoggerFactory

class TeamPoliciesFragment : BaseCursorFragment(), ObservableListAdapter.ChangeObserver {

    /**
     * A listener that a host Activity has to implement in order to receive callbacks from this
     * fragment.
     */
    interface PeoplePickerListener {

        /**
         * Previously chosen on call policies, used to mark matching policies as enabled.
         */
        val onCallPeople: ArrayList<EscalationPolicy>

        /**
         * Previously chosen policies, used to mark matching policies as selected.
         */
        val allPeople: ArrayList<EscalationPolicy>

    }

    /**
     * The listener we need to communicate results to
     */
    private var listener: PeoplePickerListener? = null

    /**
     * show team menu
     */
    private fun showTeamMenu(v: View, teamName: String) {
        // show menu
        val popupMenu = PopupMenu(requireContext(), v)
        popupMenu.menu.add(0, SELECT_ALL_ID, 0, context!!.getString(R.string.action_select_all))
        popupMenu.menu.add(0, DESELECT_ALL_ID, 1, context!!.getString(R.string.action_deselect_all))
        popupMenu.setOnDismissListener {
            // Respond to dismiss events from the menu
        }
        // Returns true only for the two ids added above, marking the click as handled.
        popupMenu.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                SELECT_ALL_ID -> {
                    selectTeam(teamName)
                    true
                }
                DESELECT_ALL_ID -> {
                    deselectTeam(teamName)
                    true
                }
                else -> {
                    false
                }
            }
        }
        popupMenu.show()
    }

    /**
     * Select this team
     */
    private fun selectTeam(teamName: String) {
        // Only visible items are changed, so team members hidden by the current query keep their
        // state. Header rows are skipped, and the team name is compared ignoring case.
        val modelIt = visibleItems.iterator()
        while (modelIt.hasNext()) {
            val assignee = modelIt.next()
            // locate the team's policies
            if (!assignee.isTeam && assignee.teamName.equals(teamName, ignoreCase = true)) {
                assignee.isEnabled = true
            }
        }
    }

    /**
     * Deselect this team
     */
    private fun deselectTeam(teamName: String) {
        val modelIt = visibleItems.iterator()
        while (modelIt.hasNext()) {
            val assignee = modelIt.next()
            // locate the team's policies
            if (!assignee.isTeam && assignee.teamName.equals(teamName, ignoreCase = true)) {
                assignee.isEnabled = false
            }
        }
    }

    /**
     * This controls the Message shown when there's no data
     */
    private fun updateEmptyState(size: Int) {
        // Both branches hide the loading bar, so it never stays visible once a result is known.
        if (size > 0) {
            // we have data - show the pane
            swipeContainer!!.visibility = View.VISIBLE
            swipeContainer!!.isRefreshing = false
            emptyMessage!!.visibility = View.GONE
            loadingBar!!.visibility = View.GONE
        } else {
            // no data - hide the pane and show the message
            swipeContainer!!.visibility = View.GONE
            emptyMessage!!.text = getString(R.string.no_people_policies)
            emptyMessage!!.visibility = View.VISIBLE
            loadingBar!!.visibility = View.GONE
        }
    }

    /** FILTERING **/

    enum class FilterMode {
        PEOPLE_ON_CALL_FILTER,
        PEOPLE_ALL_FILTER
    }

    private var filterMode = FilterMode.PEOPLE_ALL_FILTER
    private var query = ""

    /**
     * Apply filters to the complete items
     * @return filtered list items
     */
    private fun filterModels(models: List<Assignee>, filterMode: FilterMode, query: String): MutableList<Assignee> {
        // Locale.US keeps lowercasing independent of the device locale, for example a Turkish
        // dotted i. Both filter modes apply the same name match.
        val lcQuery = query.toLowerCase(Locale.US)
        val filteredModelList = mutableListOf<Assignee>()
        var teamModel: Assignee? = null
        for (model in models) {
            if (model.isTeam) {
                teamModel = model
            }
            val text = model.name.toLowerCase(Locale.US)
            // Team headers never match themselves. A header is held back and emitted only before
            // its first matching member. Example: [TeamA, "alpha", "beta", TeamB, "gamma"] with
            // query "al" gives [TeamA, "alpha"], and TeamB is dropped.
            if (!model.isTeam && when (filterMode) {
                        FilterMode.PEOPLE_ON_CALL_FILTER,
                        FilterMode.PEOPLE_ALL_FILTER -> text.contains(lcQuery)
                    }) {
                // populate team name first
                if (teamModel != null) {
                    filteredModelList.add(teamModel)
                    teamModel = null
                }
                filteredModelList.add(model)
            }
        }
        return filteredModelList
    }

    /**
     * People currently displayed
     */
    private val visibleItems = mutableListOf<Assignee>()

    /**
     * Clear and refresh current items
     */
    private fun applyFilter() {
        // the adapter only exists once the first data has been loaded
        if (adapter != null) {
            // Rebuilt from the full list every time, so successive queries do not narrow each
            // other.
            visibleItems.clear()
            visibleItems.addAll(filterModels(allItems, filterMode , query))
            // replace the adapter's items
            adapter!!.createEditor()
                    .clear().add(visibleItems)
                    .apply()
        }
    }

    /**
     * Filter the displayed policies by the given text
     */
    fun updateQuery(text: String) {
        query = text
        applyFilter()
    }

    /** FILTERING END **/

    /**
     * @return all policies that are currently enabled
     */
    fun getEnabledPolicies(): ArrayList<EscalationPolicy> {
        val enabledPolicies = ArrayList<EscalationPolicy>()
        // Reads the lookup table rather than the visible list, so enabled policies hidden by the
        // filter are still returned.
        for (policy in peopleById.values) {
            if (policy.isEnabled) {
                enabledPolicies.add(policy)
            }
        }
        return enabledPolicies
    }

    private var selectionState: UserPrefs? = null

    /**
     * Layout inflater passed to onCreateView.
     */
    private var layoutInflater: LayoutInflater? = null

    /**
     * The teams recycler view.
     */
    private var peopleList: RecyclerView? = null

    /**
     * Layout manager for the teams list.
     */
    private var layoutManager: LinearLayoutManager? =
            null

    /**
     * Adapter to handle teams list data
     */
    private var adapter: PolicyAdapter? = null

    /**
     * Layout for pull to refresh support
     */
    private var swipeContainer: SwipeRefreshLayout? = null

    /**
     * Empty message layout
     */
    private var emptyMessage: TextView? = null

    /**
     * Loading progress bar
     */
    private var loadingBar: ProgressBar? = null

    /**
     * Reference to the policies request, used to abandon it when refreshing or stopping.
     */
    private var policiesRequest: VOGetPoliciesRequest? = null

    /**
     * Set when onStop abandons an outstanding request, so onStart can issue it again.
     */
    private var policiesRequestAbandoned = false

    /**
     * lookup table to avoid creating duplicate objects
     */
    private val peopleById = HashMap<String, EscalationPolicy>()

    /**
     * Complete set of items
     */
    private val allItems = mutableListOf<Assignee>()

    /**
     * Touch listener that closes the host activity
     */
    internal inner class TeamPoliciesTouchListener(context: Context) :
            InputValidator.TouchListener(context) {
        // Cancel and confirm both close the host activity.
        override fun onSwipeLeft() {
            activity?.finish()
        }

        override fun onSwipeRight() {
            activity?.finish()
        }

    }

    override fun onStart() {
        super.onStart()
        if (policiesRequestAbandoned) {
            policiesRequestAbandoned = false
            fetchPolicies()
        }
    }

    override fun onResume() {
        super.onResume()

        analytics.trackScreen(TeamPoliciesFragment::class.java.simpleName)
    }

    override fun onStarted() {
    }

    override fun onFinished() {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        selectionState = UserPrefs
        // fire request to update policies
        fetchPolicies()
    }

    /**
     * This sort order is what the header grouping in onLoadFinished relies on: team, then policy
     * name, then step number.
     */
    override fun onCreateLoader(loaderId: Int, bundle: Bundle?): Loader<Cursor> {
        // Type of information requested from the Groups authority.
        val groupURI = DataContract.GroupsColumns.GROUPS_STEPS_URI
        // Sort by team name, policy name, then step number.
        val order = "TEAMNAME ASC, policies.policy_name ASC, step_number ASC"

        // Uri, no projection, no selection vars, sort order
        return CursorLoader(context!!, groupURI, null, null, null, order)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        setHasOptionsMenu(true)

        val rootView = inflater.inflate(R.layout.fragment_team_policies, container, false)

        // Provide a touch listener for the view.
        val context = requireContext()
        rootView.setOnTouchListener(TeamPoliciesTouchListener(context))

        /**
         * Keep the inflater around.
         */
        layoutInflater = inflater

        /**
         * The portion of the UI that holds the teams list recycler view.
         */
        peopleList = rootView
                .findViewById(R.id.people_list_rv) as RecyclerView

        /**
         * The layout that manages teams list.
         */
        layoutManager = LinearLayoutManager(this.context)

        // Configure the teams list based on the layout manager.
        peopleList!!.layoutManager = layoutManager
        emptyMessage = rootView.findViewById(R.id.empty_msg_tv) as TextView
        swipeContainer = rootView
                .findViewById(R.id.swipeContainer) as SwipeRefreshLayout
        loadingBar = rootView
                .findViewById(R.id.loading_policies_progressbar) as ProgressBar
        // The spinner shows from creation until data or an empty state arrives; updateEmptyState
        // and onSuccess turn it off.
        swipeContainer!!.isRefreshing = true
        swipeContainer!!.setOnRefreshListener {
            // start refresh, fetch policies
            fetchPolicies()
        }

        return rootView
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is Activity) {
            try {
                // A host Activity must implement PeoplePickerListener; otherwise the cast failure
                // is rethrown with a clearer message. For a non-Activity context, listener stays
                // null.
                listener = context as PeoplePickerListener
            } catch (e: ClassCastException) {
                throw ClassCastException(context.toString()
                        + " must implement PeoplePickerListener")
            }

        }
    }

    /**
     * fetch policies information
     */
    private fun fetchPolicies() {
        // Only one request is kept outstanding; a refresh abandons the earlier one.
        if (policiesRequest != null) {
            policiesRequest!!.abandon()
        }
        policiesRequest = VOGetPoliciesRequest(object : VORequest.Callback {

            override fun onSuccess(messageResponse: VOMessage?, extraData: Any?) {
                // Cleared so a later fetch or onStop does not abandon a finished request.
                policiesRequest = null

                // refresh policies data
                if (isAdded) {
                    loaderManager.initLoader(POLICIES_LOADER_ID, null, this@TeamPoliciesFragment)
                    // Success and failure both stop the refresh spinner.
                    swipeContainer!!.isRefreshing = false
                }
            }

            override fun onEvent(errorCode: Int, errorMessage: String, relatedMessage: VOMessage,
                                 extraData: Any) {
                // do nothing
            }

            override fun onError(errorCode: Int, errorMessage: String, relatedMessage: VOMessage?,
                                 extraData: Any?) {
                // Cleared on failure as well, so there is nothing left to abandon.
                policiesRequest = null

                // show cached policies data, or the empty state
                if (isAdded) {
                    loaderManager.initLoader(POLICIES_LOADER_ID, null, this@TeamPoliciesFragment)
                    swipeContainer!!.isRefreshing = false
                }
            }

        }
        )
        policiesRequest!!.post()
    }

    override fun onStop() {
        super.onStop()

        if (policiesRequest != null) {
            // A request abandoned here is reissued when the fragment starts again.
            policiesRequest!!.abandon()
            policiesRequest = null
            policiesRequestAbandoned = true
        }
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {
        // noop
    }

    /**
     * Called when the loader task has a result ready to deliver. We load the adapter with this cursor.
     */
    override fun onLoadFinished(loader: Loader<Cursor>, teamData: Cursor?) {
        if (teamData != null) {
            if (loader.id == POLICIES_LOADER_ID) {
                // previously selected items
                val selectedOnCall: ArrayList<EscalationPolicy> = listener!!.onCallPeople
                val selectedAll: ArrayList<EscalationPolicy> = listener!!.allPeople
                // switch on data arrival
                if (teamData.moveToFirst()) {
                    // Process new cursor data if any.
                    LOG5.debug("onLoadFinished POLICIES_LOADER_ID")
                    // allItems is rebuilt only when the cursor has rows. An empty cursor leaves
                    // the previous items in place and just shows the empty message.
                    allItems.clear()
                    for (policy in peopleById.values) {
                        policy.steps.clear()
                    }
                    val policyNameCol = teamData.getColumnIndex("policy_name")
                    val groupIdCol = teamData.getColumnIndex("group_id")
                    val policyIdCol = teamData.getColumnIndex("policy_id")
                    val stepNumberCol = teamData.getColumnIndex("step_number")
                    val kindCol = teamData.getColumnIndex("kind")
                    val usernameCol = teamData.getColumnIndex("username")
                    val teamSlugCol = teamData.getColumnIndex("team_slug")
                    val teamNameCol = teamData.getColumnIndex("TEAMNAME")
                    val labelCol = teamData.getColumnIndex("label")
                    val addressCol = teamData.getColumnIndex("address")
                    val targetPolicyNameCol = teamData.getColumnIndex("target_policy_name")
                    val targetTeamNameCol = teamData.getColumnIndex("target_team_name")
                    val timeoutCol = teamData.getColumnIndex("timeout")
                    // Placeholder for the previous row's team name. It only has to differ from the
                    // first row's team name so that the first row always gets a header.
                    var lastTeamId = "LASTTEAMNAMESTARTINGTHINGY"
                    while (!teamData.isAfterLast) {
                        val policyName = teamData.getString(policyNameCol)
                        val policyStepKind = teamData.getString(kindCol)
                        val policyKind = EscalationEntry.EscalationEntryKindFromString(policyStepKind)
                        val stepNumber = teamData.getInt(stepNumberCol)
                        val timeout = teamData.getInt(timeoutCol)
                        val id = teamData.getString(policyIdCol)
                        val groupId = teamData.getString(groupIdCol)
                        val userName = teamData.getString(usernameCol)
                        val teamSlug = teamData.getString(teamSlugCol)

                        val teamId = teamData.getString(teamNameCol)
                        val label = teamData.getString(labelCol)
                        val address = teamData.getString(addressCol)

                        val targetPolicyName = teamData.getString(targetPolicyNameCol)
                        val targetTeamName = teamData.getString(targetTeamNameCol)

                        // lookup if we already exist
                        var policyLookup: EscalationPolicy? = peopleById[id]
                        // peopleById is never cleared, so a policy seen in an earlier load is
                        // reused here. It keeps its enabled state, its steps are rebuilt on each
                        // load, and the selections from the listener are applied only when the
                        // policy is first created.
                        if (policyLookup == null) {
                            // every team can have multiple policies, with multiple steps
                            policyLookup = EscalationPolicy(policyName, id, timeout, policyStepKind, groupId)
                            // apply enabled status, based on name and note
                            for (policy in selectedOnCall) {
                                // Prior choices are matched by name and note, not by id, so an
                                // entry from the listener matches any policy with the same name
                                // and note.
                                if (policy.name.equals(policyLookup.name) && policy.note.equals(policyLookup.note)) {
                                    policyLookup.isEnabled = true
                                }
                            }

                            // apply on selected status, based on name and note
                            for (policy in selectedAll) {
                                if (policy.name.equals(policyLookup.name) && policy.note.equals(policyLookup.note)) {
                                    policyLookup.isSelected  = true
                                }
                            }

                            // push into collection
                            peopleById[policyLookup.key] = policyLookup
                        }

                        // add step
                        val teamModel = Assignee(policyLookup, teamId, groupId)
                        // place TEAM header first
                        if (teamId!!.compareTo(lastTeamId, ignoreCase = true) != 0) {
                            // A header is added whenever the team name differs, ignoring case,
                            // from the previous row's. This only yields one header per team
                            // because the loader sorts by TEAMNAME, so each team's rows arrive
                            // together.
                            allItems.add(Assignee(teamId, groupId))
                            LOG5.debug("TEAM: $teamId")
                        }
                        // now add policy
                        allItems.add(teamModel)
                        LOG5.debug("POLICY: ${teamModel.name}")
                        // only the targets of the first step are recorded
                        if (stepNumber < 1) {
                            // Only rows with a step number below 1 add targets. The label depends
                            // on kind: users become "@name", policies become "team : policy", and
                            // unrecognised kinds become "unknown".
                            when (policyKind) {
                                EscalationEntry.EscalationEntryKind.KIND_USER -> policyLookup.steps.add(EscalationPolicy.Step2(policyStepKind, "@$userName"))
                                EscalationEntry.EscalationEntryKind.KIND_TEAM -> policyLookup.steps.add(EscalationPolicy.Step2(policyStepKind, teamSlug))
                                EscalationEntry.EscalationEntryKind.KIND_WEBHOOK -> policyLookup.steps.add(EscalationPolicy.Step2(policyStepKind, label))
                                EscalationEntry.EscalationEntryKind.KIND_ROTATION_GROUP -> policyLookup.steps.add(EscalationPolicy.Step2(policyStepKind, label))
                                EscalationEntry.EscalationEntryKind.KIND_EMAIL -> policyLookup.steps.add(EscalationPolicy.Step2(policyStepKind, address))
                                EscalationEntry.EscalationEntryKind.KIND_POLICY -> policyLookup.steps.add(EscalationPolicy.Step2(policyStepKind, "$targetTeamName : $targetPolicyName"))
                                else -> policyLookup.steps.add(EscalationPolicy.Step2(policyStepKind, "unknown"))
                            }
                        }
                        teamData.moveToNext()
                        lastTeamId = teamId
                    }
                    // fetching is done, update the pane
                    updateEmptyState(teamData.count)
                    val context = context!!
                    // Create the policies adapter
                    adapter = PolicyAdapter(context, COMPARATOR, object : PolicyAdapter.PolicyListener {
                        override fun onPolicyClick(model: Assignee) {
                            val policy = model.policy
                            if (policy != null) {
                                // Toggles the shared policy object, so every row of that policy
                                // changes together.
                                policy.isEnabled = !policy.isEnabled
                            }
                        }

                        override fun onPolicyAction(v: View, model: Assignee) {
                            showTeamMenu(v, model.teamName)
                        }
                    })
                    // Attach to this model
                    adapter!!.addObserver(this)
                    // Hook into this view
                    peopleList!!.adapter = adapter
                    /**
                     * Hook data model into the view
                     */
                    // Clear list of visible items
                    visibleItems.clear()
                    // New data is shown unfiltered. query keeps its value and applies again on the
                    // next updateQuery.
                    visibleItems.addAll(allItems)
                    // replace the adapter's items
                    adapter!!.createEditor()
                            .clear().add(allItems)
                            .apply()
                } else {
                    // no data, show the empty state
                    updateEmptyState(0)
                }
            }
        }
    }

    companion object {
        /**
         * logger
         */
        private val LOG5 = LoggerFactory.getLogger(TeamPoliciesFragment::class.java)

        /**
         * Identifies the policies loader; onLoadFinished ignores cursors from any other loader id.
         */
        private val POLICIES_LOADER_ID = 1

        private fun comparePolicyItems(a: Assignee, b: Assignee): Int {
            // Items are ordered by team name, then by item name, both ignoring case.
            var order = a.teamName.compareTo(b.teamName, ignoreCase = true)
            if (order == 0) {
                order = a.name.compareTo(b.name, ignoreCase = true)
            }
            return order
        }

        /**
         * attach adapter comparator
         */
        private val COMPARATOR = ObservableListAdapter.ComparatorBuilderImpl<Assignee>().addRule(Assignee::class.java, { a: Assignee, b: Assignee -> comparePolicyItems(a, b) }).build()

        fun newInstance(): TeamPoliciesFragment {
            val args = Bundle()
            val fragment = TeamPoliciesFragment()
            fragment.setArguments(args)
            return fragment
        }

        private  val SELECT_ALL_ID = 1
        private  val DESELECT_ALL_ID = 2
    }

}
