/*
 * Shows a user's profile screen whose tabs swap fragments into one shared bottom container.
 * onCreate first settles which user to show. It takes a one-shot username from BridgeStateCache,
 * then the intent extra, then FilterPrefs, and compares the result with the current user to decide
 * ownership. It then builds one fragment per tab, adds a paging-policies tab only for admins or
 * the user's own profile, and picks the starting tab from an intent extra. A cursor loader fetches
 * the user's row to set the toolbar title with the user's name.
 */
package com.quabero.androidclient

import android.content.Intent
import android.database.Cursor
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import com.google.android.material.tabs.TabLayout
import common.AppString
import app.settings.FilterPrefs
import roster.CurrentUser
import app.teams.AnnotationCallback
import app.teams.PagingPoliciesProfileFragment
import app.teams.UserCalendarFragment
import app.teams.UserProfileFragment
import decorations.HomeSnackbar
import com.quabero.androidclient.data.DataContract
import app.activation.BridgeStateCache
import app.activation.TeamUserRequests
import org.slf4j.LoggerFactory
import java.util.EnumSet

class UserProfileActivity : BaseActivity(), LoaderManager.LoaderCallbacks<Cursor>,
    AnnotationCallback {
    private lateinit var tabLayout: TabLayout
    private lateinit var userId: String
    /**
     * True when the shown user equals CurrentUser.userId; it sets the profile fragment's mode and,
     * together with admin rights, whether the paging tab exists.
     */
    private var isOwnProfile = false
    /**
     * These fragment instances are created once in onCreate, and the same objects are swapped back
     * in each time their tab is selected.
     */
    private var profileFragment: UserProfileFragment? = null
    private var policiesFragment: PagingPoliciesProfileFragment? = null
    private var scheduleFragment: UserCalendarFragment? = null
    private lateinit var profileTab: TabLayout.Tab
    private lateinit var scheduleTab: TabLayout.Tab
    /**
     * Assigned only when the paging tab is added, so onCreate checks isInitialized before choosing
     * it as the starting tab.
     */
    private lateinit var pagingTab: TabLayout.Tab
    private lateinit var toolbar: Toolbar
    private var homeSnackbar: HomeSnackbar? = null
    /**
     * Cleared after the first onRefresh, so the body height is enlarged once and not again on each
     * later slide.
     */
    private var shouldAdjustLayout = true
    private var snackbarContainer: LinearLayout? = null

    /**
     * Replaces whatever is in the bottom container with the given fragment; a null fragment leaves
     * the container unchanged. The commit is scheduled, not run immediately.
     */
    private fun showFragment(fragment: Fragment?) {
        fragment?.let {
            supportFragmentManager.beginTransaction().replace(
                R.id.user_profile_bottom_fragment, fragment
            ).commit()
        }
    }

    // Slides the header out of view; the first time, the bottom area is also enlarged to fill the freed space.
    override fun onRefresh() {
        val headerView = findViewById<View>(R.id.user_profile_header_ll)
        val bodyView = findViewById<View>(R.id.user_profile_bottom_ll)

        // Header and body both move up by the header height, so the body stays just below where
        // the header was; a 200px header shifts both by -200.
        headerView.animate().translationY(-headerView.height.toFloat())
        bodyView.animate().translationY(-headerView.height.toFloat())
        if (shouldAdjustLayout) {
            val layoutParams = bodyView.layoutParams
            // The body grows by the header height to cover the space the header frees, e.g. an
            // 800px body under a 200px header becomes 1000px tall.
            layoutParams.height = bodyView.height + headerView.height
            layoutParams.width =
                bodyView.width
            bodyView.layoutParams = layoutParams
            shouldAdjustLayout = false
        }
    }

    override fun onClose() {
        // Undoes only the translation from onRefresh; the body keeps the height it was enlarged
        // to.
        findViewById<View>(R.id.user_profile_header_ll).animate().translationY(0f)
        findViewById<View>(R.id.user_profile_bottom_ll).animate().translationY(0f)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // The result is passed on to the schedule and profile fragments only; the policies
        // fragment does not receive it.
        scheduleFragment?.onActivityResult(requestCode, resultCode, intent)
        profileFragment?.onActivityResult(requestCode, resultCode, intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_profile)
        onCallSetupHook()
        toolbar = findViewById(R.id.user_profile_toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        tabLayout = findViewById(R.id.tab_layout)

        val bridgeUsername = BridgeStateCache.username
        // A username left in BridgeStateCache takes priority over the intent, and it is cleared at
        // once so it applies only to this launch.
        if (bridgeUsername != null) {
            userId = bridgeUsername
            BridgeStateCache.username = null
        } else {
            val extras = intent.extras
            if (extras != null) {
                // If the intent has extras but no user id entry, the signed-in user's profile is
                // shown.
                userId = extras.getString(userIdKey) ?: CurrentUser.userId
            } else {
                userId = FilterPrefs.getUsername()
            }
        }
        val currentUser = CurrentUser.userId
        isOwnProfile = currentUser.equals(userId)

        // userId must be assigned before this point, because onCreateLoader reads it to build the
        // query.
        supportLoaderManager.initLoader(profileLoaderId, null, this)

        profileFragment = UserProfileFragment.newInstance(userId, isOwnProfile)
        policiesFragment = PagingPoliciesProfileFragment.newInstance(userId)
        scheduleFragment = UserCalendarFragment.newInstance(false, userId)

        profileTab = tabLayout.newTab().also {
            it.text = AppString.resolveString(this, R.string.bottom_nav_profile)
            tabLayout.addTab(it)
        }

        scheduleTab = tabLayout.newTab().also {
            it.text = AppString.resolveString(this, R.string.schedule)
            tabLayout.addTab(it)
        }

        // Without admin rights and on someone else's profile, no paging tab is added and pagingTab
        // stays unassigned.
        if (TeamUserRequests.isAdmin() || isOwnProfile) {
            pagingTab = tabLayout.newTab().also {
                it.text = AppString.resolveString(this, R.string.paging_policies)
                tabLayout.addTab(it)
            }
        }

        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // Tabs are matched by identity against the stored Tab objects.
                when (tab) {
                    profileTab -> showFragment(profileFragment)
                    scheduleTab -> showFragment(scheduleFragment)
                    pagingTab -> showFragment(policiesFragment)
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
            }

            override fun onTabReselected(tab: TabLayout.Tab) {
            }
        })

        var initialTab: TabLayout.Tab?
        var initialFragment: Fragment?
        val extras = intent.extras
        if (extras != null) {
            // A missing tab extra defaults to the profile tab. The policies value counts only when
            // the paging tab exists, so a user without that tab lands on the profile tab.
            val selectedTab = extras.getString(selectedTabKey, profileTabKey)
            if (selectedTab == scheduleTabKey) {
                initialTab = scheduleTab
                initialFragment = scheduleFragment
            } else if (selectedTab == policiesTabKey && ::pagingTab.isInitialized) {
                initialTab = pagingTab
                initialFragment = policiesFragment
            } else {
                initialTab = profileTab
                initialFragment = profileFragment
            }
        } else {
            initialTab = profileTab
            initialFragment = profileFragment
        }

        tabLayout.also {
            // Posted so it runs once the tab layout has been laid out. The first added tab is
            // already selected, so calling select() on it does not reach onTabSelected; the direct
            // showFragment call makes sure the starting fragment appears in every case.
            it.post {
                initialTab?.select()
                showFragment(initialFragment)
            }
        }

        snackbarContainer = findViewById<View>(R.id.snackbarplaceholder) as LinearLayout
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        hideMenuItems()
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // The toolbar's up arrow behaves like the back button instead of navigating to a
                // parent screen.
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onResume() {
        super.onResume()
        // A new HomeSnackbar is built on every resume for these five bar types, inside the
        // container found in onCreate.
        val types = EnumSet.of(
            HomeSnackbar.BarType.DEBUG_BAR, HomeSnackbar.BarType.CONNECTIVITY_BAR, HomeSnackbar.BarType.CONTROL_CALL_BAR,
                HomeSnackbar.BarType.MAINTENANCE_MODE_BAR,HomeSnackbar.BarType.KILL_SWITCH_BAR)
        homeSnackbar = HomeSnackbar.FACTORY.create(snackbarContainer!!, types, this)
        homeSnackbar?.show()
    }

    // Loads the user's first and last name to set the toolbar title.
    override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor?) {
        // The first row's names are joined with one space, and a null column becomes empty; first
        // "Ann" with a null last name gives "Ann ".
        if (data != null && data.moveToFirst()) {
            var name = data.getString(data.getColumnIndex("first_name")) ?: ""
            name += " "
            name += data.getString(data.getColumnIndex("last_name")) ?: ""
            toolbar.title = name
            loader.reset()
        }
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        // Queries the users content URI for rows whose user_id matches, returning all columns with
        // no sort order.
        return CursorLoader(
            applicationContext, DataContract.UsersColumns.CONTENT_URI, null, "user_id = ?", arrayOf(userId), null
        )
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {}

    companion object {
        /**
         * Intent extra keys read in onCreate; the three tab values are compared with the value
         * stored under selectedTabKey.
         */
        val userIdKey = "com.quabero.androidclient.UserProfileActivity.USER_ID_KEY"
        val selectedTabKey = "com.quabero.androidclient.UserProfileActivity.SELECTED_TAB_KEY"
        val profileTabKey = "com.quabero.androidclient.UserProfileActivity.PROFILE_TAB"
        val scheduleTabKey = "com.quabero.androidclient.UserProfileActivity.SCHEDULE_TAB"
        val policiesTabKey = "com.quabero.androidclient.UserProfileActivity.POLICIES_TAB"
        private const val profileLoaderId = 89076
        private val log = LoggerFactory.getLogger(UserProfileActivity::class.java)
    }
}
