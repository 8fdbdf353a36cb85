/*
 * Shows a searchable, filterable list of teams (groups) through two cursor loaders and a
 * RecyclerView adapter. The loader with id -13 reads users whose on_call_state is ON and turns
 * them into a team-to-user-ids map for the adapter. The loader with id -1 queries the groups: by
 * searchQuery when it is non-null, otherwise by the filter saved in FilterPrefs. Filter picks,
 * search submits and search collapse first store their new state and then call startLoader(-1), so
 * onCreateLoader rebuilds the query from the latest values. onCreateView creates the views and
 * adapter that the loader callbacks write into, and onDestroyView releases them.
 */
package app.teams

import adapters.TeamListAdapter
import android.content.Intent
import android.database.Cursor
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.core.view.MenuItemCompat
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.activity.ActionBottomSheet
import app.common.IncidentUiHelper
import app.roster.UserPrefs
import app.settings.FilterPrefs
import com.quabero.androidclient.R
import com.quabero.androidclient.TeamActivity
import com.quabero.androidclient.UserProfileActivity
import com.quabero.androidclient.QuabeRoActivity
import com.quabero.androidclient.QuabeRoApplication
import com.quabero.androidclient.data.DataContract
import listeners.IncidentActionListener
import listeners.OnCallUserClickListener

/**
 * Supplies the loader callbacks for BaseCursorFragment and overrides its page and tab methods;
 * onTabSelected casts the host activity to QuabeRoActivity.
 */
class TeamListFragment : BaseCursorFragment(), IncidentActionListener {

    /**
     * Ordinals index the tabs, so TAB_USERS is 0 and TAB_TEAMS is 1. onTabSelected maps a position
     * with values()[position] and getTabTitles keys titles by ordinal, so reordering the entries
     * changes which tab each position opens.
     */
    enum class TabKind {
        TAB_USERS, TAB_TEAMS
    }

    /**
     * Hidden in onCreateView, but its buttons still mirror the current filter. Checking one of its
     * buttons fires its change listener, which saves that filter and restarts the list loader.
     */
    lateinit var teamsFilterGroup: RadioGroup
    /**
     * The three buttons share teamsFilterGroup, so at most one of them is checked at a time.
     */
    private var myOnCallButton: RadioButton? = null
    private var showMineButton: RadioButton? = null
    private var showAllButton: RadioButton? = null

    private var resultsCountText: TextView? = null
    private var resultsCountLayout: RelativeLayout? = null
    private var userTeamFilterItem: MenuItem? = null
    private var searchItem: MenuItem? = null
    private var searchView: SearchView? = null
    /**
     * Null means no search is active and the list follows the saved filter. An empty string lists
     * every group, and any other text is matched as a substring of group_id or name.
     */
    private var searchQuery: String? = null
    /**
     * Set on every keystroke by the query text listener; the list itself changes only when a query
     * is submitted into searchQuery.
     */
    var submittedQuery: String? = null
    private var teamsRecyclerView: RecyclerView? = null
    /**
     * Created in onCreateView and nulled in onDestroyView. The -1 loader feeds it through
     * swapCursor and the -13 loader through onCallUsersMap.
     */
    private var teamsAdapter: TeamListAdapter? = null
    /**
     * Assigned only in onPrepareOptionsMenu and hidden while the search view is expanded.
     */
    private var teamsProfileItem: MenuItem? = null

    /**
     * Init/Restart a loader. Restart the loader if it exists, otherwise init it.
     *
     * @param loaderId The loader ID to start.
     */
    private fun startLoader(loaderId: Int) {

        if (!isAdded) { // Can't init loaders if fragment is not added.
            return
        }

        // getLoader returns null when this LoaderManager has not yet created a loader with this
        // id.
        val loader = loaderManager.getLoader<Cursor>(loaderId)

        // initLoader keeps an existing loader and its last result rather than building a new one,
        // so any loader that already exists is rebuilt here.
        if (loader != null) {
            loaderManager.restartLoader(loaderId, null, this)
        } else {
            loaderManager.initLoader(loaderId, null, this)
        }
    }


    /**
     * Builds a bottom sheet with one checkable row per TeamFilter, and the row for the saved
     * filter starts checked. Tapping the checked row does nothing. Tapping another row clears all
     * three boxes, checks the tapped one, saves the filter, applies it through setFilterState and
     * dismisses the sheet.
     */
    private fun showFilterSheet() {
        // Nothing is shown while activity is null.
        activity?.let { activity ->
            val sheet = ActionBottomSheet.newInstance(
                IncidentUiHelper.getStringOrDefault(activity, R.string.filter_team_list)
            ) { layout, dialog ->
                val teamsFilter = FilterPrefs.teamFilter
                val myOnCallAction: View = ActionBottomSheet.createStateAction(
                    activity,
                    IncidentUiHelper.getStringOrDefault(activity, R.string.teamlistfilter_oncall),
                    teamsFilter == FilterPrefs.TeamFilter.TEAMS_MY_ON_CALL_FILTER
                )

                val allTeamsAction: View = ActionBottomSheet.createStateAction(
                    activity,
                    IncidentUiHelper.getStringOrDefault(activity, R.string.teamlistfilter_allteams),
                    teamsFilter == FilterPrefs.TeamFilter.TEAMS_SHOW_ALL_FILTER
                )

                val userTeamsAction: View = ActionBottomSheet.createStateAction(
                    activity,
                    IncidentUiHelper.getStringOrDefault(activity, R.string.teamlistfilter_yourteams),
                    teamsFilter == FilterPrefs.TeamFilter.TEAMS_SHOW_MINE_FILTER
                )

                allTeamsAction.setOnClickListener {
                    // The row layout must contain a CheckBox with id check_box; a row without one
                    // ignores the tap.
                    val checkBox = it?.findViewById<CheckBox>(R.id.check_box) ?: return@setOnClickListener
                    if (checkBox.isChecked) {
                        return@setOnClickListener
                    }

                    // saveTeamFilter returns the filter that setFilterState then applies; the
                    // other two rows pass that result straight through in the same way.
                    val selectedFilter = FilterPrefs.saveTeamFilter(FilterPrefs.TeamFilter.TEAMS_SHOW_ALL_FILTER)

                    myOnCallAction.findViewById<CheckBox>(R.id.check_box)?.isChecked = false
                    allTeamsAction.findViewById<CheckBox>(R.id.check_box)?.isChecked = false
                    userTeamsAction.findViewById<CheckBox>(R.id.check_box)?.isChecked = false
                    // The early return means this box was unchecked, and all three were just
                    // cleared, so the toggle leaves only the tapped row checked.
                    checkBox.isChecked = !checkBox.isChecked
                    setFilterState(selectedFilter)
                    // dialog.get() may return null, in which case no dismiss is made.
                    dialog.get()?.dismiss()
                }

                myOnCallAction.setOnClickListener {
                    val checkBox = it?.findViewById<CheckBox>(R.id.check_box) ?: return@setOnClickListener
                    if (checkBox.isChecked) {
                        return@setOnClickListener
                    }

                    myOnCallAction.findViewById<CheckBox>(R.id.check_box)?.isChecked = false
                    allTeamsAction.findViewById<CheckBox>(R.id.check_box)?.isChecked = false
                    userTeamsAction.findViewById<CheckBox>(R.id.check_box)?.isChecked = false
                    checkBox.isChecked = !checkBox.isChecked
                    setFilterState(FilterPrefs.saveTeamFilter(FilterPrefs.TeamFilter.TEAMS_MY_ON_CALL_FILTER))
                    dialog.get()?.dismiss()
                }

                userTeamsAction.setOnClickListener {
                    val checkBox = it?.findViewById<CheckBox>(R.id.check_box) ?: return@setOnClickListener
                    if (checkBox.isChecked) {
                        return@setOnClickListener
                    }

                    myOnCallAction.findViewById<CheckBox>(R.id.check_box)?.isChecked = false
                    allTeamsAction.findViewById<CheckBox>(R.id.check_box)?.isChecked = false
                    userTeamsAction.findViewById<CheckBox>(R.id.check_box)?.isChecked = false
                    checkBox.isChecked = !checkBox.isChecked
                    setFilterState(FilterPrefs.saveTeamFilter(FilterPrefs.TeamFilter.TEAMS_SHOW_MINE_FILTER))
                    dialog.get()?.dismiss()
                }

                // The sheet lists on-call, your teams, then all teams in the order they are added
                // here, not the order they were built.
                layout?.addView(myOnCallAction)
                layout?.addView(userTeamsAction)
                layout?.addView(allTeamsAction)
            }
            // The string is the tag the sheet is registered under in the activity's fragment
            // manager.
            sheet.show(activity.supportFragmentManager, "com.quabero.androidclient.VORoundedBottomSheet")
        }
    }

    private fun logTeamsView() {
        // Only reads the filter buttons' state; the result is not used.
        val teamsView = "RolodexView-TEAMS-"
        if (myOnCallButton?.isChecked != true && showMineButton?.isChecked != true) {
            showAllButton?.isChecked
        }
    }

    /**
     * Restarting the list loader makes onCreateLoader build a new selection from this query;
     * passing null returns the list to the saved filter.
     */
    private fun applySearchQuery(query: String?) {
        searchQuery = query

        startLoader(-1)
    }

    /**
     * The filter item opens the bottom sheet, and the profile item opens UserProfileActivity for
     * UserPrefs.username. Other items go to the base class.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_userteamfilter -> {
                showFilterSheet()
                true
            }
            R.id.teams_profile -> {
                val userProfileIntent = Intent(context, UserProfileActivity::class.java)
                userProfileIntent.putExtra(UserProfileActivity.userIdKey, UserPrefs.username)
                startActivity(userProfileIntent)
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    /**
     * Runs before the menu is shown; the search expand and collapse listeners only act on
     * teamsProfileItem once this has assigned it.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)

        teamsProfileItem = menu.findItem(R.id.teams_profile)
        userTeamFilterItem = menu.findItem(R.id.action_userteamfilter)
        userTeamFilterItem?.isVisible = true

    }

    /**
     * Both loaders start on every resume, so the list and the on-call map are rebuilt after
     * returning from another screen. An existing loader is restarted, not reused.
     */
    override fun onResume() {
        super.onResume()
        startLoader(-1)
        startLoader(-13)
    }

    override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor?) {
        when (loader.id) {
            -13 -> {
                data?.let {
                    val stanceMap = HashMap<String, MutableSet<String>>()
                    // Rewinds to before the first row so the loop visits every row, whatever
                    // position the cursor was left at.
                    data.moveToPosition(-1)
                    while (data.moveToNext()) {
                        // Rows with a null list are skipped. The split uses exactly ", ", so a
                        // value such as "t1,t2" becomes the single key "t1,t2".
                        val onCallGroup: String = data.getString(data.getColumnIndex("on_call_groups_list_id")) ?: continue
                        val teamsList = onCallGroup.split(", ")
                        for (team in teamsList) {
                            // A set per team means a user listed twice for the same team is stored
                            // once.
                            if (stanceMap[team] == null) {
                                stanceMap[team] = mutableSetOf(data.getString(data.getColumnIndex("user_id")))
                            } else {
                                stanceMap[team]?.add(data.getString(data.getColumnIndex("user_id")))
                            }
                        }
                    }

                    // The whole list is redrawn because any team row may have a changed set.
                    teamsAdapter?.onCallUsersMap = stanceMap
                    teamsAdapter?.notifyDataSetChanged()
                }
            }
            else -> {
                // A null cursor counts as zero rows and so gets the empty-state text.
                val count = data?.count ?: 0
                var str: String? = null
                // An active search takes precedence over the filter, as in onCreateLoader. A blank
                // search leaves str null, so an empty result shows no text.
                if (searchQuery != null) {
                    if (!searchQuery!!.isEmpty()) {
                        if (count == 0) {
                            val formatStr = resources.getString(R.string.no_teams_search_result)
                            str = String.format(formatStr, searchQuery)
                        } else {
                            // count is passed twice, once to pick the plural form and once as a
                            // format argument, followed by the query. For example, count 3 and
                            // query "ops" supply 3 and "ops" to the chosen form.
                            str = resources.getQuantityString(R.plurals.team_search_results, count, count, searchQuery)
                        }
                    }
                } else {
                    when (FilterPrefs.teamFilter) {
                        FilterPrefs.TeamFilter.TEAMS_MY_ON_CALL_FILTER -> {
                            if (count == 0) {
                                str = resources.getString(R.string.teams_zero_on_call)
                            } else {
                                str = resources.getQuantityString(R.plurals.teams_my_on_call_filter_results_pl, count, count)
                            }
                        }
                        FilterPrefs.TeamFilter.TEAMS_SHOW_MINE_FILTER -> {
                            // Unlike the on-call case, zero results here still use the plural
                            // resource, with a count of 0.
                            str = resources.getQuantityString(R.plurals.teams_mine_filter_results_pl, count, count)
                        }
                        FilterPrefs.TeamFilter.TEAMS_SHOW_ALL_FILTER -> {
                            str = resources.getQuantityString(R.plurals.teams_all_filter_results_pl, count, count)
                        }
                    }
                }

                // The results layout is only an empty-state message. It is shown with str when
                // nothing matched and hidden otherwise, so text built for a non-zero count is not
                // displayed.
                if (count == 0) {
                    resultsCountText?.text = str
                    resultsCountLayout?.visibility = View.VISIBLE
                } else {
                    resultsCountLayout?.visibility = View.GONE
                }

                // The adapter receives the cursor whatever the count, including null.
                teamsAdapter?.swapCursor(data)
            }
        }
    }

    /**
     * Called from the bottom sheet after the filter has been saved. Checking a button that was not
     * already checked also fires teamsFilterGroup's listener. The adapter is then reattached and
     * the list loader restarted so onCreateLoader reads the new filter. The buttons are
     * dereferenced with !!, so this needs the view created in onCreateView.
     */
    fun setFilterState(filter: FilterPrefs.TeamFilter) {
        when (filter) {
            FilterPrefs.TeamFilter.TEAMS_MY_ON_CALL_FILTER -> myOnCallButton!!.isChecked = true
            FilterPrefs.TeamFilter.TEAMS_SHOW_MINE_FILTER -> showMineButton!!.isChecked = true
            FilterPrefs.TeamFilter.TEAMS_SHOW_ALL_FILTER -> showAllButton!!.isChecked = true
        }
        teamsRecyclerView?.adapter = teamsAdapter
        startLoader(-1)
    }

    override fun onTabSelected(position: Int) {
        // position is decoded by ordinal; a value outside 0..1 throws
        // ArrayIndexOutOfBoundsException, and a host that is not a QuabeRoActivity throws
        // ClassCastException.
        when (TabKind.values()[position]) {
            TabKind.TAB_USERS -> {
                (activity as QuabeRoActivity).navigateToPage(QuabeRoActivity.Page2.PAGE_USERS)
                logTeamsView()
            }
            TabKind.TAB_TEAMS -> {
                (activity as QuabeRoActivity).navigateToPage(QuabeRoActivity.Page2.PAGE_TEAMS)
                logTeamsView()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.vo_menu_teams_list, menu)

        searchItem = menu.findItem(R.id.search_teams)
        // The menu resource must give search_teams a SearchView action view, or this cast throws.
        searchView = searchItem!!.actionView as SearchView
        searchView!!.setSearchableInfo(null) // No search info is needed.
        // Lets the expanded search box use the full toolbar width.
        searchView!!.maxWidth = Integer.MAX_VALUE
        if (activity != null && isAdded) {
            searchView!!.queryHint = getString(R.string.search_hint_teams)
        }

        userTeamFilterItem = menu.findItem(R.id.action_userteamfilter)
        userTeamFilterItem?.isVisible = true

        // Submitting runs the search, while typing only records the text, so results change on
        // submit and not per keystroke. Returning false from submit leaves the SearchView its own
        // default submit handling.
        searchView!!.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                applySearchQuery(query)
                return false
            }

            override fun onQueryTextChange(query: String): Boolean {
                submittedQuery = query
                return true
            }
        })

        // Returning false lets the SearchView carry out its usual clear-and-close behaviour.
        searchView!!.setOnCloseListener { false }

        // While search is open the profile and filter items are hidden. On collapse they return,
        // and after 200 ms searchQuery is reset to null, which brings back the filtered list.
        MenuItemCompat.setOnActionExpandListener(searchItem!!, object : MenuItemCompat.OnActionExpandListener {
            override fun onMenuItemActionExpand(searchMenuItem: MenuItem): Boolean {
                teamsProfileItem?.isVisible = false
                userTeamFilterItem?.isVisible = false
                return true // Return true to allow action view to expand.
            }

            override fun onMenuItemActionCollapse(searchMenuItem: MenuItem): Boolean {
                teamsProfileItem?.isVisible = true
                userTeamFilterItem?.isVisible = true
                // A Handler built with no arguments uses the calling thread's looper, here the
                // thread running the menu callback.
                val handler = Handler()
                handler.postDelayed({ applySearchQuery(null) }, 200)
                return true // Return true to allow collapse.
            }
        })

        IncidentUiHelper.styleSearchView(searchView)
    }

    /**
     * -13 selects the user_id and group list of users whose on_call_state is ON. Any other id
     * builds the team list: a non-null searchQuery decides first, with blank listing all groups
     * and other text matched with LIKE, and otherwise the saved filter decides.
     */
    override fun onCreateLoader(loaderId: Int, args: Bundle?): Loader<Cursor> {
        val cursorLoader: Loader<Cursor>
        val currentUser = UserPrefs.username

        when (loaderId) {
            -13 -> {
                cursorLoader = CursorLoader(
                    requireContext(),
                    DataContract.UsersColumns.CONTENT_URI,
                    arrayOf("user_id", "on_call_groups_list_id"), "on_call_state = 'ON'",
                    null, null
                )
                return cursorLoader
            }

            else -> {

                // Generate the selector. If the query string is empty then the selector will be empty
                // which will return all values.
                // If the search query is not empty then all teams whose id or name matches the query
                // will be returned.

                if (searchQuery != null) {
                    // The sort first puts the 'everyone' group last when it is not default (that
                    // test is 1 only for it), then default groups before others, then names
                    // without regard to case.
                    if (TextUtils.isEmpty(searchQuery)) {
                        cursorLoader = CursorLoader(
                            QuabeRoApplication.appContext,
                            DataContract.GroupsColumns.GROUPS_URI,
                            null,
                            null,
                            null,
                            "(NOT(is_default) AND (group_id == 'everyone')) ASC, is_default DESC, name COLLATE NOCASE ASC"
                        )
                        return cursorLoader
                    } else {
                        // % on both sides makes a substring match, so "ops" matches any group_id
                        // or name containing ops. Values are bound through selectionArgs; SQLite
                        // LIKE ignores ASCII case, and % or _ typed by the user act as wildcards.
                        val wildcardQuery = "%$searchQuery%"
                        val selectionArgs = arrayOf(wildcardQuery, wildcardQuery)
                        val selection = "group_id like ? OR name like ? "

                        cursorLoader = CursorLoader(
                            QuabeRoApplication.appContext,
                            DataContract.GroupsColumns.GROUPS_URI,
                            null,
                            selection,
                            selectionArgs,
                            "(NOT(is_default) AND (group_id == 'everyone')) ASC, is_default DESC, name COLLATE NOCASE ASC"
                        )
                        return cursorLoader
                    }
                }

                when (FilterPrefs.teamFilter) {
                    FilterPrefs.TeamFilter.TEAMS_MY_ON_CALL_FILTER -> {
                        // Reads the current user's own row directly on the thread running
                        // onCreateLoader, to get their comma-separated on-call group ids before
                        // the loader is built.
                        var onCallGroups: String = ""
                        val onCallGroupsCursor = QuabeRoApplication.appContext.contentResolver.query(
                            DataContract.UsersColumns.CONTENT_URI,
                            null,
                            "user_id = '${currentUser?.replace("'", "''")}'",
                            null,
                            null
                        )

                        if (onCallGroupsCursor != null && onCallGroupsCursor.moveToFirst()) {
                            val columnIndex = onCallGroupsCursor.getColumnIndex("on_call_groups_list_id")
                            if (columnIndex != -1) {
                                try {
                                    // A null column, a missing column or no matching row all leave
                                    // onCallGroups empty.
                                    onCallGroups =
                                            if (onCallGroupsCursor.isNull(columnIndex))
                                                ""
                                            else
                                                onCallGroupsCursor.getString(columnIndex) ?: ""
                                } catch (e: IllegalStateException) {
                                    Log.d("Cursor Error", e.toString())
                                }
                            }
                        }
                        onCallGroupsCursor?.close()

                        // Splits on commas with any surrounding spaces and drops trailing empty
                        // pieces. For example, "t1 , t2," gives [t1, t2], and "" gives one empty
                        // piece that is dropped, leaving an empty list.
                        val onCallGroupsList: List<String> =
                                onCallGroups.split("\\s*,\\s*".toRegex())
                                    .dropLastWhile { it.isEmpty() }

                        // Builds a quoted, comma-separated list with embedded quotes doubled, e.g.
                        // [t1, o'k] gives 't1', 'o''k'. With no groups the selection is group_id
                        // in (), which SQLite accepts and which matches no rows.
                        var groupsListSQL = ""
                        for (group in onCallGroupsList) {
                            if (!TextUtils.isEmpty(groupsListSQL)) {
                                groupsListSQL += ", "
                            }
                            groupsListSQL += "\'${group.replace("'", "''")}\'"
                        }

                        val onCallGroupsSQL = "(group_id in (${groupsListSQL}))"

                        // No sort order is given, so rows come in the provider's default order.
                        cursorLoader = CursorLoader(
                            QuabeRoApplication.appContext,
                            DataContract.GroupsColumns.GROUPS_URI,
                            null,
                            onCallGroupsSQL,
                            null,
                            null
                        )
                        return cursorLoader

                    }
                    FilterPrefs.TeamFilter.TEAMS_SHOW_MINE_FILTER -> {

                        // The per-user groups URI picks the user's teams; no selection or sort
                        // order is added here.
                        cursorLoader = CursorLoader(
                            QuabeRoApplication.appContext,
                            DataContract.UsersColumns.buildGroupsUri(currentUser),
                            null,
                            null,
                            null,
                            null
                        )
                        return cursorLoader
                    }
                    FilterPrefs.TeamFilter.TEAMS_SHOW_ALL_FILTER -> {
                        cursorLoader = CursorLoader(
                            QuabeRoApplication.appContext,
                            DataContract.GroupsColumns.GROUPS_URI,
                            null,
                            null,
                            null,
                            "(NOT(is_default) AND (group_id == 'everyone')) ASC, is_default DESC, name COLLATE NOCASE ASC"
                        )
                        return cursorLoader
                    }
                }
            }
        }
    }

    /**
     * Inflates the layout, syncs the hidden radio group to the saved filter, creates the adapter
     * and attaches the list. Loaders start later, in onResume.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_team_list, container, false)

        teamsFilterGroup = view.findViewById(R.id.teams_filter_rg) as RadioGroup
        myOnCallButton = view.findViewById(R.id.teams_my_on_call_filter_rb) as RadioButton
        showMineButton = view.findViewById(R.id.teams_show_mine_filter_rb) as RadioButton
        showAllButton = view.findViewById(R.id.teams_show_all_filter_rb) as RadioButton

        teamsFilterGroup.visibility = View.GONE

        // Set before the listener is attached, so this first check neither saves the filter nor
        // restarts a loader.
        when (FilterPrefs.teamFilter) {
            FilterPrefs.TeamFilter.TEAMS_MY_ON_CALL_FILTER -> myOnCallButton!!.isChecked = true
            FilterPrefs.TeamFilter.TEAMS_SHOW_MINE_FILTER -> showMineButton!!.isChecked = true
            FilterPrefs.TeamFilter.TEAMS_SHOW_ALL_FILTER -> showAllButton!!.isChecked = true
        }

        // An unknown id falls back to showing all teams.
        teamsFilterGroup.setOnCheckedChangeListener { _, checkedId ->
            val filter = when (checkedId) {
                R.id.teams_my_on_call_filter_rb -> FilterPrefs.TeamFilter.TEAMS_MY_ON_CALL_FILTER
                R.id.teams_show_mine_filter_rb -> FilterPrefs.TeamFilter.TEAMS_SHOW_MINE_FILTER
                R.id.teams_show_all_filter_rb -> FilterPrefs.TeamFilter.TEAMS_SHOW_ALL_FILTER
                else -> FilterPrefs.TeamFilter.TEAMS_SHOW_ALL_FILTER
            }
            FilterPrefs.saveTeamFilter(filter)
            teamsRecyclerView?.adapter = teamsAdapter
            startLoader(-1)
        }

        // onDestroyView nulls the adapter, so each new view normally gets a fresh one here.
        if (teamsAdapter == null) {
            teamsAdapter = TeamListAdapter(requireActivity())
            teamsAdapter?.listener = object : OnCallUserClickListener {
                override fun onOnCallUserClick(user: String?, name: String?) {
                }

                // Opens TeamActivity for the tapped team, passing its group id.
                override fun onTeamClick(groupId: String) {
                    val intent = Intent(activity, TeamActivity::class.java)
                    intent.putExtra(TeamActivity.selectedTeamIdKey, groupId)
                    startActivity(intent)
                }
            }
        }

        teamsRecyclerView = view.findViewById(R.id.team_list_rv) as RecyclerView
        teamsRecyclerView?.let { it.layoutManager = LinearLayoutManager(it.context) }
        teamsRecyclerView?.adapter = teamsAdapter

        // Query Result Count TextView
        resultsCountText = view.findViewById(R.id.teams_results_count_tv) as TextView

        // Query Results Count Layout
        resultsCountLayout = view.findViewById(R.id.teams_results_count_rl) as RelativeLayout
        // Stays hidden until onLoadFinished sees an empty result.
        resultsCountLayout!!.visibility = View.GONE

        return view
    }

    /**
     * Detaches the adapter and hands it a null cursor so it no longer holds a cursor; the next
     * onCreateView builds a new one.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        teamsRecyclerView?.adapter = null
        teamsAdapter?.swapCursor(null)
        teamsAdapter = null
    }

    /**
     * Runs for either loader id, and in both cases hands the adapter a null cursor.
     */
    override fun onLoaderReset(loader: Loader<Cursor>) {
        teamsAdapter?.swapCursor(null)
    }

    override fun getTitle(): String? {
        return "People"
    }

    override fun getPageType(): QuabeRoActivity.Page2 = QuabeRoActivity.Page2.PAGE_TEAMS

    /**
     * Keys are TabKind ordinals, matching the positions onTabSelected decodes.
     */
    override fun getTabTitles(): HashMap<Number, String> {
        return object : HashMap<Number, String>() {
            init {
                put(TabKind.TAB_TEAMS.ordinal, "Teams")
                put(TabKind.TAB_USERS.ordinal, "Users")
            }
        }
    }

    override fun shouldShowFab(): Boolean = false

    override fun getPageId() = 0

    override fun onPageHidden() {
    }

    /**
     * Position 0 is TAB_USERS by ordinal.
     */
    override fun getDefaultTab(): Int {
        return 0
    }

    companion object {
        /**
         * Takes no arguments; the fragment reads its state from FilterPrefs and UserPrefs, not
         * from a Bundle.
         */
        fun newInstance(): TeamListFragment {
            return TeamListFragment()
        }
    }

}
