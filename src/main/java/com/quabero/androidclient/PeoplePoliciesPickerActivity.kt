package com.quabero.androidclient

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import app.activation.BridgeStateCache
import app.roster.EscalationPolicy
import app.roster.Person
import app.teams.TeamPeopleFragment
import app.teams.TeamPoliciesFragment
import com.google.android.material.tabs.TabLayout

/**
 * Picks the people and escalation policies to page: a People tab and a Policies tab. The choice
 * starts from, and is left in, BridgeStateCache (bridgeItems, presetItems). With INCLUDE_SEND_OPTION
 * a send action ends the picking: with ADD_RESPONDERS the choice goes on to the confirmation
 * screen, otherwise the caller gets RESULT_OK and reads the choice from BridgeStateCache. Back ends
 * with RESULT_CANCELED.
 */
class PeoplePoliciesPickerActivity : BaseActivity(), TeamPeopleFragment.PeoplePickerListener,
    TeamPoliciesFragment.PeoplePickerListener {

    private lateinit var peopleFragment: TeamPeopleFragment
    private lateinit var policiesFragment: TeamPoliciesFragment
    private lateinit var tabLayout: TabLayout
    private var includeSendOption = false
    private var addResponders = false

    /** URL parameters for the suggested responders of the incident, when the caller has them. */
    var suggestedRespondersUrlParams: HashMap<String, String>? = null
        private set

    override val onCallPeople: ArrayList<EscalationPolicy>
        get() = ArrayList(BridgeStateCache.presetItems)

    override val allPeople: ArrayList<EscalationPolicy>
        get() = ArrayList(BridgeStateCache.presetItems)

    override fun getTeammatePeople(): ArrayList<Person> = ArrayList(BridgeStateCache.bridgeItems)

    override fun getOnCallPeople2(): ArrayList<Person> = ArrayList(BridgeStateCache.bridgeItems)

    @Suppress("UNCHECKED_CAST")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        includeSendOption = intent.getBooleanExtra(EXTRA_PREFIX + "INCLUDE_SEND_OPTION", false)
        addResponders = intent.getBooleanExtra(EXTRA_PREFIX + "ADD_RESPONDERS", false)
        suggestedRespondersUrlParams = intent.getSerializableExtra(EXTRA_PREFIX + "SUGGESTED_RESPONDERS_URL_PARAMS") as? HashMap<String, String>

        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        val toolbar = Toolbar(this)
        root.addView(toolbar, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        tabLayout = TabLayout(this)
        root.addView(tabLayout, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        val container = FrameLayout(this)
        val savedContainerId = savedInstanceState?.getInt(CONTAINER_ID_KEY) ?: 0
        container.id = if (savedContainerId != 0) savedContainerId else View.generateViewId()
        root.addView(container, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.participants)

        if (savedInstanceState == null) {
            peopleFragment = TeamPeopleFragment.newInstance(false)
            policiesFragment = TeamPoliciesFragment.newInstance()
            supportFragmentManager.beginTransaction()
                .add(container.id, peopleFragment, PEOPLE_TAG)
                .add(container.id, policiesFragment, POLICIES_TAG)
                .hide(policiesFragment)
                .commit()
        } else {
            peopleFragment = supportFragmentManager.findFragmentByTag(PEOPLE_TAG) as TeamPeopleFragment
            policiesFragment = supportFragmentManager.findFragmentByTag(POLICIES_TAG) as TeamPoliciesFragment
        }

        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.users)))
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.policies)))
        if (!policiesFragment.isHidden) tabLayout.getTabAt(POLICIES_TAB)?.select()
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                showTab(tab.position)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}

            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
    }

    private fun showTab(position: Int) {
        val transaction = supportFragmentManager.beginTransaction()
        if (position == PEOPLE_TAB) {
            transaction.show(peopleFragment).hide(policiesFragment)
        } else {
            transaction.show(policiesFragment).hide(peopleFragment)
        }
        transaction.commit()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(CONTAINER_ID_KEY, peopleFragment.id)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val searchItem = menu.add(Menu.NONE, SEARCH_ITEM, Menu.NONE, android.R.string.search_go)
        val searchView = SearchView(this)
        searchItem.actionView = searchView
        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM or MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String): Boolean {
                peopleFragment.setSearchQuery(newText)
                policiesFragment.updateQuery(newText)
                return true
            }

            override fun onQueryTextSubmit(query: String): Boolean = false
        })
        if (includeSendOption) {
            menu.add(Menu.NONE, SEND_ITEM, Menu.NONE, if (addResponders) R.string.next else R.string.l_send)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            SEND_ITEM -> {
                send()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun storeSelection() {
        BridgeStateCache.bridgeItems = peopleFragment.checkedPeople
        BridgeStateCache.presetItems = policiesFragment.getEnabledPolicies()
    }

    private fun send() {
        storeSelection()
        if (addResponders) {
            val confirm = Intent(this, AddRespondersConfirmActivity::class.java)
            confirm.putExtra(EXTRA_PREFIX + "INCIDENT_ID", intent.getStringExtra(EXTRA_PREFIX + "INCIDENT_ID"))
            confirm.putExtra(EXTRA_PREFIX + "CONFERENCE_BRIDGE_ATTACHED", intent.getBooleanExtra(EXTRA_PREFIX + "CONFERENCE_BRIDGE_ATTACHED", false))
            startActivityForResult(confirm, CONFIRM_REQUEST)
        } else {
            val result = Intent()
            result.putExtra(EXTRA_PREFIX + "ADD_RESPONDERS", addResponders)
            setResult(Activity.RESULT_OK, result)
            finish()
        }
    }

    /**
     * The confirmation screen adds the responders itself, so after it the picker closes without a
     * selection to act on. A partial cancel returns to the tab it names.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != CONFIRM_REQUEST) return
        if (resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_CANCELED)
            finish()
        } else if (data?.getBooleanExtra(AddRespondersConfirmActivity.partialCancelTag, false) == true) {
            val usersTab = data.getBooleanExtra(AddRespondersConfirmActivity.usersTabTag, true)
            tabLayout.getTabAt(if (usersTab) PEOPLE_TAB else POLICIES_TAB)?.select()
        }
    }

    override fun onBackPressed() {
        setResult(Activity.RESULT_CANCELED)
        super.onBackPressed()
    }

    companion object {
        private const val EXTRA_PREFIX = "com.quabero.androidclient.PeoplePoliciesPickerActivity."
        private const val PEOPLE_TAG = "PEOPLE_PICKER_FRAGMENT_TAG"
        private const val POLICIES_TAG = "POLICIES_PICKER_FRAGMENT_TAG"
        private const val CONTAINER_ID_KEY = "PICKER_CONTAINER_ID"
        private const val PEOPLE_TAB = 0
        private const val POLICIES_TAB = 1
        private const val SEARCH_ITEM = 1
        private const val SEND_ITEM = 2
        private const val CONFIRM_REQUEST = 30
    }
}
