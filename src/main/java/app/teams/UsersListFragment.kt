/*
 * Shows a searchable, filterable list of users in a RecyclerView, fed by two cursor loaders:
 * loader -2 queries users, and loader -4 queries group memberships, whose rows are folded into a
 * set of group names per user for the adapter. onCreateLoader builds the users query from the
 * search text when one is set, and otherwise from the filter saved in FilterPrefs. The
 * bottom-sheet filter rows and the hidden radio group both save a filter and restart loader -2.
 * Search runs only on submit, and collapsing the search item clears it and returns to the filter.
 * onCreate must set currentUserId before the first loader is created, because the filtered queries
 * read it.
 */
package app.teams

import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.DatabaseUtils
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.core.view.MenuItemCompat
import androidx.fragment.app.FragmentActivity
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.activity.ActionBottomSheet
import app.common.IncidentUiHelper
import app.roster.UserPrefs
import app.settings.FilterPrefs
import adapters.UserListAdapter
import com.quabero.androidclient.R
import com.quabero.androidclient.UserProfileActivity
import com.quabero.androidclient.QuabeRoActivity
import com.quabero.androidclient.QuabeRoApplication
import com.quabero.androidclient.data.DataContract.GroupsUsersColumns
import com.quabero.androidclient.data.DataContract.UsersColumns
import com.quabero.androidclient.data.SqliteDatabase
import java.lang.ref.WeakReference
import listeners.IncidentActionListener
import listeners.UserSelectionListener

/**
 * Implements IncidentActionListener through onTabSelected, which moves the host activity between
 * its users and teams pages. The constant overrides at the end supply the title, tab titles, tab
 * index and page type.
 */
class UsersListFragment : BaseCursorFragment(), IncidentActionListener {

    companion object {
        /**
         * Argument key under which newInstance stores the user id that onCreate reads back.
         */
        const val CURRENT_USER_ID_KEY = "com.quabero.androidclient.fragments.UsersListFragment.CURRENT_USER_ID_KEY"
        /**
         * Key for the SearchView text that onSaveInstanceState writes and onCreate restores into
         * previousSearchQuery.
         */
        const val STATE_PREVIOUS_SEARCH_QUERY = "STATE_PREVIOUS_SEARCH_QUERY"

        /**
         * An empty passedUser makes onCreate fall back to UserPrefs.username, because onCreate
         * tests the argument with TextUtils.isEmpty.
         */
        fun newInstance(passedUser: String): UsersListFragment {
            val fragment: UsersListFragment = UsersListFragment()

            val bundle = Bundle()
            bundle.putString(CURRENT_USER_ID_KEY, passedUser)
            fragment.setArguments(bundle)

            return fragment
        }
    }


    /**
     * Declaration order matters: onTabSelected indexes values() by position and TabTitleMap keys
     * by ordinal, so TAB_USERS is 0 and TAB_TEAMS is 1.
     */
    enum class Tab {
        TAB_USERS,
        TAB_TEAMS
    }

    /**
     * Maps each tab ordinal to its label, giving {0: Users, 1: Teams}. getTabTitles builds a new
     * map on each call.
     */
    class TabTitleMap() : HashMap<Number, String>() {

        init {
            put(Tab.TAB_TEAMS.ordinal, "Teams")
            put(Tab.TAB_USERS.ordinal, "Users")
        }
    }

    /**
     * Created once in onCreateView and kept when the view is recreated. onDestroyView only
     * detaches it from the RecyclerView.
     */
    private var adapter: UserListAdapter? = null
    private var filterGroup: RadioGroup? = null
    private var showAllFilterButton: RadioButton? = null
    private var onCallFilterButton: RadioButton? = null
    private var teammatesFilterButton: RadioButton? = null
    private var resultsCountView: TextView? = null
    /**
     * Made visible only when the users query returns no rows, and then holds the text built in
     * onLoadFinished.
     */
    private var resultsCountLayout: RelativeLayout? = null
    var shouldReload = true
    private var filterItem: MenuItem? = null
    private var searchItem: MenuItem? = null
    private var searchView: SearchView? = null
    /**
     * null means no search, so onCreateLoader uses the saved filter. An empty string still takes
     * the search branch and lists every non-invited user without a sort order.
     */
    private var searchQuery: String? = null
    /**
     * Copies the SearchView text on every change and is restored from saved state. It does not
     * drive the users query, which changes only through applySearchQuery.
     */
    var previousSearchQuery: String? = null
    /**
     * Set in onCreate from the arguments or UserPrefs.username. onCreateLoader reads it for the
     * current-user-first sort and for the teammates URI, so it must be set before any users loader
     * is created.
     */
    lateinit var currentUserId: String
    /**
     * Cached in onPrepareOptionsMenu so the search expand and collapse callbacks can hide and show
     * it. It is null until then, and the ?. calls skip it.
     */
    private var teamsProfileItem: MenuItem? = null
    private var recyclerView: RecyclerView? = null


    /**
     * Passing this fragment as the callbacks routes the result to onLoadFinished. The isAdded
     * check keeps delayed callbacks, such as the search-collapse handler, from reaching the loader
     * manager once the fragment is no longer added.
     */
    private fun reloadLoader(loaderId: Int) {
        if (!isAdded()) {
            return
        }
        val loader = loaderManager.getLoader<Cursor>(loaderId)
        // A loader that exists is restarted so it queries again with the current filter and
        // search. Otherwise initLoader creates the loader.
        if (loader != null) {
            loaderManager.restartLoader(loaderId, null, this)
        } else {
            loaderManager.initLoader(loaderId, null, this)
        }
    }

    /**
     * Hides the soft keyboard when the user starts dragging the list. It uses the window token of
     * the fragment's root view, which onCreateView passes in.
     */
    class TabRecyclerScrollListener(private val view: View?, private val fragment: UsersListFragment) : RecyclerView.OnScrollListener() {

        override public fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)

            // Only the change into the dragging state counts, so settling or idle states leave the
            // keyboard as it is.
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING && view != null) {
                val activity = fragment.getActivity()
                val systemService = activity?.getSystemService(Context.INPUT_METHOD_SERVICE)
                val methodManager = systemService as InputMethodManager
                methodManager.hideSoftInputFromWindow(view.getWindowToken(), 0)
            }
        }

        override public fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
        }
    }

    /**
     * Handles the hidden radio group. Each button id maps to a filter, and any other id falls back
     * to show-all. The filter is saved before loader -2 restarts, so onCreateLoader reads the new
     * value.
     */
    private fun onFilterChecked(fragment: UsersListFragment, group: RadioGroup, checkedId: Int) {
        val filter = when (checkedId) {
            R.id.users_on_call_filter_rb -> FilterPrefs.UserFilter.USERS_ON_CALL_FILTER
            R.id.users_show_all_filter_rb -> FilterPrefs.UserFilter.USERS_SHOW_ALL_FILTER
            R.id.users_teammates_filter_rb -> FilterPrefs.UserFilter.USERS_TEAMMATES_FILTER
            else -> FilterPrefs.UserFilter.USERS_SHOW_ALL_FILTER
        }

        FilterPrefs.saveUserFilter(filter)
        fragment.reloadLoader(-2)
    }

    /**
     * Passed to ActionBottomSheet.Factory.newInstance as the content builder. When invoked with
     * the sheet's layout and a weak reference to the sheet, it adds one checkable row per filter
     * and wires each row's click to a handler below.
     */
    private class FilterActionsBuilder(private val activity: FragmentActivity, private val fragment: UsersListFragment) : ((LinearLayout?, WeakReference<ActionBottomSheet>) -> Unit) {

        /**
         * Click handler for the on-call row. If the clicked row is already checked, it returns
         * without change. Otherwise it clears the check boxes of all three rows, including the
         * clicked one, because view is the same row as onCallStateAction. The toggle that follows
         * therefore leaves only the clicked box checked.
         */
        private fun onOnCallClicked(onCallStateAction: View, teamMatesStateAction: View, allUsersStateAction: View,
                                    fragment: UsersListFragment, dialog: WeakReference<ActionBottomSheet>,
                                    view: View?) {

            view?.let {

                val onCallCheck = view.findViewById<View>(R.id.check_box) as CheckBox?
                if (onCallCheck != null) {
                    if (onCallCheck.isChecked) {
                        return
                    }
                    val teamMatesCheck = onCallStateAction.findViewById<View>(R.id.check_box) as CheckBox?
                    teamMatesCheck?.setChecked(false)

                    val allUsersCheck = teamMatesStateAction.findViewById<View>(R.id.check_box) as CheckBox?
                    allUsersCheck?.setChecked(false)

                    val allOnCallCheck = allUsersStateAction.findViewById<View>(R.id.check_box) as CheckBox?
                    allOnCallCheck?.setChecked(false)

                    onCallCheck.setChecked(!onCallCheck.isChecked)

                    //Save filter and reload
                    fragment.selectFilter(FilterPrefs.saveUserFilter(FilterPrefs.UserFilter.USERS_ON_CALL_FILTER))
                    // The sheet is held weakly. If it has already been collected, get() returns
                    // null and nothing is dismissed.
                    dialog.get()?.dismiss()
                }
            }
        }

        /**
         * Same steps as onOnCallClicked for the teammates row: a checked row is ignored, all three
         * boxes are cleared, and the clicked row ends up the only checked one. The teammates
         * filter is then saved and the sheet dismissed.
         */
        private fun onTeammatesClicked(onCallStateAction: View, teamMatesStateAction: View,
                                       allUsersStateAction: View, fragment: UsersListFragment,
                                       dialog: WeakReference<ActionBottomSheet>, view: View?) {

            view?.let {

                val teamMatesCheck = view.findViewById<View>(R.id.check_box) as CheckBox?
                if (teamMatesCheck != null) {
                    if (teamMatesCheck.isChecked) {
                        return
                    }
                    val onCallCheck = onCallStateAction.findViewById<View>(R.id.check_box) as CheckBox?
                    onCallCheck?.setChecked(false)

                    val allUsersCheck = teamMatesStateAction.findViewById<View>(R.id.check_box) as CheckBox?
                    allUsersCheck?.setChecked(false)

                    val allOnCallCheck = allUsersStateAction.findViewById<View>(R.id.check_box) as CheckBox?
                    allOnCallCheck?.setChecked(false)

                    teamMatesCheck.setChecked(!teamMatesCheck.isChecked())

                    //Save filter and reload
                    fragment.selectFilter(FilterPrefs.saveUserFilter(FilterPrefs.UserFilter.USERS_TEAMMATES_FILTER))
                    dialog.get()?.dismiss()
                }
            }
        }

        /**
         * Same steps for the all-users row, ending with the show-all filter saved and applied
         * through selectFilter.
         */
        private fun onAllUsersClicked(onCallStateAction: View, teamMatesStateAction: View,
                                      allUsersStateAction: View, fragment: UsersListFragment,
                                      dialog: WeakReference<ActionBottomSheet>, view: View?) {
            view?.let {

                val allUsersCheck = view.findViewById<View>(R.id.check_box) as CheckBox?
                if (allUsersCheck != null) {
                    if (allUsersCheck.isChecked) {
                        return
                    }
                    val onCallCheck = onCallStateAction.findViewById<View>(R.id.check_box) as CheckBox?
                    onCallCheck?.setChecked(false)

                    val teamMatesCheck = teamMatesStateAction.findViewById<View>(R.id.check_box) as CheckBox?
                    teamMatesCheck?.setChecked(false)

                    val allOnCallCheck = allUsersStateAction.findViewById<View>(R.id.check_box) as CheckBox?
                    allOnCallCheck?.setChecked(false)

                    allUsersCheck.setChecked(!allUsersCheck.isChecked())

                    //Save filter and reload
                    fragment.selectFilter(FilterPrefs.saveUserFilter(FilterPrefs.UserFilter.USERS_SHOW_ALL_FILTER))
                    dialog.get()?.dismiss()
                }
            }
        }

        /**
         * Reads the saved filter once, so the row that matches it starts checked. Each click
         * listener receives the clicked row as it, and the handlers use that row to find its own
         * check box.
         */
        override public fun invoke(contentView: LinearLayout?, dialog: WeakReference<ActionBottomSheet>) {

            val selectedUserFilter = FilterPrefs.userFilter

            //Add filter options for users
            val onCallActionView = ActionBottomSheet.Factory.createStateAction(activity, IncidentUiHelper.getStringOrDefault(activity, R.string.userlistfilter_oncall), selectedUserFilter == FilterPrefs.UserFilter.USERS_ON_CALL_FILTER)

            val teamMatesActionView = ActionBottomSheet.Factory.createStateAction(activity, IncidentUiHelper.getStringOrDefault(activity, R.string.userlistfilter_teammates), selectedUserFilter == FilterPrefs.UserFilter.USERS_TEAMMATES_FILTER)

            val allUsersActionView = ActionBottomSheet.Factory.createStateAction(activity, IncidentUiHelper.getStringOrDefault(activity, R.string.userlistfilter_allusers), selectedUserFilter == FilterPrefs.UserFilter.USERS_SHOW_ALL_FILTER)


            onCallActionView.setOnClickListener {
                onOnCallClicked(onCallActionView, teamMatesActionView, allUsersActionView,
                        fragment, dialog, it)
            }
            teamMatesActionView.setOnClickListener {
                onTeammatesClicked(onCallActionView, teamMatesActionView, allUsersActionView,
                        fragment, dialog, it)
            }

            allUsersActionView.setOnClickListener {
                onAllUsersClicked(onCallActionView, teamMatesActionView, allUsersActionView,
                        fragment, dialog, it)
            }


            // Rows are added in on-call, teammates, all-users order. A null contentView leaves the
            // sheet without rows.
            contentView?.addView(onCallActionView)
            contentView?.addView(teamMatesActionView)
            contentView?.addView(allUsersActionView)

        }
    }

    /**
     * Does nothing when the fragment has no activity. Otherwise it shows the bottom sheet through
     * the activity's support fragment manager under a fixed tag.
     */
    private fun showFilterDialog() {

        val activity = getActivity()
        activity?.let {
            val bottomSheet = ActionBottomSheet.Factory.newInstance(IncidentUiHelper.getStringOrDefault(activity, R.string.filter_user_list), FilterActionsBuilder(activity, this))
            bottomSheet.show(activity.getSupportFragmentManager(), "com.quabero.androidclient.VORoundedBottomSheet")
        }
    }

    /**
     * null returns the list to the saved filter, and a non-null value switches onCreateLoader to
     * the search queries. In either case loader -2 restarts, so the list and the results text
     * follow.
     */
    private fun applySearchQuery(s: String?) {
        searchQuery = s
        reloadLoader(-2)
    }

    /**
     * The filter item is handled here and returns true. The profile item opens the profile for
     * UserPrefs.username and then still falls through to super, whose return value is used.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val itemId = item!!.getItemId()

        if (itemId == R.id.action_userteamfilter) {
            showFilterDialog()
            return true
        } else if (item.getItemId() == R.id.teams_profile) {

            val intent = Intent(context, UserProfileActivity::class.java)
            intent.putExtra(UserProfileActivity.userIdKey, UserPrefs.username)
            startActivity(intent)
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)

        teamsProfileItem = menu.findItem(R.id.teams_profile)
    }


    /**
     * Both loaders restart on each resume, so the users list and the group memberships are queried
     * again whenever the fragment comes back.
     */
    override fun onResume() {
        super.onResume()
        reloadLoader(-2)
        reloadLoader(-4)
        shouldReload = true
    }

    /**
     * Saves the live SearchView text rather than searchQuery, so text that was typed but not
     * submitted is what onCreate later restores into previousSearchQuery.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        if (searchView != null) {
            val query = searchView!!.query
            outState.putString(STATE_PREVIOUS_SEARCH_QUERY, query.toString())
        }

        super.onSaveInstanceState(outState)

    }

    /**
     * A null cursor is ignored, and the adapter keeps its current data.
     */
    override fun onLoadFinished(loader: Loader<Cursor>, cursor: Cursor?) {
        if (cursor == null) {
            return
        }

        // Group list
        if (loader.getId() == -4) {

            // Folds the rows into a map from user id to a set of group names, storing a null group
            // name as an empty string. Example: rows (a, Ops), (a, Dev), (b, null) give {a: {Ops,
            // Dev}, b: {""}}. A repeated (a, Ops) row is absorbed by the set.
            val userGroupMap = HashMap<String, MutableSet<String>>()
            // moveToNext starts from the cursor's current position, which for a new query cursor
            // is before the first row.
            while (cursor.moveToNext()) {
                val userId = cursor.getString(cursor.getColumnIndex("user_id"))
                var groupName: String? = cursor.getString(cursor.getColumnIndex("group_name"))
                if (groupName == null) {
                    groupName = ""
                }

                if (userGroupMap[userId] == null) {
                    val groupNames = mutableSetOf(groupName)

                    userGroupMap.put(userId, groupNames)
                } else {
                    val groupNames = userGroupMap[userId]
                    groupNames?.add(groupName)
                }

            }

            // Group names reach the adapter apart from the users cursor, and notifyDataSetChanged
            // rebinds the rows already shown with the new map.
            adapter?.setTeamListMap(userGroupMap)
            adapter?.notifyDataSetChanged()
        } else {
            // Builds the results text from the row count. With non-empty search text, 0 rows gives
            // the no-results message with the query, and more rows give the plural count. Empty
            // search text leaves results null. With no search, the plural string depends on the
            // saved filter.
            val resultsCount = cursor.getCount()
            var results: String? = null


            if (searchQuery != null) {
                if (searchQuery!!.length != 0) {
                    if (resultsCount == 0) {
                        results = String.format(resources.getString(R.string.no_users_search_result), searchQuery)
                    } else {
                        results = resources.getQuantityString(R.plurals.search_results, resultsCount, resultsCount, searchQuery)
                    }
                }
            } else {
                results = when (FilterPrefs.userFilter) {
                    FilterPrefs.UserFilter.USERS_ON_CALL_FILTER -> resources.getQuantityString(R.plurals.users_on_call_filter_results_pl, resultsCount, resultsCount, searchQuery)
                    FilterPrefs.UserFilter.USERS_TEAMMATES_FILTER -> resources.getQuantityString(R.plurals.users_teammates_filter_results_pl, resultsCount, resultsCount, searchQuery)
                    FilterPrefs.UserFilter.USERS_SHOW_ALL_FILTER -> resources.getQuantityString(R.plurals.users_all_filter_results_pl, resultsCount, resultsCount, searchQuery)
                }
            }

            // The text is shown only for an empty result. For example, 0 rows for the search "ann"
            // shows the no-results message with "ann", while 3 rows hide the whole layout, so the
            // plural text is set nowhere.
            when (resultsCount) {
                0 -> {
                    resultsCountView?.setText(results)
                    resultsCountLayout?.setVisibility(View.VISIBLE)
                }
                else -> resultsCountLayout?.setVisibility(View.GONE)
            }

            // CursorLoader owns and closes the cursor, so the adapter only swaps it in.
            adapter!!.swapCursor(cursor)
        }

    }

    /**
     * Runs for either loader id. Clearing the adapter's cursor keeps it from reading a cursor the
     * loader is about to release.
     */
    override fun onLoaderReset(loader: Loader<Cursor>) {
        adapter!!.swapCursor(null)
    }

    /**
     * Checks the radio button for the given filter and restarts loader -2. If that button was not
     * already checked, the RadioGroup listener set in onCreateView also runs onFilterChecked,
     * which saves the filter and restarts the same loader. The buttons must exist, so onCreateView
     * has to have run.
     */
    fun selectFilter(state: FilterPrefs.UserFilter) {
        when (state) {
            FilterPrefs.UserFilter.USERS_ON_CALL_FILTER -> onCallFilterButton!!.setChecked(true)
            FilterPrefs.UserFilter.USERS_TEAMMATES_FILTER -> teammatesFilterButton!!.setChecked(true)
            FilterPrefs.UserFilter.USERS_SHOW_ALL_FILTER -> showAllFilterButton!!.setChecked(true)
            else -> {
            }
        }

        reloadLoader(-2)
    }

    override fun onTabSelected(position: Int) {
        // position indexes Tab.values(), so 0 is users and 1 is teams; any other value throws. The
        // host activity must be a QuabeRoActivity.
        val newTabType = Tab.values()[position]
        when(newTabType) {
            UsersListFragment.Tab.TAB_USERS -> {
                (activity as QuabeRoActivity).navigateToPage(QuabeRoActivity.Page2.PAGE_USERS)

                updateFilterSelection()
            }

            UsersListFragment.Tab.TAB_TEAMS -> {
                (activity as QuabeRoActivity).navigateToPage(QuabeRoActivity.Page2.PAGE_TEAMS)

                updateFilterSelection()
            }

        }

    }

    // Builds the view key for the selected filter; the key is not used further
    fun updateFilterSelection() {
        val key = StringBuilder()

        key.append("RolodexView-")

        key.append("USERS-")
        if (onCallFilterButton?.isChecked == true) {
        } else if (teammatesFilterButton?.isChecked == true) {
        } else if (showAllFilterButton?.isChecked == true) {
        }

    }

    /**
     * setHasOptionsMenu(true) makes the host call onCreateOptionsMenu and onPrepareOptionsMenu for
     * this fragment.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(true)

        if (savedInstanceState != null) {
            previousSearchQuery = savedInstanceState.getString(STATE_PREVIOUS_SEARCH_QUERY, null)
        }

        val passedUserId = getArguments()?.getString(CURRENT_USER_ID_KEY)
        // TextUtils.isEmpty is true for both a missing argument and an empty string, so the !!
        // only runs on a non-empty value.
        currentUserId = if (TextUtils.isEmpty(passedUserId)) UserPrefs.username else passedUserId!!

    }

    /**
     * Inflates the menu, sets up the SearchView, and links search expand and collapse to the
     * profile and filter items.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        inflater.inflate(R.menu.vo_menu_users, menu)

        searchItem = menu.findItem(R.id.search_users)
        // The search item's action view is cast to SearchView, and the cast throws if the menu
        // resource declares another type.
        searchView = searchItem!!.getActionView() as SearchView
        searchView!!.setSearchableInfo(null)

        // Lets the expanded SearchView use the whole toolbar width instead of its default maximum.
        searchView!!.setMaxWidth(Integer.MAX_VALUE)

        // getString needs an attached fragment, hence the check before the hint is set.
        if (activity != null && isAdded()) {
            val searchViewHint = getString(R.string.search_hint_users)
            searchView!!.setQueryHint(searchViewHint)
        }

        filterItem = menu.findItem(R.id.action_userteamfilter)
        filterItem?.let {
            filterItem?.setVisible(true)
        }

        searchView!!.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // The query is applied only on submit. Returning false lets the SearchView go on with
            // its default submit handling.
            override public fun onQueryTextSubmit(query: String): Boolean {
                applySearchQuery(query)
                return false
            }

            // Typing only records the text. Returning true marks the change as handled, and no
            // loader restarts per keystroke.
            override public fun onQueryTextChange(newText: String): Boolean {
                previousSearchQuery = newText
                return true
            }
        })

        // Returning false keeps SearchView's default close behaviour.
        searchView!!.setOnCloseListener { false }

        // Expanding the search hides the profile and filter items. Collapsing shows them again
        // and, after a delay, clears the search.
        MenuItemCompat.setOnActionExpandListener(searchItem!!, object : MenuItemCompat.OnActionExpandListener {
            override public fun onMenuItemActionExpand(item: MenuItem): Boolean {
                teamsProfileItem?.setVisible(false)
                filterItem?.setVisible(false)

                // Handler() binds to the calling thread's looper, here the main thread, so the
                // flag changes on the UI thread 100 ms later.
                Handler().postDelayed({ onExpanded(this@UsersListFragment) }, 100)

                return true
            }

            override public fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                teamsProfileItem?.setVisible(true)
                filterItem?.setVisible(true)

                // After 200 ms, onCollapsed calls applySearchQuery(null), which restarts loader
                // -2. If the fragment is no longer added by then, reloadLoader's isAdded check
                // skips the restart.
                Handler().postDelayed({ onCollapsed(this@UsersListFragment) }, 200)
                return true
            }

            private fun onCollapsed(fragment: UsersListFragment) {
                fragment.shouldReload = true

                applySearchQuery(null)
            }

            private fun onExpanded(fragment: UsersListFragment) {
                fragment.shouldReload = false
            }
        })

        if (searchView != null) {
            IncidentUiHelper.styleSearchView(searchView!!)
        }
    }

    /**
     * All queries use the application context from QuabeRoApplication.appContext rather than the
     * activity.
     */
    override fun onCreateLoader(loaderId: Int, bundle: Bundle?): Loader<Cursor> {
        val context = QuabeRoApplication.appContext

        // Loader -4 reads the group memberships, every other loader reads users
        if (loaderId == -4) {
            return CursorLoader(context, GroupsUsersColumns.GROUPS_USERS_URI, null, null, null, null)
        } else if (searchQuery != null) {
            if (TextUtils.isEmpty(searchQuery)) {
                // In LIKE, _ matches any single character, so 'invited_%' excludes every user_id
                // that starts with "invited" followed by at least one more character. Empty search
                // text lists all remaining users with no sort order.
                return CursorLoader(context, UsersColumns.CONTENT_URI, null, "user_id Not Like 'invited_%'", null, null)
            } else {
                // For the search "ann" the pattern is "%ann%". It is bound three times, so a match
                // in user id, first name or last name counts, and the value goes in as an argument
                // rather than being spliced into the SQL.
                val pattern = "%" + searchQuery + "%"
                val query = arrayOf(pattern, pattern, pattern)
                val queryString = "(user_id like ? OR first_name like ? OR last_name like ?) AND user_id Not Like 'invited_%'"
                return CursorLoader(context, UsersColumns.CONTENT_URI, null, queryString, query, FilterPrefs.defaultSortKey)
            }
        } else {
            // Sort order for the filtered queries. With currentUserId "jdoe" it reads "(<users
            // table>.user_id = 'jdoe') COLLATE NOCASE DESC, on_call_state DESC, last_name COLLATE
            // NOCASE ASC, first_name COLLATE NOCASE ASC". The comparison is 1 for the current
            // user's row, so DESC puts that row first, then orders by on-call state and names.
            var queryString = ""
            if (!TextUtils.isEmpty(currentUserId)) {
                val currentUserName = SqliteDatabase.Tables.instance.users + ".user_id"
                // sqlEscapeString wraps the id in single quotes and doubles any quote inside it,
                // so an id such as o'neil stays one literal.
                queryString += "(" + currentUserName + " = " + DatabaseUtils.sqlEscapeString(currentUserId) + ") COLLATE NOCASE DESC, "
            }
            queryString += "on_call_state DESC, last_name COLLATE NOCASE ASC, first_name COLLATE NOCASE ASC"

            val filter = FilterPrefs.userFilter
            when (filter) {
            // On-call
                FilterPrefs.UserFilter.USERS_ON_CALL_FILTER -> {
                    // Only rows whose on_call_state equals "ON" pass.
                    val query = arrayOf("ON")
                    val selection = "on_call_state = ? AND user_id Not Like 'invited_%'"
                    return CursorLoader(context, UsersColumns.CONTENT_URI, null, selection, query, queryString)
                }

            //Teammates filter
                FilterPrefs.UserFilter.USERS_TEAMMATES_FILTER -> {
                    val query = arrayOf(currentUserId)
                    // The teammates list comes from a URI built from currentUserId, so the
                    // provider that serves that URI decides which users are returned.
                    val uri = UsersColumns.buildTeammatesUri(currentUserId)
                    return CursorLoader(context, uri, null, "user_id Not Like 'invited_%'", query,
                            queryString)
                }

            //All Users
                FilterPrefs.UserFilter.USERS_SHOW_ALL_FILTER -> return CursorLoader(context, UsersColumns.CONTENT_URI, null, "user_id Not Like 'invited_%'", null, null)

            }
            // Reached when the saved filter matches none of the branches above. It runs the same
            // query as show-all, which passes no sort order.
            return CursorLoader(context, UsersColumns.CONTENT_URI, null, "user_id Not Like 'invited_%'", null, null)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_users_list, container, false)


        /* Locate Views */
        filterGroup = view.findViewById<View>(R.id.users_filter_rg) as RadioGroup
        // The radio group stays hidden. Its buttons still hold the current filter, which
        // selectFilter and onFilterChecked set.
        filterGroup!!.setVisibility(View.GONE)
        showAllFilterButton = view.findViewById<View>(R.id.users_show_all_filter_rb) as RadioButton
        onCallFilterButton = view.findViewById<View>(R.id.users_on_call_filter_rb) as RadioButton
        teammatesFilterButton = view.findViewById<View>(R.id.users_teammates_filter_rb) as RadioButton
        resultsCountView = view.findViewById<View>(R.id.user_results_count_tv) as TextView
        resultsCountLayout = view.findViewById<View>(R.id.user_results_count_rl) as RelativeLayout
        // Stays hidden until onLoadFinished sees an empty users result.
        resultsCountLayout!!.setVisibility(View.GONE)

        /* Set the default filter */
        showAllFilterButton!!.setChecked(true)
        // Check the button of the saved filter
        when (FilterPrefs.userFilter) {
            FilterPrefs.UserFilter.USERS_ON_CALL_FILTER -> onCallFilterButton!!.setChecked(true)
            FilterPrefs.UserFilter.USERS_TEAMMATES_FILTER -> teammatesFilterButton!!.setChecked(true)
            FilterPrefs.UserFilter.USERS_SHOW_ALL_FILTER -> showAllFilterButton!!.setChecked(true)
            else -> {

            }
        }

        recyclerView = view.findViewById<View>(R.id.people_list_rv) as RecyclerView
        recyclerView?.let {
            val context = recyclerView!!.getContext()
            recyclerView!!.setLayoutManager(LinearLayoutManager(context))
        }

        // Reused when the view is recreated, since the fragment instance and this field outlive
        // the view.
        if (adapter == null) {
            adapter = UserListAdapter(requireContext())
        }

        recyclerView?.setAdapter(adapter)
        // The root view is passed so the listener can get a window token for hiding the keyboard.
        recyclerView?.addOnScrollListener(TabRecyclerScrollListener(view, this))

        // Tapping a user opens UserProfileActivity with that user's id as an extra.
        adapter?.setListener(object : UserSelectionListener {
            override public fun onUserSelected(userId: String) {
                val intent = Intent(getActivity(), UserProfileActivity::class.java)
                intent.putExtra(UserProfileActivity.userIdKey, userId)
                startActivity(intent)
            }
        })

        // Choosing a different filter reloads content
        filterGroup!!.setOnCheckedChangeListener { group, checkedId -> onFilterChecked(this@UsersListFragment, group, checkedId) }

        // The checked-change listener is attached only after the saved filter's button is checked
        // above, so building the view neither saves a filter nor restarts a loader.
        return view
    }

    /**
     * Detaching the adapter stops the RecyclerView from referring to it, while the adapter field
     * keeps it for the next onCreateView.
     */
    override fun onDestroyView() {
        super.onDestroyView()

        recyclerView?.setAdapter(null)
    }

    @Override
    override fun getTitle(): String? {
        return "People"
    }

    @Override
    override fun getTabTitles(): HashMap<Number, String>? {
        return TabTitleMap()
    }

    @Override
    override fun shouldShowFab(): Boolean {
        return false
    }

    @Override
    override fun getTabIndex(): Int {
        return 0
    }

    @Override
    override fun getDefaultTab(): Int {
        return 0
    }

    @Override
    override fun getPageType(): QuabeRoActivity.Page2 {
        return QuabeRoActivity.Page2.PAGE_USERS
    }

    @Override
    override fun onPageHidden() {
    }
}
