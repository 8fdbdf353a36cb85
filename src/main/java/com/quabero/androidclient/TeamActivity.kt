/*
 * Shows one team, picked by an id from the launch intent, as two tabs: people and escalation
 * policies, each backed by a fragment in its own container. onCreate reads the id, builds the tabs
 * and looks up the team name in the groups content provider for the title. onResume creates fresh
 * fragments, attaches them and hides the one the current tab does not show. After that, tab
 * switches show one fragment and hide the other, and the search box sends each text change to
 * both.
 */
package com.quabero.androidclient

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.google.android.material.tabs.TabLayout
import com.quabero.androidclient.data.DataContract
import app.common.IncidentUiHelper
import org.slf4j.LoggerFactory
import app.teams.PeopleFragment
import app.teams.TeamPoliciesFragment2

class TeamActivity : BaseActivity(), PeopleFragment.PeopleListener, TeamPoliciesFragment2.TeamEscalationPoliciesListener {
    /**
     * Both listener callbacks give the fragments the intent's team id, or an empty string when
     * none was supplied.
     */
    override fun getTeamSlug(): String = teamId ?: ""

    override fun getTeamSlug2(): String = teamId ?: ""

    lateinit var teamPeopleFragment: PeopleFragment
    /**
     * Assigned only in onResume; the tab listener uses it with !!, so it depends on onResume
     * having run first.
     */
    var escalationPoliciesFragment: TeamPoliciesFragment2? = null
        private set

    lateinit var searchMenuItem: MenuItem
    lateinit var tabLayout: TabLayout
    private var teamName: String? = null
    private var teamId: String? = null
    private var searchQuery = ""
    /**
     * Holds the value isOtherAppOnTop had at pause time; onResume uses it to choose between
     * resetting visibility from the selected tab and recovering it from whichever fragment was
     * visible.
     */
    private var wasPaused = false

    /**
     * Back and Up both set RESULT_OK with FLAG_ACTIVITY_CLEAR_TOP; supportFinishAfterTransition
     * lets a shared-element exit transition run before closing.
     */
    override fun onBackPressed() {
        val it: Intent = Intent()
        it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        setResult(Activity.RESULT_OK, it)
        supportFinishAfterTransition()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_team)
        onCallSetupHook()
        tabLayout = findViewById(R.id.tabs)

        val toolbar: Toolbar = findViewById(R.id.top_toolbar)
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar!!
        actionBar.setDisplayHomeAsUpEnabled(true)

        intent?.extras?.let {
            teamId = it.getString(selectedTeamIdKey)
        }

        val usersTab = tabLayout.newTab()
        usersTab.setText(getString(R.string.users))
        tabLayout.addTab(usersTab)
        val escalationTab = tabLayout.newTab()
        escalationTab.setText(getString(R.string.escalation_policies))
        tabLayout.addTab(escalationTab)
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab) {

            }

            // Uses show/hide instead of replace, so both fragments stay attached. Both must
            // already exist, which relies on onResume having created them.
            override fun onTabSelected(tab: TabLayout.Tab) {
                if (tab == usersTab) {
                    supportFragmentManager
                        .beginTransaction()
                        .show(teamPeopleFragment)
                        .hide(escalationPoliciesFragment!!)
                        .commit()
                } else if (tab == escalationTab) {
                    supportFragmentManager
                        .beginTransaction()
                        .show(escalationPoliciesFragment!!)
                        .hide(teamPeopleFragment)
                        .commit()
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {

            }
        })

        // When teamId is null, toString() passes the text "null" as the selection argument.
        val teams =
            applicationContext.contentResolver.query(
                DataContract.GroupsColumns.GROUPS_URI,
                null,
                "group_id = ?",
                arrayOf(teamId.toString()),
                null
            )

        // If several rows match, teamName ends as the last row's name. With no rows or a null
        // cursor it stays null, and the title is set to null.
        if (teams != null && teams.moveToFirst()) {
            while (!teams.isAfterLast) {
                teamName = teams.getString(
                        teams.getColumnIndex(
                            "name"
                        )
                    )
                teams.moveToNext()
            }
        }

        teams?.close()

        val teamActionBar = supportActionBar!!
        teamActionBar.setTitle(teamName)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        hideMenuItems()
        menuInflater.inflate(R.menu.vo_menu_people_picker, menu)
        searchMenuItem = menu.findItem(R.id.action_search)

        (searchMenuItem.actionView as SearchView).let { searchView ->
            searchView.setOnQueryTextListener(
                object : SearchView.OnQueryTextListener {
                    override fun onQueryTextSubmit(query: String): Boolean = false

                    // Each keystroke filters both lists, so switching tabs shows results for the
                    // same query; the policies fragment is skipped while it is null.
                    override fun onQueryTextChange(newText: String): Boolean {
                        teamPeopleFragment.setSearchText(newText)
                        escalationPoliciesFragment?.setSearchText(newText)
                        return true
                    }
                }
            )

            IncidentUiHelper.styleSearchView(searchView)
        }

        return true
    }


    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        LOG.debug("onNewIntent(): intent = ${intent}")
        // From here on getIntent returns the new intent, but teamId is read only in onCreate, so
        // the team shown does not change.
        setIntent(intent)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        when (id) {
            android.R.id.home -> {
                val it: Intent = Intent();
                it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                setResult(Activity.RESULT_OK, it)
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    public override fun onPause() {
        super.onPause()
        wasPaused = isOtherAppOnTop
    }


    override fun onResume() {
        super.onResume()
        // Fresh instances are built on every resume and replace whatever occupies the two
        // containers under fixed tags.
        teamPeopleFragment = PeopleFragment.newInstance()
        escalationPoliciesFragment = TeamPoliciesFragment2.newInstance()

        val fragmentManager = supportFragmentManager
        val tran = fragmentManager.beginTransaction()
        tran.replace(R.id.people_fragment, teamPeopleFragment, peopleFragmentTag)

        if (escalationPoliciesFragment != null) {
            tran.replace(
                R.id.escalation_policies_fragment,
                escalationPoliciesFragment!!,
                escalationPoliciesFragmentTag
            )
        }

        if (!isFinishing) {
            tran.commit()
        }

        // With wasPaused false, the selected tab decides: position 1 hides the people fragment,
        // and any other position hides the policies fragment. For example, a first start with tab
        // 0 selected shows only people.
        if (!wasPaused && escalationPoliciesFragment != null) {
            fragmentManager
                .beginTransaction()
                .hide(if (tabLayout.selectedTabPosition == 1) teamPeopleFragment else escalationPoliciesFragment!!)
                .commit()
        } else {
            // Otherwise the last visible fragment in the manager's list decides which tab to
            // select, and the other fragment is hidden. If no fragment is visible, nothing
            // changes.
            var visibleFragment: Fragment? = null
            val fragmentList: List<Fragment> = supportFragmentManager.fragments
            fragmentList.forEach {
                if (it != null && it.isVisible) {
                    visibleFragment = it
                }
            }

            if (visibleFragment != null) {
                // A visible TeamPoliciesFragment2 selects tab 1 and any other visible fragment
                // selects tab 0. Selecting a tab that is not already selected also fires
                // onTabSelected.
                if (visibleFragment is TeamPoliciesFragment2) {
                    val tab = tabLayout.getTabAt(1)
                    if (tab != null) {
                        tab.select()
                        fragmentManager
                            .beginTransaction()
                            .hide(teamPeopleFragment)
                            .commit()
                    }
                } else {
                    val tab = tabLayout.getTabAt(0)
                    if (tab != null) {
                        tab.select()
                        fragmentManager
                            .beginTransaction()
                            .hide(escalationPoliciesFragment!!)
                            .commit()
                    }
                }
            }
        }
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(TeamActivity::class.java)

        private const val selectedPeopleKey =
            "com.quabero.androidclient.PeoplePickerActivity.SELECTED_PEOPLE"
        private const val peopleFragmentTag = "PEOPLE_FRAGMENT_TAG"
        private const val escalationPoliciesFragmentTag = "ESCALATION_POLICIES_FRAGMENT_TAG"
        /**
         * Public key under which callers put the team id that onCreate reads.
         */
        val selectedTeamIdKey = "com.quabero.androidclient.TeamActivity.SELECTED_TEAM_ID"
    }
}
