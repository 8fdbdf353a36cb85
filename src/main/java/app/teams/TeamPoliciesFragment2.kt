package app.teams

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.activation.PolicySync
import app.common.InputValidator
import app.list.ObservableListAdapter
import app.roster.Assignee
import app.roster.EscalationPolicy
import app.roster.UserPrefs
import adapters.ChipsAdapter
import com.quabero.androidclient.R
import com.quabero.androidclient.QuabeRoApplication
import com.quabero.androidclient.data.DataContract
import com.quabero.androidclient.networking.rest.json.EscalationEntry
import java.util.Locale

class TeamPoliciesFragment2 : BaseCursorFragment(), ObservableListAdapter.ChangeObserver {
    /**
     * True until the first policy-list broadcast. That broadcast calls initLoader, and later ones
     * call restartLoader.
     */
    private var shouldRefresh = true
    private var teamSlug = ""
    /**
     * Holds the policies seen in the current cursor. It is cleared and filled again on every load.
     */
    private val entriesById: HashMap<String, EscalationPolicy> = HashMap()
    /**
     * Holds one Assignee per policy, in the order each policy first appears in the cursor. This is
     * the unfiltered source for filterPolicies.
     */
    private val policies = ArrayList<Assignee>()
    private var filterQuery = ""
    private var sortOrder: UserPrefs? = null
    private lateinit var attachedContext: Context
    private var layoutInflater: LayoutInflater? = null
    private var recyclerView: RecyclerView? = null
    private var layoutManager: LinearLayoutManager? = null
    private var adapter: ChipsAdapter? = null
    private var swipeRefresh: SwipeRefreshLayout? = null
    private var emptyMessage: TextView? = null
    private var progressBar: ProgressBar? = null

    private var listener: TeamEscalationPoliciesListener? = null

    interface TeamEscalationPoliciesListener {
        fun getTeamSlug(): String
    }

    /**
     * Chip clicks are ignored.
     */
    private class EmptyPolicyListener : ChipsAdapter.ChipListener {
        override fun onChipClicked(policy: Assignee) {}
    }

    private inner class PolicyListReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (intent != null && intent.action != null) {
                if (intent.action == "com.quabero.androidclient.service.ApplicationMessageHandler.BROADCAST_ACTION_TEAM_POLICY_LIST_RECEIVED") {

                    // Both branches stop the pull-to-refresh spinner, which onCreateView switches
                    // on.
                    when (shouldRefresh) {
                        true -> {
                            loaderManager.initLoader(LOADER_ID, null, this@TeamPoliciesFragment2)
                            swipeRefresh!!.isRefreshing = false
                            shouldRefresh = false
                        }
                        false -> {
                            loaderManager.restartLoader(LOADER_ID, null, this@TeamPoliciesFragment2)
                            swipeRefresh!!.isRefreshing = false
                        }
                    }
                }
            }
        }
    }

    private var receiver: PolicyListReceiver? = null

    override fun onStarted() {

    }

    override fun onFinished() {

    }

    /**
     * recordCount is the cursor's row count, which counts steps rather than policies. Any count
     * above zero shows the list and hides the empty message. The progress bar is hidden in both
     * cases.
     */
    private fun updateEmptyState(recordCount: Int) {
        if (recordCount > 0) {
            swipeRefresh!!.visibility = View.VISIBLE
            emptyMessage!!.visibility = View.GONE
            progressBar!!.visibility = View.GONE

        } else {
            swipeRefresh!!.visibility = View.GONE
            emptyMessage!!.text = getString(R.string.no_policies)
            emptyMessage!!.visibility = View.VISIBLE
            progressBar!!.visibility = View.GONE
        }
    }

    /**
     * Emits each matching non-team entry, preceded once by the most recent team entry. For
     * example, with [T1, a, b, T2, c] where only b and c match, the result is [T1, b, T2, c]. A
     * team with no matching entries is dropped.
     */
    private fun filterPolicies(models: List<Assignee>, query: String): List<Assignee> {
        /*
         * Our filter routine takes a list of assignees as input. We group members of
         * the same escalation policy as we add them to
         * the output list.
         */
        val lowercaseQuery = query.lowercase(Locale.US)
        val result = ArrayList<Assignee>()
        var currentTeam: Assignee? = null
        for (assignee in models) {
            if (assignee.isTeam) {
                currentTeam = assignee
            }
            // A null policy name becomes an empty string, which only the empty query matches. The
            // empty query matches every name, since every string contains "".
            val policyName = assignee.policyName.orEmpty().lowercase(Locale.US)
            if (!assignee.isTeam && policyName.contains(lowercaseQuery)) {
                if (currentTeam != null) {
                    result.add(currentTeam)
                    currentTeam = null
                }
                result.add(assignee)
            }
        }
        return result
    }

    private fun applyFilter() {
        // Does nothing until onLoadFinished has created the adapter. The stored query is applied
        // on the next load.
        if (adapter != null) {
            adapter!!.createEditor().clear().add(filterPolicies(policies, filterQuery)).apply()
        }
    }

    override fun onPause() {
        super.onPause()
        if (receiver != null) {
            val localReceiver = receiver
            // Clearing the field before unregistering lets onResume register a new receiver.
            receiver = null
            activity!!.unregisterReceiver(localReceiver)
        }
    }

    override fun onResume() {
        super.onResume()
        if (receiver == null) {
            receiver = PolicyListReceiver()
            val intentFilter = IntentFilter()
            intentFilter.addAction("com.quabero.androidclient.service.ApplicationMessageHandler.BROADCAST_ACTION_TEAM_POLICY_LIST_RECEIVED")

            activity!!.registerReceiver(receiver, intentFilter)
        }

        // With nothing loaded yet, a network fetch is started, and its result arrives later
        // through the broadcast. Otherwise the loader rereads the data already stored.
        if (policies.size == 0) {
            PolicySync.fetchPoliciesForTeam(context!!, teamSlug)

        } else {
            loaderManager.restartLoader(LOADER_ID, null, this)
        }
        analytics.trackScreen(TeamPoliciesFragment2::class.java.simpleName)
    }

    override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor?) {
        if (data != null && loader.id == LOADER_ID) {
            // A cursor with no rows shows the empty state and leaves the previous policies in
            // place.
            if (data.moveToFirst()) {
                // Both collections are rebuilt from scratch, so steps from an earlier load are not
                // added twice.
                policies.clear()
                entriesById.clear()
                while (!data.isAfterLast) {
                    val policyName = data.getString(data.getColumnIndex("policy_name"))
                    val kindString =
                        data.getString(data.getColumnIndex("kind"))
                    val kind = EscalationEntry.EscalationEntryKindFromString(kindString)
                    val stepNumber =
                        data.getInt(data.getColumnIndex("step_number"))
                    val timeout =
                        data.getInt(data.getColumnIndex("timeout"))
                    val policyId =
                        data.getString(data.getColumnIndex("policy_id"))
                    val username =
                        data.getString(data.getColumnIndex("username"))
                    val coalescedTeamSlug =
                        data.getString(data.getColumnIndex("team_slug"))
                    val teamName =
                        data.getString(data.getColumnIndex("TEAMNAME"))
                    val label =
                        data.getString(data.getColumnIndex("label"))
                    val address =
                        data.getString(data.getColumnIndex("address"))
                    val targetPolicyName =
                        data.getString(data.getColumnIndex("target_policy_name"))
                    val targetTeamName =
                        data.getString(data.getColumnIndex("target_team_name"))

                    // Get or create the current EscalationPolicy
                    var policy = entriesById[policyId]
                    // Each row is one step. The first row of a policy creates it, and later rows
                    // only append steps. Because the rows are sorted by step_number within each
                    // policy, the steps are added in order.
                    if (policy == null) {
                        policy =
                            EscalationPolicy(policyName, policyId, timeout, kindString, coalescedTeamSlug)
                        entriesById[policy.key] = policy
                        policies.add(Assignee(policy, "", ""))
                    }
                    // Sets the step's display text by kind. For a user "jdoe" it is "@jdoe". For a
                    // policy step it is "TargetTeam : TargetPolicy". Any kind not listed becomes
                    // "unknown".
                    when (kind) {
                        EscalationEntry.EscalationEntryKind.KIND_USER -> {
                            policy.steps.add(EscalationPolicy.Step2(kindString, "@$username"))
                        }
                        EscalationEntry.EscalationEntryKind.KIND_TEAM -> {
                            policy.steps.add(EscalationPolicy.Step2(kindString, coalescedTeamSlug))
                        }
                        EscalationEntry.EscalationEntryKind.KIND_WEBHOOK -> {
                            policy.steps.add(EscalationPolicy.Step2(kindString, label))
                        }
                        EscalationEntry.EscalationEntryKind.KIND_ROTATION_GROUP -> {
                            policy.steps.add(EscalationPolicy.Step2(kindString, label))
                        }
                        EscalationEntry.EscalationEntryKind.KIND_EMAIL -> {
                            policy.steps.add(EscalationPolicy.Step2(kindString, address))
                        }
                        EscalationEntry.EscalationEntryKind.KIND_POLICY -> {
                            policy.steps.add(
                                EscalationPolicy.Step2(
                                    kindString,
                                    "$targetTeamName : $targetPolicyName"
                                )
                            )
                        }
                        EscalationEntry.EscalationEntryKind.KIND_TEAM_PAGE -> {
                            policy.steps.add(EscalationPolicy.Step2(
                                    kindString,
                                    "$teamName : ${QuabeRoApplication.getInstance().getString(R.string.ep_team_page)}"
                                ))
                        }

                        else -> {
                            policy.steps.add(EscalationPolicy.Step2(kindString, "unknown"))
                        }
                    }

                    data.moveToNext()
                }
                updateEmptyState(data.count)

                if (adapter == null) {
                    // The adapter is created on the first load that has rows, because the view was
                    // set up without one.
                    adapter = ChipsAdapter(attachedContext, COMPARATOR, EmptyPolicyListener())
                    adapter!!.addObserver(this)
                    recyclerView!!.adapter = adapter
                }
                // Clearing and then adding the filtered list replaces the displayed chips in a
                // single apply.
                var editor = adapter!!.createEditor()
                editor.clear()
                editor.add(filterPolicies(policies, filterQuery)).apply()

            } else {
                updateEmptyState(0) // empty cursor
            }
        }
    }

    fun setSearchText(text: String) {
        filterQuery = text
        applyFilter()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        attachedContext = context

        if (context is Activity) {
            try {
                // Throws if the host activity does not implement TeamEscalationPoliciesListener.
                // The slug is read right after.
                listener = context as TeamEscalationPoliciesListener?
            } catch (e: ClassCastException) {
                throw ClassCastException(
                    "$context must implement TeamEscalationPoliciesListener"
                )
            }

        }
        teamSlug = listener!!.getTeamSlug()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sortOrder = UserPrefs

    }

    /**
     * The loader id is ignored. Every loader shows the current team's policies, sorted by policy
     * name and then by step number.
     */
    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        var selectionFilter: String = "groups.group_id = ? "
        var filterArgs = arrayOf(teamSlug)

        return CursorLoader(
            context!!, DataContract.GroupsColumns.GROUPS_STEPS_URI,
            null, selectionFilter, filterArgs, "policies.policy_name ASC, step_number ASC"
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        setHasOptionsMenu(true)

        layoutInflater = inflater
        val view = inflater.inflate(R.layout.fragment_team_policies, container, false)

        // A swipe in either direction closes the host activity.
        view.setOnTouchListener(object : InputValidator.TouchListener(attachedContext) {
            override fun onSwipeRight() {
                activity!!.finish()
            }

            override fun onSwipeLeft() {
                activity!!.finish()
            }
        })

        recyclerView = view.findViewById<View>(R.id.people_list_rv) as RecyclerView
        layoutManager = LinearLayoutManager(context)
        recyclerView!!.layoutManager = layoutManager

        emptyMessage = view.findViewById<View>(R.id.empty_msg_tv) as TextView

        swipeRefresh = view.findViewById<View>(R.id.swipeContainer) as SwipeRefreshLayout

        progressBar = view.findViewById<View>(R.id.loading_policies_progressbar) as ProgressBar
        // The spinner stays on until the first policy-list broadcast switches it off.
        swipeRefresh!!.isRefreshing = true
        swipeRefresh!!.setOnRefreshListener { requestPolicyRefresh(this) }

        return view
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {
        val id = loader.id
        when (id) {
            LOADER_ID -> {

            }
        }

    }

    companion object {
        private const val LOADER_ID = 1

        fun newInstance(): TeamPoliciesFragment2 {
            val fragment = TeamPoliciesFragment2()
            fragment.arguments = Bundle()

            return fragment
        }

        //Comparator to sort policies alphabetically.
        private val COMPARATOR = ObservableListAdapter.ComparatorBuilderImpl<Assignee>()
            .addRule(
                Assignee::class.java,
                { a, b -> a.name.compareTo(b.name, ignoreCase = true) })
            .build()

        /**
         * Lives in the companion, so it takes the fragment as a parameter to reach its context and
         * team slug.
         */
        private fun requestPolicyRefresh(fragment: TeamPoliciesFragment2) {
            PolicySync.fetchPoliciesForTeam(fragment.context!!, fragment.teamSlug)
        }
    }
}
