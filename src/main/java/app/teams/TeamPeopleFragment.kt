/*
 * Shows people grouped under team header rows, read by a cursor loader from the users-groups
 * content URI, and lets the user filter, search and select them. onCreate may start a REST call
 * for suggested responders and starts the loader. It also starts a coroutine that collects the
 * current user's group ids. onStart restarts the loader, and each finished load rebuilds allModels
 * (headers, person rows and an optional SUGGESTED section), sorts them, creates a fresh adapter
 * and re-filters into visibleModels. Selection lives on the Person objects cached in
 * intrinsicPeople, which checkedPeople reads back. The host activity must implement
 * PeoplePickerListener before the first load finishes.
 */
package app.teams

import android.app.Activity
import android.content.Context
import android.database.Cursor
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.PopupMenu
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import adapters.PersonListAdapter
import app.common.Coroutine
import app.common.InputValidator
import app.list.ObservableListAdapter
import app.roster.Person
import app.roster.Recipient
import app.roster.UserPrefs
import app.settings.Feature
import app.settings.FilterPrefs
import com.quabero.androidclient.PeoplePoliciesPickerActivity
import com.quabero.androidclient.R
import com.quabero.androidclient.R.id as ViewIds
import com.quabero.androidclient.data.DataContract
import com.quabero.androidclient.networking.rest.IncidentService
import com.quabero.androidclient.networking.rest.RestUtil
import app.activation.RestClient
import app.activation.TeamUserRequests
import org.slf4j.LoggerFactory
import java.util.Locale

class TeamPeopleFragment : BaseCursorFragment(), ObservableListAdapter.ChangeObserver {

    /**
     * Persons created while reading the cursor are stored here, and the map is never cleared, so
     * entries and their isSelected flags persist across loader restarts.
     */
    private var intrinsicPeople = HashMap<String, Person>()
    /**
     * Usernames returned by the suggested responders call; stays empty until that call succeeds,
     * after which the loader is restarted so the SUGGESTED section can be built.
     */
    private var suggestedUserIds = arrayListOf<String>()
    /**
     * Full sorted row list including team header rows; visibleModels holds the filtered subset
     * last handed to the adapter.
     */
    private var allModels = ArrayList<Recipient>()
    private var visibleModels = ArrayList<Recipient>()
    private var filterMode = FilterMode.PEOPLE_ALL_FILTER
    private var searchQuery = ""
    var currentUser: UserPrefs? = null
        private set
    private var peopleList: RecyclerView? = null
    private var adapter: PersonListAdapter? = null
    /**
     * Set only by newInstance and passed to each adapter created in onLoadFinished.
     */
    private var singleSelection = false
    private var listener: PeoplePickerListener? = null
    private var layoutManager: LinearLayoutManager? = null

    /**
     * Group ids of the current user, and the admin subset, written on a background coroutine; both
     * lists are guarded by locking userGroups.
     */
    private var userGroups = ArrayList<String>()
    private var adminGroups = ArrayList<String>()

    override fun onStart() {
        super.onStart()
        // Restarting rather than initialising forces a fresh query on every start, even though
        // onCreate already called initLoader.
        loaderManager.restartLoader(LOADER_ID, null, this)
        analytics.trackScreen(TeamPeopleFragment::class.java.simpleName)
    }

    override fun onStarted() {
    }

    override fun onFinished() {
    }

    /**
     * A null cursor returns at once. A cursor with no rows skips the rebuild but still re-filters
     * the previous allModels.
     */
    override fun onLoadFinished(loader: Loader<Cursor?>, cursor: Cursor?) {
        if (cursor == null) {
            return
        }
        if (loader.id == LOADER_ID && cursor.moveToFirst()) {
            allModels.clear()
            val suggestedIds = ArrayList(suggestedUserIds)
            // Both host lists are needed to pre-mark people, so a null listener (host not attached
            // as an Activity) fails here.
            val onCall = listener!!.getOnCallPeople2()
            val currentTeam = listener!!.getTeammatePeople()
            // Start value for header detection; a header is added whenever this row's team
            // differs, ignoring case, from the previous row's, so the first row gets one unless
            // its team equals this string.
            var lastTeam = "LASTTEAMNAMESTARTINGTHINGY"
            var firstSuggestedFound = false

            while (!cursor.isAfterLast) {
                val userId = cursor.getString(
                    cursor.getColumnIndex("user_id")
                )
                // Reuses the cached Person for this user_id when present, otherwise builds one
                // from first and last name.
                var person = intrinsicPeople[userId]
                if (person == null) {
                    val fullName = cursor.getString(
                        cursor.getColumnIndex("first_name")
                    ) + " " + cursor.getString(
                        cursor.getColumnIndex("last_name")
                    )
                    person = Person(fullName, userId)
                    intrinsicPeople[person.key] = person
                }

                val person2 = person
                // Marks from the host lists use contains, so they depend on Person equality; flags
                // are only ever set here, never cleared.
                if (onCall.contains(person2)) {
                    person2.isSelected = true
                }
                if (currentTeam.contains(person2)) {
                    person2.isActive = true
                }
                val state = cursor.getString(cursor.getColumnIndex("on_call_state"))
                val team = cursor.getString(
                    cursor.getColumnIndex("name")
                ) ?: ""
                val groupId = cursor.getString(
                    cursor.getColumnIndex("group_id")
                ) ?: ""
                // A null engagement column is treated as 0.
                val engagement = if (cursor.isNull(
                        cursor.getColumnIndex("engagement")
                    )
                ) {
                    0
                } else {
                    cursor.getInt(cursor.getColumnIndex("engagement"))
                }

                // The loader sorts by name first, so each team's rows are contiguous; for teams A,
                // A, B this adds headers A and B once each.
                if (team.compareTo(lastTeam, ignoreCase = true) != 0) {
                    LOG2.debug("TEAM = $team")
                    allModels.add(Recipient(team, groupId, false))
                }

                val model = Recipient(person, team, groupId, state, engagement)
                LOG2.debug("PERSON = ${person.name}")
                allModels.add(model)

                // Each suggested person gets an extra row under a single SUGGESTED header.
                // Removing the id from the local copy stops a person listed under several teams
                // from being added twice.
                if (suggestedIds.contains(person.key)) {
                    if (!firstSuggestedFound) {
                        firstSuggestedFound = true
                        allModels.add(Recipient("SUGGESTED", "suggestedResponders", true))
                    }
                    val suggestedModel = Recipient(person, "SUGGESTED", "suggestedResponders", state, engagement, true)
                    // The suggested row's names list is filled with every group_name the user
                    // belongs to.
                    val cursor2 = context?.contentResolver?.query(
                        DataContract.GroupsUsersColumns.GROUPS_USERS_URI,
                        arrayOf<String>("group_name"),
                        "user_id = ?",
                        arrayOf(userId),
                        null
                    )
                    if (cursor2 != null && cursor2.moveToFirst()) {
                        do {
                            val teamName = cursor2.getString(0)
                            suggestedModel.names.add(teamName)
                        } while (cursor2.moveToNext())
                    }
                    cursor2?.close()
                    allModels.add(suggestedModel)
                    suggestedIds.remove(person.key)
                }
                cursor.moveToNext()
                // Updated only after the row is fully handled, so the next row compares against
                // this row's team.
                lastTeam = team
            }
            // Sorting moves the SUGGESTED header and rows ahead of every team, whatever cursor
            // position they were added at.
            allModels.sortWith(COMPARATOR)
            val context = this.context!!
            val comparator = COMPARATOR
            // In single selection mode a click toggles the clicked person and clears every other
            // person in allModels. With A selected, clicking B selects B and clears A, and
            // clicking B again leaves no one selected.
            val listener = object : PersonListAdapter.PersonActionListener {
                override fun onRowClicked(model: Recipient) {
                    model.person?.let { person ->
                        if (!adapter!!.isSingleSelection) {
                            person.isSelected = !person.isSelected
                        } else {
                            person.isSelected = !person.isSelected
                            allModels.forEach {
                                if (it.person != null) {
                                    if (it.person.key != person.key) {
                                        it.person.isSelected = false
                                    }
                                }
                            }
                        }
                    }
                }

                override fun onIconClicked(view: View, model: Recipient) {
                    showTeamMenu(view, model.key)
                }
            }
            // A new adapter is built on each finished load, and this fragment registers as its
            // change observer.
            adapter = PersonListAdapter(context, comparator, listener, singleSelection)
            adapter!!.addObserver(this)
            peopleList!!.adapter = adapter
            visibleModels.clear()
            visibleModels.addAll(allModels)
            // The adapter first receives every row; updateVisibleModels below then replaces them
            // with the filtered set.
            adapter!!.createEditor().add(allModels).apply()
        }
        updateVisibleModels()
    }

    fun setSearchQuery(text: String) {
        searchQuery = text
        updateVisibleModels()
    }

    fun setFilterMode(filterMode: FilterMode) {
        this.filterMode = filterMode
        updateVisibleModels()
    }

    /**
     * Same filtering as updateVisibleModels but without the scroll back to the top; does nothing
     * before the first load has created an adapter.
     */
    fun refreshVisibleModels() {
        adapter?.let {
            visibleModels.clear()
            visibleModels.addAll(
                filterModels(
                    allModels,
                    filterMode, searchQuery
                )
            )
            it.createEditor().add(visibleModels).apply()
        }
    }

    private fun updateVisibleModels() {
        adapter?.let {
            visibleModels.clear()
            visibleModels.addAll(
                filterModels(
                    allModels,
                    filterMode,
                    searchQuery
                )
            )
            it.createEditor().add(visibleModels).apply()
            // After 500 ms the list scrolls to the top; the Handler is bound to the calling
            // thread's looper.
            Handler().postDelayed(
                { peopleList?.scrollToPosition(0) },
                500
            )
        }
    }

    /**
     * A team header is held back and emitted only before the first matching person under it, so
     * teams with no matches vanish. For [TeamA, p1, TeamB, p2] where only p2 matches, the result
     * is [TeamB, p2].
     */
    private fun filterModels(
        models: List<Recipient>,
        filterMode: FilterMode,
        query: String
    ): List<Recipient> {
        val lowerQuery = query.lowercase(Locale.US)
        var currentTeam: Recipient? = null
        val filteredModels = ArrayList<Recipient>()
        for (model in models) {
            if (model.isTeam) {
                currentTeam = model
            }

            // Despite its name, this holds the row's lowercased personName, which the search
            // matches by substring; an empty query matches every row.
            val lastTeam = model.personName.lowercase(Locale.US)
            if (model.isTeam) {
                continue
            }

            val hasPeopleFilterResults = when (filterMode) {
                FilterMode.PEOPLE_ON_CALL_FILTER -> {
                    model.isStatusOn
                }
                FilterMode.PEOPLE_TEAMMATES_FILTER -> {
                    // Compares the row's subtitle with the group ids gathered in onCreate; until
                    // that coroutine finishes, the lists may be partial and the teammates filters
                    // return fewer rows.
                    synchronized(userGroups) { userGroups.contains(model.subtitle) }
                }
                FilterMode.PEOPLE_TEAMMATES_ADMIN_FILTER -> {
                    // Locks userGroups, the same lock the writer in onCreate uses for both lists.
                    synchronized(userGroups) { adminGroups.contains(model.subtitle) }
                }
                else -> {
                    // PEOPLE_ALL_FILTER
                    model.personKey.isNotEmpty()
                }
            }

            if (!hasPeopleFilterResults || !lastTeam.contains(lowerQuery)) {
                continue
            }

            if (currentTeam != null) {
                filteredModels.add(currentTeam)
                currentTeam = null
            }
            filteredModels.add(model)
        }
        return filteredModels
    }

    /**
     * Excludes rows whose roles contain "stakeholder" and sorts by team name first, which the
     * header logic in onLoadFinished relies on.
     */
    override fun onCreateLoader(loaderId: Int, bundle: Bundle?): Loader<Cursor?> {
        return CursorLoader(
            context!!,
            DataContract.GroupsUsersColumns.USERS_GROUPS_URI,
            null,
            "roles Not Like '%stakeholder%'",
            null,
            "name ASC, " + FilterPrefs.defaultSortKey
        )
    }

    /**
     * Matches non-header rows whose key equals teamName ignoring case; only visible rows change,
     * so rows hidden by the current filter keep their selection.
     */
    fun deselectTeam(teamName: String ) {
        visibleModels.forEach {
            if (!it.isTeam && it.key.equals(teamName, ignoreCase = true)) {
               it.setSelected(false)
            }
        }
    }

    /**
     * Counterpart of deselectTeam with the same matching rule, limited to visible rows.
     */
    fun selectTeam(teamName: String) {
        visibleModels.forEach {
            if (!it.isTeam && it.key.equals(teamName, ignoreCase = true)) {
                it.setSelected(true)
            }
        }
    }

    /**
     * Built from intrinsicPeople, so it covers people hidden by the current filter and lists each
     * cached Person once, in HashMap order.
     */
    val checkedPeople: ArrayList<Person>
        get() {
            val checkedPeople = ArrayList<Person>()
            for (person in intrinsicPeople.values) {
                if (person.isSelected) {
                    checkedPeople.add(person)
                }
            }
            return checkedPeople
        }

    /**
     * The popup offers select-all and deselect-all, applied to the team key of the row whose icon
     * was tapped.
     */
    private fun showTeamMenu(anchor: View, teamName: String) {
        val popup = PopupMenu(context!!, anchor)
        popup.menu.add(0, SELECT_ALL_ID, 0, context!!.getString(R.string.action_select_all))
        popup.menu.add(0, DESELECT_ALL_ID, 1, context!!.getString(R.string.action_deselect_all))
        popup.setOnDismissListener { menu -> this.onTeamMenuDismissed(menu) }
        popup.setOnMenuItemClickListener { item -> this.onTeamMenuItemClicked(this, teamName, item) }
        popup.show()
    }

    private fun onTeamMenuDismissed(popup: PopupMenu?) {
    }

    /**
     * Returns true only for the two menu ids added in showTeamMenu, so other items are left
     * unhandled.
     */
    private fun onTeamMenuItemClicked(fragment: TeamPeopleFragment, teamName: String, item: MenuItem): Boolean {
        when {
            item.itemId == SELECT_ALL_ID -> {
                fragment.selectTeam(teamName)
            }
            item.itemId == DESELECT_ALL_ID -> {
                fragment.deselectTeam(teamName)
            }
            else -> {
                return false
            }
        }
        return true
    }

    /**
     * A host Activity that does not implement PeoplePickerListener raises ClassCastException here.
     * A non-Activity context leaves the listener null.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is Activity) {
            val activity = context as Activity
            try {
                this.listener = activity as PeoplePickerListener
            } catch (e: ClassCastException) {
                throw ClassCastException(activity.toString() + " must implement PeoplePickerListener")
            }

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The suggested responders request is made only when the feature flag is on and the host
        // is PeoplePoliciesPickerActivity with URL params; any missing param is sent as an empty
        // string.
        if (FilterPrefs.isFeatureEnabled(Feature.FeatureFlag.suggestedresponders.name))
        {
            (activity as? PeoplePoliciesPickerActivity)?.let {
                it.suggestedRespondersUrlParams?.let { params ->
                    val entityId = params["entity_id"] ?: ""
                    val entityDisplayName = params["entity_display_name"] ?: ""
                    val hostName = params["host_name"] ?: ""
                    val monitoringTool = params["monitoring_tool"] ?: ""
                    val routingKey = params["routing_key"] ?: ""
                    val suggestedRespondersCall = RestClient.createRetrofit().create(IncidentService::class.java).getSuggestedResponders(
                        RestUtil.getUserAuthenticationCredentials(),
                        FilterPrefs.getCompanyId(),
                        entityDisplayName,
                        entityId,
                        hostName,
                        monitoringTool,
                        routingKey
                    )
                    RestClient.enqueue(
                        activity,
                        suggestedRespondersCall!!,
                        { _, response ->
                            if (response.isSuccessful) {
                                response.body()?.let { respondersList ->
                                    if (isAdded) {
                                        // isAdded is checked before loaderManager is used, since
                                        // the response may arrive after the fragment is removed; a
                                        // failed call is only logged and no suggestions appear.
                                        suggestedUserIds = ArrayList(respondersList.map { user -> user!!.username })
                                        loaderManager.restartLoader(LOADER_ID, null, this)
                                    }
                                }
                            }
                        },
                        { _, throwable ->
                            Log.d("SUGGESTED", throwable.message ?: "Suggested Responders Call Failed")
                        }
                    )
                }
            }
        }
        currentUser = UserPrefs
        loaderManager.initLoader(LOADER_ID, null, this)
        // Each group the current user belongs to is added to userGroups, and also to adminGroups
        // when TeamUserRequests.isTeamAdmin says so; the cursor is read on the coroutine.
        Coroutine.launch {
            val selectionArgs = arrayOf(currentUser!!.username)
            val where = "user_id = ?"
            val cursor = requireContext().contentResolver.query(
                DataContract.GroupsUsersColumns.GROUPS_USERS_URI,
                null, where, selectionArgs, null
            )
            if (cursor != null && cursor.moveToFirst()) {
                while (!cursor.isAfterLast) {
                    val teamId = cursor.getString(cursor.getColumnIndex("group_id"))
                    val isAdmin = TeamUserRequests.isTeamAdmin(teamId)
                    synchronized(userGroups) {
                        userGroups.add(teamId)
                        if (isAdmin) adminGroups.add(teamId)
                    }
                    cursor.moveToNext()
                }
            }
            cursor?.close()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setHasOptionsMenu(true)
        val root = inflater.inflate(R.layout.fragment_team_people, container, false)
        // A swipe in either direction finishes the host activity.
        root.setOnTouchListener(object : InputValidator.TouchListener(context!!) {
            override fun onSwipeLeft() {
                activity?.finish()
            }

            override fun onSwipeRight() {
                activity?.finish()
            }
        })
        peopleList = root.findViewById<View>(ViewIds.people_list_rv) as RecyclerView
        layoutManager = LinearLayoutManager(context)
        peopleList!!.layoutManager = layoutManager
        return root
    }

    /**
     * Selects the test that filterModels applies to each person row before the search query.
     */
    enum class FilterMode {
        PEOPLE_ON_CALL_FILTER,
        PEOPLE_TEAMMATES_FILTER,
        PEOPLE_TEAMMATES_ADMIN_FILTER,
        PEOPLE_ALL_FILTER
    }

    /**
     * The host supplies the teammate and on-call people that each load uses to set isActive and
     * isSelected.
     */
    interface PeoplePickerListener {

        fun getTeammatePeople(): ArrayList<Person>

        fun getOnCallPeople2(): ArrayList<Person>
    }

    companion object {
        private val LOG2 = LoggerFactory.getLogger(TeamPeopleFragment::class.java)
        private val LOADER_ID = 0
        private val SELECT_ALL_ID = 1
        private val DESELECT_ALL_ID = 2

        // Suggested responders first, then by team, team headers, on-call state, rating and name
        private val COMPARATOR = ObservableListAdapter.ComparatorBuilderImpl<Recipient>()
            .addRule(Recipient::class.java) { left, right ->
                val leftTeam = left.key
                // A null left key skips the team step entirely. Otherwise a header "Ops" against a
                // person in "Ops" gives teamCompare 0, isTeam differs, and the header sorts first.
                // Two people in the same team fall through to on-call, then high rating, then
                // name.
                val teamCompare = if (leftTeam != null) {
                    val rightTeam = right?.key ?: ""
                    when {
                        leftTeam == "SUGGESTED" && rightTeam == "SUGGESTED" -> 0
                        leftTeam == "SUGGESTED" && rightTeam != "SUGGESTED" -> -1
                        leftTeam != "SUGGESTED" && rightTeam == "SUGGESTED" -> 1
                        else -> leftTeam.compareTo(rightTeam, ignoreCase = true)
                    }
                } else {
                    0
                }
                when {
                    teamCompare != 0 -> teamCompare
                    left.isTeam == right.isTeam -> when {
                        left.isStatusOn == right.isStatusOn -> when {
                            left.isHighRated == right.isHighRated ->
                                left.personName.compareTo(right.personName, ignoreCase = true)
                            left.isHighRated -> -1
                            else -> 1
                        }
                        left.isStatusOn -> -1
                        else -> 1
                    }
                    left.isTeam -> -1
                    else -> 1
                }
            }.build() as Comparator<Recipient>

        /**
         * singleSelection is kept in a field, not in the arguments Bundle.
         */
        fun newInstance(singleSelection: Boolean): TeamPeopleFragment {
            val fragment = TeamPeopleFragment()
            fragment.arguments = Bundle()
            fragment.singleSelection = singleSelection
            return fragment
        }
    }
}
