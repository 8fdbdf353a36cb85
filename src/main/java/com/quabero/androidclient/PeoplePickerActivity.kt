package com.quabero.androidclient

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import app.common.IncidentUiHelper
import app.roster.Person
import app.teams.TeamPeopleFragment
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.tabs.TabLayout
import org.slf4j.LoggerFactory

class PeoplePickerActivity : BaseActivity(), TeamPeopleFragment.PeoplePickerListener {

    private var onCallPeople: ArrayList<Person> = ArrayList()
    private var teammatePeople: ArrayList<Person> = ArrayList()

    override fun getOnCallPeople2(): ArrayList<Person> = onCallPeople

    override fun getTeammatePeople(): ArrayList<Person> = teammatePeople
    private var addResponders: Boolean = false

    lateinit var peoplePickerFragment: TeamPeopleFragment
        internal set

    lateinit var searchMenuItem: MenuItem

    /**
     * Custom tab listener which handles the On Call, Teams and All People tabs.
     *
     * All tabs don't actually get handled on their own; instead, this callback modifies the filter
     * used by the PeoplePickerFragment, which is saved in it.
     */
    internal class TabFilterListener
    /**
     * Main constructor which binds the tabs to a specific [PeoplePickerActivity]
     * @param activity the associated People Picker activity
     */
    (private val allTab: TabLayout.Tab, // Keep track of the associated activity
     private val activity: PeoplePickerActivity, private val onCallTab: TabLayout.Tab, private val teamTab: TabLayout.Tab) : TabLayout.OnTabSelectedListener {

        // Tabs are matched only against the three passed in. Any other tab leaves the filter
        // unchanged.
        override fun onTabSelected(tab: TabLayout.Tab) {
            // For every tab:
            if (tab == allTab) {
                // If they selected the 'all' tab, apply the All People filter.

                activity.peoplePickerFragment.setFilterMode(TeamPeopleFragment.FilterMode.PEOPLE_ALL_FILTER)
            } else if (tab == onCallTab) {
                // If they selected the 'on call' tab, apply the on call people filter.
                activity.peoplePickerFragment.setFilterMode(TeamPeopleFragment.FilterMode.PEOPLE_ON_CALL_FILTER)
            } else if (tab == teamTab) {
                // If they selected the team tab, apply the My Team filter.

                activity.peoplePickerFragment.setFilterMode(TeamPeopleFragment.FilterMode.PEOPLE_TEAMMATES_FILTER)
            }
        }

        override fun onTabReselected(tab: TabLayout.Tab) {
            // Does nothing
        }

        override fun onTabUnselected(tab: TabLayout.Tab) {
            // Does nothing
        }
    }

    /**
     * Back returns the checked people as a RESULT_OK result. The same extras are built for Up in
     * onOptionsItemSelected, so the two must stay in step.
     */
    override fun onBackPressed() {
        val intent = Intent()
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.putExtra("com.quabero.androidclient.PeoplePickerActivity.SELECTED_PEOPLE", peoplePickerFragment.checkedPeople)
        intent.putExtra("com.quabero.androidclient.PeoplePoliciesPickerActivity.ADD_RESPONDERS", addResponders)
        setResult(Activity.RESULT_OK, intent)
        navigateBack()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_people_picker)

        onCallSetupHook()

        // Set up tab layout
        val tabLayout = findViewById<TabLayout>(R.id.tabs)

        // Set up the actionbar
        val toolbar = findViewById<Toolbar>(R.id.top_toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        // With no extra, multi-selection and the "participants" title are used.
        val singleSelectionMode = intent.getBooleanExtra(
                "com.quabero.androidclient.PeoplePickerActivity.PEOPLE_PICKER_SINGLE_SELECTION_MODE", false)

        supportActionBar?.title = if (singleSelectionMode) getString(R.string.users)
        else
            getString(R.string.participants)

        peoplePickerFragment = TeamPeopleFragment.newInstance(singleSelectionMode)
        // Both lists are filled from the same SELECTED_PEOPLE extra, so they start as the same
        // selection.
        if (intent != null && intent.extras != null) {
            if ((intent.extras ?: Bundle.EMPTY).containsKey("com.quabero.androidclient.PeoplePickerActivity.SELECTED_PEOPLE")) {
                onCallPeople = intent.extras?.getSerializable(
                        "com.quabero.androidclient.PeoplePickerActivity.SELECTED_PEOPLE") as ArrayList<Person>
                teammatePeople = intent.extras?.getSerializable(
                        "com.quabero.androidclient.PeoplePickerActivity.SELECTED_PEOPLE") as ArrayList<Person>
            }
            // When the extra is absent, getBoolean yields false.
            addResponders = intent.extras!!.getBoolean("com.quabero.androidclient.PeoplePoliciesPickerActivity.ADD_RESPONDERS")
        }

        val fragmentManager = supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        // Replace rather than add, so a fragment restored into this container is swapped for the
        // new instance.
        transaction.replace(R.id.people_picker_fragment, peoplePickerFragment,
                "PEOPLE_PICKER_FRAGMENT_TAG")
        transaction.commit()

        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)
        val width = metrics.widthPixels
        // tabs are minimum 1/4 of the width
        val scrollablePadding = Math.floor((width / 4).toDouble()).toInt()
        try {
            // This sets a private TabLayout field by reflection. If the field does not exist or
            // cannot be set, the exceptions below leave the default minimum width in place.
            val scrollableMin = TabLayout::class.java.getDeclaredField("mScrollableTabMinWidth")
            scrollableMin.isAccessible = true
            scrollableMin.set(tabLayout, scrollablePadding)
        } catch (nsfe: NoSuchFieldException) {
            // ignored: the default minimum tab width stays
        } catch (iae: IllegalAccessException) {
            // ignored: the default minimum tab width stays
        }

        // Add tabs to the TabLayout to have them shown.
        val onCallTab = tabLayout.newTab()
        // Tabs are added in the order On Call, Team, All. The first tab added becomes selected
        // automatically.
        onCallTab.text = getString(R.string.oncall).toUpperCase()
        tabLayout.addTab(onCallTab)

        val teamTab = tabLayout.newTab()
        teamTab.text = getString(R.string.team).toUpperCase()
        tabLayout.addTab(teamTab)

        val allTab = tabLayout.newTab()
        allTab.text = getString(R.string.all).toUpperCase()
        tabLayout.addTab(allTab)

        // The global-admin flag is checked first, so it wins if both override flags are set.
        if (intent.getBooleanExtra("com.quabero.androidclient.PeoplePickerActivity.PEOPLE_PICKER_IS_GLOBAL_ADMIN_FROM_CREATE_OVERRIDE", false)) {
            // Check if the user is a global admin and make sure the filter
            // mode is set appropriately
            peoplePickerFragment.setFilterMode(TeamPeopleFragment.FilterMode.PEOPLE_ALL_FILTER)
            allTab.select()
        } else if (intent.getBooleanExtra("com.quabero.androidclient.PeoplePickerActivity.PEOPLE_PICKER_IS_TEAM_ADMIN_FROM_CREATE_OVERRIDE", false)) {
            // Check if the user is a non-global admin/supervisor and make sure the filter
            // mode is set appropriately
            tabLayout.visibility = View.GONE
            // For team admins the tabs are hidden and the filter stays fixed to the
            // teammates-admin mode, so no tab can change it.
            teamTab.view.visibility = View.GONE
            onCallTab.view.visibility = View.GONE
            allTab.view.visibility = View.GONE
            peoplePickerFragment.setFilterMode(TeamPeopleFragment.FilterMode.PEOPLE_TEAMMATES_ADMIN_FILTER)
        } else {
            // This selection happens before the listener exists, so it changes only the
            // highlighted tab, not the fragment's filter.
            allTab.select()
        }

        tabLayout.addOnTabSelectedListener(TabFilterListener(allTab, this, onCallTab, teamTab))

        // Posting defers the check until after layout. Before then, tabLayout.width has not been
        // measured.
        tabLayout.post { adjustTabLayout(tabLayout, width) }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        hideMenuItems()
        menuInflater.inflate(R.menu.vo_menu_people_picker, menu)

        // Set up the search icon
        searchMenuItem = menu.findItem(R.id.action_search)

        // The menu's search item must declare an appcompat SearchView as its action view, or this
        // cast throws.
        val searchView = searchMenuItem.actionView as SearchView
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String): Boolean {
                // The list is filtered on every keystroke. Submit returns false, so the SearchView
                // keeps its default handling.
                peoplePickerFragment.setSearchQuery(newText)
                return true
            }

            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }
        })

        IncidentUiHelper.styleSearchView(searchView)

        return true
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // This is important; otherwise, we will continue using the original intent bundle.
        logger.debug("onNewIntent(): intent = " + intent)

        // Now we have to set the new intent
        setIntent(intent)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // Up sends the same result as back, but ends with finish() instead of navigateBack().
        if (id == android.R.id.home) {
            val intent = Intent()
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.putExtra("com.quabero.androidclient.PeoplePickerActivity.SELECTED_PEOPLE", peoplePickerFragment.checkedPeople)
            intent.putExtra("com.quabero.androidclient.PeoplePoliciesPickerActivity.ADD_RESPONDERS", addResponders)
            setResult(Activity.RESULT_OK, intent)
            finish()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    companion object {

        private val logger = LoggerFactory.getLogger(PeoplePickerActivity::class.java)

        /**
         * Adjusts the tab layout given the screen width.
         * @param tabLayout the tab layout that needs adjustment
         * @param width the screen width in pixels
         */
        private fun adjustTabLayout(tabLayout: TabLayout, width: Int) {
            // sets the tab layout param to fixed/scrollable based on if the view width has
            // been surpassed by the text needed to display all of the tabs
            if (tabLayout.width <= width) {
                // The new params are CollapsingToolbarLayout params, so the tab layout must sit
                // inside a CollapsingToolbarLayout. If all tabs fit within the screen width, they
                // are fixed and stretched to fill it. Otherwise they wrap and scroll.
                tabLayout.layoutParams = CollapsingToolbarLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT)
                tabLayout.tabMode = TabLayout.MODE_FIXED
                tabLayout.tabGravity = TabLayout.GRAVITY_FILL
            } else {
                tabLayout.layoutParams = CollapsingToolbarLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT)
                tabLayout.tabMode = TabLayout.MODE_SCROLLABLE
            }
        }
    }
}
