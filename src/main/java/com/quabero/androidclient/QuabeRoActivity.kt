/*
 * Hosts the app's main screen: a bottom navigation bar that swaps one content fragment at a time,
 * with a toolbar, an optional tab strip, a floating action button and status snackbars around it.
 * A bottom-nav selection restyles the toolbar and app bar and then calls navigateToPage, which
 * replaces the fragment, sets the snackbar bar types and then calls updateTabs, which rebuilds the
 * tab strip from the new fragment. Later tab selections and FAB clicks are forwarded to whichever
 * fragment is current. The stakeholder flag must be known before the layout is inflated, because
 * it decides which bottom tabs exist and how item indexes map to them. On each resume the activity
 * reloads an unacknowledged-incident cursor to badge the incidents tab, handles any pending
 * launch, deep-link or notification intent, and re-checks onboarding to badge the menu tab.
 */
package com.quabero.androidclient

import android.Manifest
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.database.Cursor
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.quabero.androidclient.activation.model.ActivationStep
import com.quabero.androidclient.data.DataContract as QuabeRoContract

import app.activation.ActivationManager
import app.activation.IncidentListTabConfig
import app.activation.PermissionHelper
import app.activation.PersonalPagingPolicies
import app.activation.IncidentListTab as TabConfig
import app.activation.TabConfigStore
import app.activation.TeamUserRequests
import app.common.IncidentUiHelper
import app.common.KeyboardVisibility
import decorations.HomeSnackbar
import decorations.HomeSnackbar.BarType
import app.dialogs.ThemedAlertBuilder
import app.home.tiles.ActiveIncidentTile
import app.home.tiles.BaseTile
import app.home.tiles.TeamIncidentTile
import app.home.tiles.TeamIncidentTile.Companion.TeamTileType
import app.roster.UserPrefs
import app.session.AckState
import app.session.SocketManager
import app.settings.FilterPrefs
import app.settings.MenuFragment
import app.teams.HomePageFragment
import app.teams.IncidentListFragment
import app.teams.TeamListFragment
import app.teams.UserCalendarFragment
import app.teams.UsersListFragment
import listeners.IncidentActionListener

import org.slf4j.Logger
import org.slf4j.LoggerFactory

import java.lang.reflect.Field
import java.util.ArrayList
import java.util.Arrays
import java.util.EnumSet
import java.util.HashMap

/**
 * Main activity used for displaying the list of Incidents, Settings, etc..
 */
class QuabeRoActivity : BaseActivity(), LoaderManager.LoaderCallbacks<Cursor?>,
    KeyboardVisibility.KeyboardVisibilityListener {
    /**
     * Fragment shown in R.id.contentFragment; it is set only by navigateToPage, and the FAB, tab
     * strip, tile clicks and permission results are all routed to it.
     */
    private var currentFragment: IncidentActionListener? = null
    /**
     * Page this activity instance last navigated to; navigateToPage returns early when asked for
     * this page again, so a page is never rebuilt by a repeated selection.
     */
    private var currentPage: Page2? = null
    /**
     * Base toolbar height in pixels; onCreate replaces this default with the inflated toolbar's
     * height, and the large-title pages use this value plus 20.
     */
    private var toolbarHeight = 150
    private var dialog: Dialog? = null
    /**
     * Built while the activity object is constructed, before onCreate, so it queries the content
     * provider through the application context rather than through this activity.
     */
    private val tabTitles: HashMap<Number, String?> = buildTabTitles()

    private lateinit var toolbar: Toolbar

    /**
     * If true, they are member of stakeholder teams
     */
    private var isStakeholderUser = false

    /**
     * Container that the status snackbar bars are inflated into; it is passed to the snackbar
     * factory in both onCreate and showSnackbarBars.
     */
    private var snackbarPlaceholder: LinearLayout? = null

    private var fab: FloatingActionButton? = null
    /**
     * Listener currently attached to the tab strip; updateTabs removes it before rebuilding the
     * tabs, so only one listener is ever attached.
     */
    private var tabSelectionListener: TabLayout.OnTabSelectedListener? = null
    private var mainContent: CoordinatorLayout? = null
    private var tabLayout: TabLayout? = null
    private var dropShadow: View? = null
    /**
     * Snackbar host; navigateToPage dereferences it with !!, so it has to exist before the first
     * navigation, which is why onCreate creates it before selecting the starting bottom-nav item.
     */
    private var snackbarHost: HomeSnackbar? = null
    private var bottomNav: BottomNavigationView? = null

    /**
     * Logical bottom tabs; the index of each in the menu depends on whether the user is a
     * stakeholder, see getTabPosition and getTabForIndex.
     */
    enum class BottomTab {
        BOTTOMTAB_HOME, BOTTOMTAB_ROLODEX, BOTTOMTAB_INCIDENTS, BOTTOMTAB_MENU, BOTTOMTAB_SCHEDULE
    }

    /**
     * Returns the badged icon for the bottom-nav item at this menu index. Only the incidents,
     * people and menu tabs have badged selectors; home and schedule keep the item's current icon.
     * For example, for a non-stakeholder index 1 resolves to INCIDENTS and gives
     * incidents_badged_icon_selector, while for a stakeholder index 1 resolves to MENU.
     */
    private fun badgedTabIcon(tab: Int): Drawable? {
        val btab = getTabForIndex(tab)
        return if (btab == null) {
            null
        } else when (btab) {
            BottomTab.BOTTOMTAB_INCIDENTS -> ContextCompat.getDrawable(this, R.drawable.incidents_badged_icon_selector)
            BottomTab.BOTTOMTAB_ROLODEX -> ContextCompat.getDrawable(this, R.drawable.rolodex_badged_icon_selector)
            BottomTab.BOTTOMTAB_MENU -> ContextCompat.getDrawable(
                this,
                R.drawable.menu_badged_icon_selector
            )
            else -> bottomNav?.getMenu()?.getItem(tab)?.getIcon()
        }
    }

    /**
     * Counterpart of badgedTabIcon that returns the unbadged selector; home and schedule again
     * fall back to the item's current icon, so badging never changes those two.
     */
    private fun unbadgedTabIcon(tab: Int): Drawable? {
        val btab = getTabForIndex(tab)
        return if (btab == null) {
            null
        } else when (btab) {
            BottomTab.BOTTOMTAB_INCIDENTS -> ContextCompat.getDrawable(this, R.drawable.incidents_unbadged_icon_selector)
            BottomTab.BOTTOMTAB_ROLODEX -> ContextCompat.getDrawable(this, R.drawable.rolodex_unbadged_icon_selector)
            BottomTab.BOTTOMTAB_MENU -> ContextCompat.getDrawable(
                this,
                R.drawable.menu_unbadged_icon_selector
            )
            else -> bottomNav?.getMenu()?.getItem(tab)?.getIcon()
        }
    }

    /**
     * Maps a logical tab to its menu index. Stakeholders have only home at 0 and menu at 1, and
     * every other tab returns null, which callers use to skip work. This mapping must stay the
     * inverse of getTabForIndex and must match the order of items in the inflated menu.
     */
    private fun getTabPosition(type: BottomTab): Int? {
        if (isStakeholderUser) {
            return when (type) {
                BottomTab.BOTTOMTAB_HOME -> 0
                BottomTab.BOTTOMTAB_MENU -> 1
                BottomTab.BOTTOMTAB_INCIDENTS, BottomTab.BOTTOMTAB_ROLODEX, BottomTab.BOTTOMTAB_SCHEDULE -> null
            }
        }
        return when (type) {
            BottomTab.BOTTOMTAB_HOME -> 0
            BottomTab.BOTTOMTAB_INCIDENTS -> 1
            BottomTab.BOTTOMTAB_ROLODEX -> 2
            BottomTab.BOTTOMTAB_SCHEDULE -> 3
            BottomTab.BOTTOMTAB_MENU -> 4
        }
    }

    /**
     * Starts the loader the first time. Afterwards it restarts the loader unless the loader was
     * abandoned, so every call (one per onResume) re-runs the query and delivers a fresh count to
     * onLoadFinished.
     */
    private fun initLoader(loaderId: Int) {
        val loader = supportLoaderManager.getLoader<Cursor?>(loaderId)
        if (loader == null) {
            supportLoaderManager.initLoader(loaderId, null, this)
        } else {
            if (!loader.isAbandoned) {
                supportLoaderManager.restartLoader(loaderId, null, this)
            }
        }
    }

    /**
     * Steps
     * 1. Set tool bar elevation and font size
     * 2. Set FAB visibility and color
     * 3. Expand the app bar
     * 4. Navigate to the fragment using enum
     * 5. Reveal the bottom navigation and hide the keyboard
     */
    private fun onBottomNavItemSelected(item: MenuItem): Boolean {
        // Each branch restyles the title, resets the toolbar height, sets elevation and the drop
        // shadow, and expands the app bar before navigating, so that the new page starts with the
        // app bar fully shown.
        val appBarLayout = findViewById<AppBarLayout>(R.id.app_bar)
        // Picks the dark or light variant of each title text appearance below.
        val isDarkTheme: Boolean = QuabeRoApplication.Companion.getInstance().isDarkThemeActive
        when (item.itemId) {
            R.id.nav_calendar -> {
                toolbar.setTitleTextAppearance(
                    this,
                    if (isDarkTheme) R.style.QuabeRo_Toolbar_TextAppearance_Dark else R.style.QuabeRo_Toolbar_TextAppearance
                )
                // The calendar keeps the base height; the other tabs use the large title style and
                // add 20 pixels.
                toolbar.getLayoutParams().height = toolbarHeight
                setAppBarElevation(10F)
                dropShadow?.setVisibility(View.VISIBLE)

                appBarLayout.setExpanded(true, true)
                // The FAB tint is set only for the calendar and incidents tabs; on other tabs it
                // keeps its last tint.
                fab?.setBackgroundTintList(
                    ColorStateList.valueOf(
                        ContextCompat.getColor(
                            QuabeRoApplication.Companion.appContext,
                            R.color.tealMain
                        )
                    )
                )
                navigateToPage(Page2.PAGE_SCHEDULE)
            }
            R.id.nav_home -> {
                toolbar.setTitleTextAppearance(
                    this,
                    if (isDarkTheme) R.style.QuabeRo_LargeToolbar_TextAppearance_Dark else R.style.QuabeRo_LargeToolbar_TextAppearance
                )
                toolbar.getLayoutParams().height = toolbarHeight + 20
                setAppBarElevation(0F)
                dropShadow?.setVisibility(View.VISIBLE)
                appBarLayout.setExpanded(true, true)
                navigateToPage(Page2.PAGE_HOME)
            }
            R.id.nav_incidents -> {
                toolbar.setTitleTextAppearance(
                    this,
                    if (isDarkTheme) R.style.QuabeRo_LargeToolbar_TextAppearance_Dark else R.style.QuabeRo_LargeToolbar_TextAppearance
                )
                toolbar.getLayoutParams().height = toolbarHeight + 20
                setAppBarElevation(0F)
                dropShadow?.setVisibility(View.GONE)
                appBarLayout.setExpanded(true, true)
                fab?.setBackgroundTintList(
                    ColorStateList.valueOf(
                        ContextCompat.getColor(
                            QuabeRoApplication.Companion.appContext,
                            R.color.tealMain
                        )
                    )
                )
                navigateToPage(Page2.PAGE_INCIDENTS)
            }
            R.id.nav_people -> {
                toolbar.setTitleTextAppearance(
                    this,
                    if (isDarkTheme) R.style.QuabeRo_LargeToolbar_TextAppearance_Dark else R.style.QuabeRo_LargeToolbar_TextAppearance
                )
                toolbar.getLayoutParams().height = toolbarHeight + 20
                // Re-tapping the people tab while on either the users or the teams page does
                // nothing, so the user stays on whichever of the two they switched to inside the
                // people tab.
                if (currentPage !== Page2.PAGE_USERS &&
                    currentPage !== Page2.PAGE_TEAMS
                ) {
                    setAppBarElevation(0F)
                    dropShadow?.setVisibility(View.GONE)
                    appBarLayout.setExpanded(true, true)
                    navigateToPage(Page2.PAGE_USERS)
                }
            }
            R.id.nav_settings -> {
                toolbar.setTitleTextAppearance(
                    this,
                    if (isDarkTheme) R.style.QuabeRo_LargeToolbar_TextAppearance_Dark else R.style.QuabeRo_LargeToolbar_TextAppearance
                )
                toolbar.getLayoutParams().height = toolbarHeight + 20
                setAppBarElevation(10F)
                dropShadow?.setVisibility(View.VISIBLE)
                appBarLayout.setExpanded(true, true)
                navigateToPage(Page2.PAGE_SETTINGS)
                checkActivationState() // the Menu page shows "finish setting up" while onboarding is unfinished
            }
        }
        // Runs for every selection: it slides the bottom bar fully into view and hides the soft
        // keyboard.
        updateBottomNavBehavior()
        registerEventBus()
        // Returning true lets the navigation view mark the tapped item as selected.
        return true
    }

    /**
     * Dismisses the explanation dialog and opens the system notification settings for this app's
     * package; it is wired as the Settings button in onRequestPermissionsResult.
     */
    private fun openNotificationSettings(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
        val intent = Intent().apply {
            action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
            putExtra(
                Settings.EXTRA_APP_PACKAGE,
                QuabeRoApplication.Companion.getInstance().packageName
            )
        }
        startActivity(intent)
    }

    /**
     * Updates the FAB, the title and the tabs for the current fragment.
     * If the fragment has tabs, we create an onTabSelection listener and assign it to the tab layout.
     * Based on which tab is selected, we execute a callback on the current fragment which updates it.
     */
    private fun updateTabs(previousPage: Page2?) {
        // Moving between the users and teams pages keeps the current FAB, title and tabs
        if (currentFragment != null && previousPage != null) {
            // Applies only when both the new page and the previous page are users or teams.
            if (currentFragment?.getPageType() === Page2.PAGE_TEAMS ||
                currentFragment?.getPageType() === Page2.PAGE_USERS
            ) {
                if (previousPage === Page2.PAGE_USERS || previousPage === Page2.PAGE_TEAMS) {
                    return
                }
            }
        }

        // Shows the FAB only when the fragment asks for it; in every other case, including a null
        // fragment, it is hidden.
        if (fab != null && currentFragment != null && currentFragment!!.shouldShowFab()) {
            (fab as FloatingActionButton).show()
        } else {
            (fab as FloatingActionButton).hide()
        }
        // Tells the snackbar host which page is current, using the fragment's page id.
        if (snackbarHost != null && currentFragment != null) {
            snackbarHost?.setPageId(currentFragment!!.getPageId())
        }
        // The home page fragment keeps whatever title is already on the action bar; every other
        // fragment supplies its own title.
        if (currentFragment !is HomePageFragment) {
            supportActionBar!!.title = currentFragment!!.getTitle()
        }
        // A null map means the fragment has no tabs, so the whole strip is hidden; a map goes from
        // a numeric tab key to a title.
        val tabs = currentFragment!!.getTabTitles()
        if (tabs == null) {
            (tabLayout as TabLayout).visibility = View.GONE
        } else {
            (tabLayout as TabLayout).visibility = View.VISIBLE
            val outMetrics = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(outMetrics)
            // Gives each tab an equal share of the screen width; for example a 1080-pixel-wide
            // display with 3 tabs gives a minimum width of 360 pixels.
            val mScrollableTabMinWidth = outMetrics.widthPixels / tabs.size
            try {
                // Writes the width into a private TabLayout field by reflection; if the field
                // cannot be found or set, the exceptions are swallowed and the tabs keep the
                // library's default minimum width.
                val mScrollableTabMinWidthField: Field = TabLayout::class.java.getDeclaredField("mScrollableTabMinWidth")
                mScrollableTabMinWidthField.setAccessible(true)
                mScrollableTabMinWidthField.set(tabLayout, mScrollableTabMinWidth)
            } catch (e: NoSuchFieldException) {
            } catch (e: IllegalAccessException) {
            }
            val tabDict: MutableList<TabLayout.Tab> = ArrayList()
            // The old listener is removed before the tabs are cleared and re-added, so the rebuild
            // does not send selection callbacks to the fragment.
            if (tabSelectionListener != null) {
                (tabLayout as TabLayout).removeOnTabSelectedListener(tabSelectionListener!!)
            }
            (tabLayout as TabLayout).removeAllTabs()
            // Keys are sorted so that the tabs appear in ascending key order regardless of the
            // map's iteration order. Each key is kept as the tab's tag and is passed back to the
            // fragment when the tab is selected.
            val keySet = tabs.keys.toTypedArray()
            Arrays.sort(keySet)
            for (key in keySet) {
                val tabKey = key as Number
                val newTab = (tabLayout as TabLayout).newTab()
                newTab.setText(tabs.get(tabKey))
                newTab.setTag(tabKey)
                (tabLayout as TabLayout).addTab(newTab)
                tabDict.add(newTab)
            }
            // TabListener only reacts to tabs in tabDict, the set just built, and it is attached
            // after all tabs are added.
            tabSelectionListener = TabListener(tabDict, this)
            tabLayout?.addOnTabSelectedListener(tabSelectionListener!!)
            // Posted so that the fragment's remembered tab is selected after the strip has been
            // rebuilt and laid out; the select then reaches the fragment through TabListener.
            tabLayout?.post { selectCurrentTab() }
        }
    }

    /**
     * Selects the tab at the index the fragment reports, or the first tab when there is no
     * fragment; an index outside the strip makes getTabAt return null and nothing is selected.
     */
    private fun selectCurrentTab() {
        tabLayout?.getTabAt(
            currentFragment?.getTabIndex() ?: 0
        )?.select()
    }

    /**
     * Depending on how this activity was launched, we may need to perform an action.
     * For example, if the startup intent has extra data, we may need to start another activity.
     * @return true if a sub screen of the intent was opened
     */
    private fun handleIntent(intentArg: Intent?): Boolean {
        // Nothing runs when neither the activity's own intent nor an intent argument is present.
        // The argument only replaces the source of the sub-screen extras.
        if (intent != null || intentArg != null) {
            // Extras are read from intentArg when one is given (a result from onActivityResult),
            // and otherwise from the activity's own intent.
            LOG.debug("Main Activity launched with an Intent!")
            val intentToUse: Intent? = if (intentArg != null) intentArg else intent
            if (intentToUse == null) {
                return false
            }
            // The sub-screen name is matched ignoring case. Each handled sub-screen clears the
            // activity's intent before returning true, so the next onResume, which calls
            // handleIntent(null), does not replay it.
            val subScreen: String? =
                intentToUse.getStringExtra("com.quabero.androidclient.QuabeRoActivity.SUBSCREEN")
            if (!TextUtils.isEmpty(subScreen)) {
                if (subScreen.equals(
                        "com.quabero.androidclient.QuabeRoActivity.SUBSCREEN_INCIDENT_TIMELINE",
                        ignoreCase = true
                    )
                ) {
                    val i = Intent(this, IncidentDetailActivity::class.java)
                    i.putExtra(
                        "com.quabero.androidclient.IncidentDetailActivity.INCIDENT_NAME_ID",
                        intentToUse.getStringExtra("com.quabero.androidclient.IncidentDetailActivity.INCIDENT_NAME_ID")
                    )
                    // -1 is the default for an absent extra, so the scroll position is forwarded
                    // only when the launching intent actually carried one.
                    val scrollToSequence =
                        intentToUse.getLongExtra("com.quabero.androidclient.QuabeRoActivity.SCROLL_TO_SEQUENCE", -1)
                    if (scrollToSequence != -1L) {
                        i.putExtra(
                            "com.quabero.androidclient.IncidentDetailActivity.SCROLL_TO_SEQUENCE",
                            scrollToSequence
                        )
                    }
                    startActivity(i)
                    intent = null
                    return true
                } else if (subScreen.equals(
                        "com.quabero.androidclient.QuabeRoActivity.SUBSCREEN_INCIDENT_DETAILS",
                        ignoreCase = true
                    )
                ) {
                    // Incident details also pass on the reroute flag (false when absent) and the
                    // conference-bridge forward value.
                    val i = Intent(this, IncidentDetailActivity::class.java)
                    i.putExtra(
                        "com.quabero.androidclient.IncidentDetailActivity.INCIDENT_NAME_ID",
                        intentToUse.getStringExtra("com.quabero.androidclient.IncidentDetailActivity.INCIDENT_NAME_ID")
                    )
                    i.putExtra(
                        "INCIDENT_REROUTE_KEY",
                        intentToUse.getBooleanExtra(
                            "INCIDENT_REROUTE_KEY",
                            false
                        )
                    )
                    i.putExtra(
                        "CONF_BRIDGE_FORWARD_KEY",
                        intentToUse.getStringExtra("CONF_BRIDGE_FORWARD_KEY")
                    )
                    startActivity(i)
                    intent = null
                    return true
                } else if (subScreen.equals(
                        "com.quabero.androidclient.QuabeRoActivity.SUBSCREEN_TIMELINE",
                        ignoreCase = true
                    )
                ) {
                    // Selects the home tab first so that the user returns to the home page behind
                    // the timeline.
                    bottomNav?.setSelectedItemId(R.id.nav_home)

                    // Start the activity - clear the behind task to allow user to return to app
                    val i = Intent(this, TimelineActivity::class.java)
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

                    // Scroll to the correct sequence if needed
                    val scrollToSequence =
                        intentToUse.getLongExtra("com.quabero.androidclient.QuabeRoActivity.SCROLL_TO_SEQUENCE", -1)
                    if (scrollToSequence != -1L) {
                        i.putExtra("com.quabero.androidclient.QuabeRoActivity.SCROLL_TO_SEQUENCE", scrollToSequence)
                    }
                    startActivity(i)
                    intent = null
                    return true
                } else if (subScreen.equals(
                        "com.quabero.androidclient.QuabeRoActivity.SUBSCREEN_INCIDENTS",
                        ignoreCase = true
                    )
                ) {
                    // These sub-screens open no new activity; selecting a bottom-nav item runs
                    // onBottomNavItemSelected, which performs the navigation.
                    bottomNav?.setSelectedItemId(R.id.nav_incidents)
                    intent = null
                    return true
                } else if (subScreen.equals(
                        "com.quabero.androidclient.QuabeRoActivity.SUBSCREEN_USER_DETAILS",
                        ignoreCase = true
                    )
                ) {
                    val i = Intent(this, UserProfileActivity::class.java)
                    i.putExtra(
                        UserProfileActivity.userIdKey,
                        intentToUse.getStringExtra(UserProfileActivity.userIdKey)
                    )
                    startActivity(i)
                    intent = null
                    return true
                } else if (subScreen.equals(
                        "com.quabero.androidclient.QuabeRoActivity.SUBSCREEN_SETTINGS",
                        ignoreCase = true
                    )
                ) {
                    bottomNav?.setSelectedItemId(R.id.nav_settings)
                    intent = null
                    return true
                } else if (subScreen.equals(
                        "com.quabero.androidclient.QuabeRoActivity.SUBSCREEN_CALENDAR",
                        ignoreCase = true
                    )
                ) {
                    bottomNav?.setSelectedItemId(R.id.nav_calendar)
                    intent = null
                    return true
                } else if (subScreen.equals(
                        "com.quabero.androidclient.QuabeRoActivity.SUBSCREEN_INCIDENT_STAKEHOLDER",
                        ignoreCase = true
                    )
                ) {
                    // Same extras as incident details, plus a flag marking that the launch came
                    // from a stakeholder message.
                    val i = Intent(this, IncidentDetailActivity::class.java)
                    i.putExtra(
                        "com.quabero.androidclient.IncidentDetailActivity.INCIDENT_NAME_ID",
                        intentToUse.getStringExtra("com.quabero.androidclient.IncidentDetailActivity.INCIDENT_NAME_ID")
                    )
                    i.putExtra(
                        "INCIDENT_REROUTE_KEY",
                        intentToUse.getBooleanExtra(
                            "INCIDENT_REROUTE_KEY",
                            false
                        )
                    )
                    i.putExtra(
                        "CONF_BRIDGE_FORWARD_KEY",
                        intentToUse.getStringExtra("CONF_BRIDGE_FORWARD_KEY")
                    )
                    i.putExtra("FROM_STAKEHOLDER_MESSAGE", true)
                    startActivity(i)
                    intent = null
                    return true
                }
            }
            /*
             * If its a deeplink, redirect the user to the correct screen
             */
            if (intent?.getBooleanExtra("com.quabero.androidclient.SplashActivity.FROM_DEEPLINK", false) == true) {
                //Check if the link is for this organization
                val linkParts: Array<String> =
                    intent.getStringArrayExtra("com.quabero.androidclient.SplashActivity.DEEPLINK_PARTS")
                        ?: arrayOf()
                // An absent company id becomes an empty string, and the length check below then
                // sends the link to the no-access dialog.
                val companyId: String =
                    intent.getStringExtra("com.quabero.androidclient.SplashActivity.DEEPLINK_COMPANY_ID") ?: ""

                //Check if stake holder
                val isStakeHolder: Boolean = TeamUserRequests.isStakeholder()
                // Links open only when the link's company matches the company id held by the
                // socket session; otherwise the user is told that they have no access to that
                // organization.
                if (companyId.length > 0 && companyId == SocketManager.getInstance()
                        .newLogoutRequest().company
                ) {
                    try {
                        // Long links carry the kind at index 4 and the id at index 5, and
                        // optionally the incident tab at index 6. For example, a 6-part incident
                        // link opens that incident, and reading index 6 throws, which is caught
                        // and gives an empty tab, the default. Stakeholders never open user
                        // profiles and are always sent to the stakeholders tab.
                        if (linkParts.size >= 6 && linkParts[4] == "users" && !isStakeHolder) {
                            val i = Intent(this, UserProfileActivity::class.java)
                            i.putExtra(UserProfileActivity.userIdKey, linkParts[5])
                            startActivity(i)
                        } else if (linkParts.size >= 6 && linkParts[4] == "incident") {
                            val i = Intent(this, IncidentDetailActivity::class.java)
                            i.putExtra("com.quabero.androidclient.IncidentDetailActivity.INCIDENT_NAME_ID", linkParts[5])
                            i.putExtra(
                                "com.quabero.androidclient.IncidentDetailActivity.INCIDENT_TAB",
                                if (isStakeHolder) "stakeholders" else {
                                    try {
                                        linkParts[6]
                                    } catch (ignore: Exception) {
                                        //Default tab
                                        ""
                                    }
                                }
                            )
                            startActivity(i)
                        } else if (linkParts.size >= 2 && linkParts[0] == "person" && !isStakeHolder) {
                            val i = Intent(this, UserProfileActivity::class.java)
                            i.putExtra(UserProfileActivity.userIdKey, linkParts[1])
                            startActivity(i)
                        } else if (linkParts.size >= 2 && linkParts[0] == "incident") {
                            val i = Intent(this, IncidentDetailActivity::class.java)
                            i.putExtra("com.quabero.androidclient.IncidentDetailActivity.INCIDENT_NAME_ID", linkParts[1])
                            i.putExtra(
                                "com.quabero.androidclient.IncidentDetailActivity.INCIDENT_TAB",
                                if (isStakeHolder) "stakeholders" else {
                                    try {
                                        linkParts[2]
                                    } catch (ignore: Exception) {
                                        //Default tab
                                        ""
                                    }
                                }
                            )
                            startActivity(i)
                        }
                    } catch (invalidLink: Exception) {
                        // Any other failure while opening the link is only logged, and the
                        // deep-link state is still reset below.
                        Log.d("Invalid DeepLink", invalidLink.localizedMessage)
                    }
                } else {
                    IncidentUiHelper.showOkDialog(
                        this,
                        getString(R.string.invaild_org),
                        getString(R.string.no_org_access),
                        null
                    )
                }

                //Reset the deeplink state
                intent = null
            }
            // Reads the participant and message before clearing the intent, so that the notice is
            // shown only once.
            if (intent != null && intent
                    .getBooleanExtra("com.quabero.androidclient.QuabeRoActivity.SHOW_PRIVATE_CHAT_NOT_SUPPORTED", false)
            ) {
                val participant: String? =
                    intent.getStringExtra("com.quabero.androidclient.QuabeRoActivity.PRIVATE_CHAT_USER")
                val message: String? =
                    intent.getStringExtra("com.quabero.androidclient.QuabeRoActivity.PRIVATE_CHAT_MSG")
                intent = null
                ThemedAlertBuilder(this).run {
                    setTitle("Direct Messaging No Longer Available")
                    setMessage(
                        "Example Paging no longer supports direct message. \n\nMessage from " + participant + ":" + message
                    )
                    // The neutral button needs no action of its own, because the dialog closes
                    // when a button is clicked.
                    setNeutralButton("Ok") { dialog: DialogInterface, which ->
                        onDirectMessageDismissed(dialog, which)
                    }
                    create().show()
                }
            }
        }
        // Deep links and the direct-message notice also end here, so the result is true only for
        // the sub-screen branches.
        return false
    }

    private fun onDirectMessageDismissed(dialog: DialogInterface, whichButton: Int) {
        // Do nothing
    }

    /**
     * Shows the snackbar bars after the given delay
     */
    private fun postSnackbarUpdate(millis: Long) {
        // Uses the handler's delayed post; onResume passes 2000 ms, so the bars appear 2 seconds
        // after the screen resumes.
        handler.postDelayed({ showSnackbarBars() }, millis)
    }

    /**
     * 5555 is the id that onLoadFinished checks for the unacknowledged-incident count.
     */
    private fun initUnackedLoader() {
        initLoader(5555)
    }

    /**
     * Badges the menu tab while the account setup isn't finished
     */
    private fun checkActivationState() {
        // Stakeholders never have the menu tab badged for onboarding.
        if (TeamUserRequests.isStakeholder()) return // not applicable for stakeholders

        // Skipped entirely when there is no menu tab position.
        getTabPosition(BottomTab.BOTTOMTAB_MENU)
            ?.let { tabPosition: Int ->
                val activationStep: ActivationStep = ActivationManager.loadActivationStep()
                when {
                    // Onboarding started but not finished: badge the menu tab and tell a showing
                    // menu page to display its finish-setting-up entry.
                    activationStep.greaterThanStartedLessThanFinished() -> {
                        setTabBadged(tabPosition)
                        // Set the settings fragment also
                        val settingsFragment: MenuFragment? = currentFragment as? MenuFragment
                        settingsFragment?.setShowFinishSettingUp(true)
                    }
                    // Still on the welcome step and the paging policy is not yet marked as
                    // changed: the server is asked whether the policy is still the single-email
                    // default. The request is asynchronous, so the callback looks up the fragment
                    // that is current when it arrives rather than the one current now.
                    !FilterPrefs.isPolicyChangedFromDefault(this@QuabeRoActivity) && activationStep == ActivationStep.Welcome -> { // Default policy
                        PersonalPagingPolicies.fetchPolicies(
                            this,
                            UserPrefs.username,
                            { _, response ->
                                if (response.isSuccessful) {
                                    response.body()?.run {
                                        if (PersonalPagingPolicies.isSingleEmailPolicy(this)) {
                                            setTabBadged(tabPosition)
                                            ((getCurrentFragment() as? MenuFragment))?.setShowFinishSettingUp(true)
                                        } else {
                                            // Any other policy is remembered as changed, so later
                                            // checks take the else branch without another request.
                                            FilterPrefs.setPolicyChangedFromDefault(
                                                this@QuabeRoActivity,
                                                true
                                            )
                                            setTabUnbadged(tabPosition)
                                            ((getCurrentFragment() as? MenuFragment))?.setShowFinishSettingUp(
                                                false
                                            )
                                        }
                                    }
                                }
                            }, { _, _ -> })
                    }
                    else -> {
                        // Finished, or set up in another way: remove the badge and hide the
                        // finish-setting-up entry.
                        setTabUnbadged(tabPosition)
                        val settingsFragment: MenuFragment? = currentFragment as? MenuFragment
                        settingsFragment?.setShowFinishSettingUp(false)
                    }
                }
            }
    }

    /**
     * Shows the house keeping snackbar bars, creating them on first use
     */
    private fun showSnackbarBars() {
        // Reuses the host created in onCreate. A new host is built with the same bar set,
        // including the input bar, only when none exists.
        if (snackbarHost != null) {
            snackbarHost?.show()
        } else {
            snackbarHost = HomeSnackbar.FACTORY.create(
                snackbarPlaceholder as LinearLayout,
                EnumSet.of(
                    BarType.DEBUG_BAR,
                    BarType.CONNECTIVITY_BAR,
                    BarType.CONTROL_CALL_BAR,
                    BarType.MAINTENANCE_MODE_BAR,
                    BarType.KILL_SWITCH_BAR,
                    BarType.INPUT_BAR
                ),
                this
            )
            snackbarHost?.show()
        }
        // Also slides the bottom bar back into view, since showing the bars can change the layout.
        updateBottomNavBehavior()
    }

    /**
     * Inverse of getTabPosition: it turns a menu index back into a logical tab. Indexes that are
     * not used, including 2 to 4 for stakeholders, give null.
     */
    private fun getTabForIndex(index: Int): BottomTab? {
        if (isStakeholderUser) {
            return when (index) {
                1 -> BottomTab.BOTTOMTAB_MENU
                0 -> BottomTab.BOTTOMTAB_HOME
                else -> null
            }
        }
        return when (index) {
            0 -> BottomTab.BOTTOMTAB_HOME
            1 -> BottomTab.BOTTOMTAB_INCIDENTS
            2 -> BottomTab.BOTTOMTAB_ROLODEX
            3 -> BottomTab.BOTTOMTAB_SCHEDULE
            4 -> BottomTab.BOTTOMTAB_MENU
            else -> null
        }
    }

    /**
     * Requests the post notifications permission if it hasn't been granted
     */
    private fun requestNotificationPermission() {
        // Asks for POST_NOTIFICATIONS, passing the TIRAMISU API level to the helper's check. The
        // request code 1000 is the one onRequestPermissionsResult handles with the settings
        // dialog.
        val helper = PermissionHelper
        if (!helper.hasPermissionGranted(
                Manifest.permission.POST_NOTIFICATIONS,
                Build.VERSION_CODES.TIRAMISU
            )
        ) {
            helper.requestPermissions(
                this, arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                1000
            )
        }
    }

    /**
     * Filters the "My Incidents" tab to unacked and acked incidents and shows it
     */
    private fun saveMyIncidentsConfig(tiles: IncidentListTabConfig) {
        // Finds the "My Incidents" tab ignoring case and limits it to unacknowledged and
        // acknowledged incidents. If no tab has that name, the config is saved unchanged.
        for (t: TabConfig in tiles.tabs) {
            if (t.teamName.equals("My Incidents", true)) {
                t.stateFilters = setOf("UNACKED", "ACKED")
            }
        }
        // The edited config is saved as JSON, and the view filter points at that tab. The incident
        // list is updated only if it is the fragment currently shown.
        TabConfigStore.saveConfigJson(
            QuabeRoApplication.Companion.appContext,
            Gson().toJson(tiles)
        )
        // Save to filter prefs too
        FilterPrefs.setViewFilter(QuabeRoApplication.Companion.appContext, "My Incidents")

        // Go to the fragment
        (currentFragment as? IncidentListFragment)?.restoreTabState(
            "My Incidents",
            tiles
        )
    }

    /**
     * Filters the team's tab to the state of the tile and shows it
     */
    private fun saveTileConfig(tiles: IncidentListTabConfig, teamIncidentTile: TeamIncidentTile) {
        // Every tab whose team name matches the tile's, ignoring case, gets a single state filter:
        // a TRIGGERED tile gives {"UNACKED"}, and any other tile type gives {"ACKED"}.
        for (t: TabConfig in tiles.tabs) {
            if (t.teamName.equals(teamIncidentTile.teamName, true)) {
                t.stateFilters =
                    setOf(
                        if (teamIncidentTile.tileType == TeamTileType.TRIGGERED) "UNACKED" else "ACKED"
                    )
            }
        }

        // Save the new config
        TabConfigStore.saveConfigJson(
            QuabeRoApplication.Companion.appContext,
            Gson().toJson(tiles)
        )

        // Save to filter prefs too
        FilterPrefs.setViewFilter(
            QuabeRoApplication.Companion.appContext,
            teamIncidentTile.teamName
        )

        // Go to the fragment
        (currentFragment as? IncidentListFragment)?.restoreTabState(
            teamIncidentTile.teamName,
            tiles
        )
    }

    /**
     * Content pages; navigateToPage builds one fragment per page, and the users and teams pages
     * share the people bottom tab.
     */
    enum class Page2 {
        PAGE_HOME, PAGE_USERS, PAGE_TEAMS, PAGE_INCIDENTS, PAGE_SETTINGS, PAGE_SCHEDULE
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        // Must run before the layout is chosen and before getTabPosition is used below, because
        // both depend on it.
        isStakeholderUser = TeamUserRequests.isStakeholder()
        super.onCreate(savedInstanceState)
        requestNotificationPermission()

        // If this is stakeholder then use a different layout
        if (isStakeholderUser) {
            setContentView(R.layout.stakeholders_activity_home)
        } else {
            setContentView(R.layout.activity_home)
        }
        onCallSetupHook()
        // Clears the activation flag whenever this activity is created.
        ActivationManager.isInActivation = false
        // Initialize a listener to watch for the keyboard soft input getting shown or hidden
        val rootView =
            (this.window.decorView.findViewById<View>(android.R.id.content) as ViewGroup)
        KeyboardVisibility.listenKeyboardVisibility(rootView, this)
        mainContent = findViewById(R.id.main_content)
        tabLayout = findViewById<View>(R.id.tabs) as TabLayout
        toolbar = findViewById<View>(R.id.top_toolbar) as Toolbar
        // Keeps the height from the layout as the base for the per-tab heights in
        // onBottomNavItemSelected.
        toolbarHeight = toolbar.getLayoutParams().height
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(false)
        dropShadow = findViewById(R.id.main_activity_drop_shadow)

        // Assign the bottom navigation handling
        bottomNav = findViewById(R.id.bottom_nav)
        bottomNav?.apply {
            // Tinting is turned off so that the selector drawables, badged and unbadged, show
            // their own colors.
            this.itemIconTintList = null
            // Each tab present in the current layout gets its unbadged selector; tabs that
            // getTabPosition maps to null are skipped.
            val tab0 = getTabPosition(BottomTab.BOTTOMTAB_HOME)
            if (tab0 != null) getMenu().getItem(tab0)
                .setIcon(ContextCompat.getDrawable(this@QuabeRoActivity, R.drawable.homepage_unbadged_icon_selector))
            val tab1 = getTabPosition(BottomTab.BOTTOMTAB_INCIDENTS)
            if (tab1 != null) {
                getMenu().getItem(tab1)
                    .setIcon(ContextCompat.getDrawable(this@QuabeRoActivity, R.drawable.incidents_unbadged_icon_selector))
            }
            val tab2 = getTabPosition(BottomTab.BOTTOMTAB_ROLODEX)
            if (tab2 != null) {
                getMenu().getItem(tab2)
                    .setIcon(ContextCompat.getDrawable(this@QuabeRoActivity, R.drawable.rolodex_unbadged_icon_selector))
            }
            val tab3 = getTabPosition(BottomTab.BOTTOMTAB_SCHEDULE)
            if (tab3 != null) {
                getMenu().getItem(tab3)
                    .setIcon(ContextCompat.getDrawable(this@QuabeRoActivity, R.drawable.calendar_unbadged_icon_selector))
            }
            val tab4 = getTabPosition(BottomTab.BOTTOMTAB_MENU)
            if (tab4 != null) {
                getMenu().getItem(tab4)
                    .setIcon(ContextCompat.getDrawable(this@QuabeRoActivity, R.drawable.menu_unbadged_icon_selector))
            }
            isScrollbarFadingEnabled = true
            // The listener is attached before the selection at the end of onCreate, so that
            // selection triggers the first navigation.
            setOnNavigationItemSelectedListener { item -> onBottomNavItemSelected(item) }
        }

        // Process FAB
        fab = findViewById<View>(R.id.main_fab) as FloatingActionButton
        fab?.setOnClickListener { view -> onFabClick(view) }

        // Initialize the house keeping snackbar bars
        snackbarPlaceholder = findViewById<View>(R.id.snackbarplaceholder) as LinearLayout
        // Created here because navigateToPage dereferences the snackbar host and runs during the
        // selection below.
        snackbarHost = HomeSnackbar.FACTORY.create(
            snackbarPlaceholder as LinearLayout,
            EnumSet.of(
                BarType.DEBUG_BAR,
                BarType.CONNECTIVITY_BAR,
                BarType.CONTROL_CALL_BAR,
                BarType.MAINTENANCE_MODE_BAR,
                BarType.KILL_SWITCH_BAR,
                BarType.INPUT_BAR
            ),
            this
        )
        // Pick the fragment to navigate to
        bottomNav?.setSelectedItemId(
            when (selectedPage) {
                // The starting page is the page this process last navigated to, kept in the
                // companion, so a recreated activity reopens that page; the users and teams pages
                // both map to the people item.
                Page2.PAGE_HOME -> R.id.nav_home
                Page2.PAGE_USERS, Page2.PAGE_TEAMS -> R.id.nav_people
                Page2.PAGE_INCIDENTS -> R.id.nav_incidents
                Page2.PAGE_SETTINGS -> R.id.nav_settings
                Page2.PAGE_SCHEDULE -> R.id.nav_calendar
            }
        )
    }

    /**
     * Returning true displays the options menu, after hideMenuItems has adjusted its items.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        // We don't need to inflate our Menu
        hideMenuItems()
        return true
    }

    override fun onDestroy() {
        if (dialog != null && dialog!!.isShowing) {
            dialog?.dismiss()
        }
        super.onDestroy()
    }

    /**
     * Stores the new intent so that handleIntent(null), called from the following onResume,
     * processes its extras.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        QuabeRoActivity.Companion.getLogger().debug("onNewIntent(): intent = " + intent)
        // Stores the new intent as the one to start when this Activity is resumed
        setIntent(intent)
    }

    /**
     * The Action Bar Up Button pops the fragment back stack
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Pops only the fragment back stack; other items go to the base class.
        if (item.getItemId() == android.R.id.home) {
            supportFragmentManager.popBackStack()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Callback method for handling permission requests
     * @param requestCode The request code you passed to requestPermissions
     * @param permissions The requested permissions
     * @param grantResults PackageManager.PERMISSION_GRANTED or PackageManager.PERMISSION_DENIED for each permission
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Order of the cases matters: request codes 10234 and 20255 go to the menu page only while
        // it is showing, and 1000 is this activity's own notification request.
        when {
            currentFragment is MenuFragment &&
                    (requestCode == 10234 || requestCode == 20255) -> {
                (currentFragment as MenuFragment).onRequestPermissionsResult(requestCode, permissions, grantResults)
            }
            requestCode == 1000 -> {
                // When the first result is a denial, a dialog explains how to grant it; its
                // Settings button calls openNotificationSettings. A grant needs no action.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    // Create a alert dialog with actions
                    ThemedAlertBuilder(this, R.style.MainDialogTheme).run {
                        setMessage(
                            "You did not grant permissions to receive push notifications.  Click Settings to change this now or navigate to the application settings to change this permission later."
                        )
                            .setTitle(this@QuabeRoActivity.title)
                            .setNegativeButton(getString(R.string.settings)) { dialog: DialogInterface, which ->
                                openNotificationSettings(
                                    dialog,
                                    which
                                )
                            }
                            .setPositiveButton(getString(R.string.dialog_positive_ok)) { dialog: DialogInterface, _ ->
                                dialog.dismiss()
                            }
                        create().show()
                    }
                }
            }
            else -> {
                // Other requests record the first permission name with PermissionHelper before the
                // default handling runs.
                if (permissions.isNotEmpty()) {
                    PermissionHelper.markPermissionRequested(permissions[0])
                }
                super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Refreshed on every resume. The layout and tab mapping chosen in onCreate are not
        // rebuilt, but badging and tab lookups use the new value.
        isStakeholderUser = TeamUserRequests.isStakeholder()

        // show new features intro if necessary
        if (NewFeatureIntroActivity.Companion.shouldShowIntro()) {
            Intent(this, NewFeatureIntroActivity::class.java).run {
                startActivity(this)
            }
        }
        // Order on resume: refresh the unacknowledged count, show the snackbars after 2 seconds,
        // act on any pending intent, then re-check onboarding for the menu badge.
        initUnackedLoader()
        postSnackbarUpdate(2000L)
        handleIntent(null)
        checkActivationState()
    }

    /**
     * Shows the given page in the content container
     */
    fun navigateToPage(page: Page2) {
        // The shared selected page is recorded even when the page is already showing, so
        // recreation restores it.
        QuabeRoActivity.Companion.setSelectedPage(page)
        if (currentPage != null && currentPage === page) {
            return
        }
        // The previous page is taken from the current fragment, so that updateTabs can keep the
        // toolbar and tabs when moving between the users and teams pages.
        val previousPage: Page2? = currentFragment?.getPageType()
        currentPage = page
        val fragmentManager: FragmentManager = supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        when (page) {
            Page2.PAGE_INCIDENTS -> {
                currentFragment = IncidentListFragment.Companion.newInstance()
                transaction.replace(R.id.contentFragment, currentFragment as Fragment)
                // Every page shows the debug, connectivity, control-call, maintenance and
                // kill-switch bars. Only the schedule page adds the org-switch bar and hides the
                // action bar, and no page keeps the input bar from the initial set.
                snackbarHost!!.setBarTypes(
                    EnumSet.of(
                        BarType.DEBUG_BAR,
                        BarType.CONNECTIVITY_BAR,
                        BarType.CONTROL_CALL_BAR,
                        BarType.MAINTENANCE_MODE_BAR,
                        BarType.KILL_SWITCH_BAR
                    )
                )
                supportActionBar?.show()
            }
            Page2.PAGE_USERS -> {
                currentFragment = UsersListFragment.newInstance(
                    UserPrefs.username
                )
                transaction.replace(R.id.contentFragment, currentFragment as Fragment)
                snackbarHost!!.setBarTypes(
                    EnumSet.of(
                        BarType.DEBUG_BAR,
                        BarType.CONNECTIVITY_BAR,
                        BarType.CONTROL_CALL_BAR,
                        BarType.MAINTENANCE_MODE_BAR,
                        BarType.KILL_SWITCH_BAR
                    )
                )
                supportActionBar?.show()
            }
            Page2.PAGE_TEAMS -> {
                currentFragment = TeamListFragment.Companion.newInstance()
                transaction.replace(R.id.contentFragment, currentFragment as Fragment)
                snackbarHost!!.setBarTypes(
                    EnumSet.of(
                        BarType.DEBUG_BAR,
                        BarType.CONNECTIVITY_BAR,
                        BarType.CONTROL_CALL_BAR,
                        BarType.MAINTENANCE_MODE_BAR,
                        BarType.KILL_SWITCH_BAR
                    )
                )
                supportActionBar?.show()
            }
            Page2.PAGE_HOME -> {
                currentFragment = HomePageFragment.Companion.newInstance()
                transaction.replace(R.id.contentFragment, currentFragment as Fragment)
                snackbarHost!!.setBarTypes(
                    EnumSet.of(
                        BarType.DEBUG_BAR,
                        BarType.CONNECTIVITY_BAR,
                        BarType.CONTROL_CALL_BAR,
                        BarType.MAINTENANCE_MODE_BAR,
                        BarType.KILL_SWITCH_BAR
                    )
                )
                supportActionBar?.show()
            }
            Page2.PAGE_SETTINGS -> {
                currentFragment = MenuFragment.Companion.newInstance()
                transaction.replace(R.id.contentFragment, currentFragment as Fragment)
                snackbarHost!!.setBarTypes(
                    EnumSet.of(
                        BarType.DEBUG_BAR,
                        BarType.CONNECTIVITY_BAR,
                        BarType.CONTROL_CALL_BAR,
                        BarType.MAINTENANCE_MODE_BAR,
                        BarType.KILL_SWITCH_BAR
                    )
                )
                supportActionBar?.show()
            }
            Page2.PAGE_SCHEDULE -> {
                currentFragment = UserCalendarFragment.Companion.newInstance(
                    isSchedule = true,
                    user = UserPrefs.username
                )
                transaction.replace(R.id.contentFragment, currentFragment as Fragment)
                snackbarHost!!.setBarTypes(
                    EnumSet.of(
                        BarType.DEBUG_BAR,
                        BarType.CONNECTIVITY_BAR,
                        BarType.CONTROL_CALL_BAR,
                        BarType.MAINTENANCE_MODE_BAR,
                        BarType.KILL_SWITCH_BAR,
                        BarType.ORG_SWITCH_BAR
                    )
                )
                supportActionBar?.hide()
            }
        }
        // When the state is not yet saved and the back stack has entries, every entry is popped
        // (flag 1 is FragmentManager.POP_BACK_STACK_INCLUSIVE and the name is null) and the
        // transaction is committed synchronously. Otherwise the commit allows state loss, so
        // navigating after onSaveInstanceState does not throw.
        if (!fragmentManager.isStateSaved && fragmentManager.backStackEntryCount > 0) {
            fragmentManager.popBackStack(null, 1)
            transaction.commitNow()
        } else {
            transaction.commitNowAllowingStateLoss()
        }
        // The new fragment is attached before updateTabs reads its FAB, title and tabs.
        updateTabs(previousPage)
    }

    /**
     * Counts incidents that are still UNACKED, that the user has not acknowledged as one of
     * several responders, and that either page the user or name the user as ack_user. For example,
     * for the name u1 the arguments are "%u1%" against multi_responder_acked_by and "%#u1#%"
     * against users_paged, so a paged list containing "#u1#" matches.
     */
    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor?> {
        val name: String? = FilterPrefs.getUsername()
        val selectionArgs = arrayOf(
            AckState.UNACKED.name,
            "%" + name + "%",
            "%#" + name + "#%",
            name
        ) // Multi Ack
        return CursorLoader(
            applicationContext,
            QuabeRoContract.Entities.CONTENT_URI,
            null,
            "current_alert_phase = ? AND multi_responder_acked_by NOT LIKE ? AND ( users_paged LIKE ? OR ack_user = ? ) ",
            selectionArgs,
            null
        )
    }

    /**
     * Opens the incident list filtered for the clicked tile. An active-incident tile needs a
     * stored tab config, otherwise nothing is saved; a team tile falls back to tabs built from
     * tabTitles when none is stored.
     */
    fun onTileClicked(baseTile: BaseTile): Unit {
        when {
            baseTile is ActiveIncidentTile -> {
                val tabConfig: String? = TabConfigStore.getConfigJson(
                    QuabeRoApplication.Companion.appContext
                )
                if (tabConfig != null && tabConfig.length > 0) {
                    val config: IncidentListTabConfig =
                        Gson().fromJson(
                            tabConfig,
                            IncidentListTabConfig::class.java
                        )
                    saveMyIncidentsConfig(tiles = config)
                }
            }
            baseTile is TeamIncidentTile -> {
                val tabConfig: String? = TabConfigStore.getConfigJson(
                    QuabeRoApplication.Companion.appContext
                )
                if (tabConfig != null && tabConfig.length > 0) {
                    val config: IncidentListTabConfig = Gson().fromJson(
                        tabConfig,
                        IncidentListTabConfig::class.java
                    )
                    saveTileConfig(tiles = config, teamIncidentTile = baseTile)
                } else {
                    saveTileConfig(
                        tiles = TabConfigStore.buildTabs(tabTitles as HashMap<Number, String>),
                        teamIncidentTile = baseTile
                    )
                }
            }
        }
        (currentFragment as? IncidentListFragment)?.setScrollPositionForTab()
    }

    /**
     * Creates a map of all displayable tabs in the team's view
     * @return the result map that has id and name
     */
    private fun buildTabTitles(): HashMap<Number, String?> {
        // Keys are consecutive tab indexes: 0 is "Yours", then one entry for each group name
        // found, then one "All" entry. With two groups, the map is 0 "Yours", 1 and 2 the group
        // names, and 3 "All <company>".
        val result = HashMap<Number, String?>()

        // The first will always be "Yours"
        result[0] = "Yours"
        var index = 1

        // Create the selection args using a comma delimited list.
        // The ',' char and surrounding tokens ("','") will be used with token delimiters
        // added to the String tokens ("'","'")
        val userFilterArgs = UserPrefs.getUsers().joinToString("','", "'", "'")
        val selection = "group_id IN ($userFilterArgs)"
        val query = QuabeRoApplication.Companion.appContext.getContentResolver().query(
            QuabeRoContract.Groups.GROUPS_URI,
            arrayOf<String?>("name"),
            selection,
            null,
            null
        )
        if (query != null) {
            while (query.moveToNext()) {
                // Rows with a null name are skipped without using up an index, so the keys stay
                // consecutive.
                val columnName = query.getString(query.getColumnIndex("name")) ?: continue
                result[index++] = columnName
            }
        }
        // Close the query when done
        query?.close()

        // Get the Company name using companyId
        val orgNameQuery = QuabeRoApplication.Companion.appContext.getContentResolver().query(
            QuabeRoContract.Companies.CONTENT_URI,
            arrayOf<String?>("company_name"),
            "company_id = ?",
            arrayOf<String?>(FilterPrefs.getCompanyId()),
            null
        )
        // When the company query returns a cursor with no rows, no "All" tab is added. A null
        // cursor gives a plain "All", and a row with a null name also gives "All".
        if (orgNameQuery != null) {
            if (orgNameQuery.moveToFirst()) {
                val columnName = orgNameQuery.getString(orgNameQuery.getColumnIndex("company_name"))
                result[index++] = if (columnName != null) "All $columnName" else "All"
            }
        } else {
            // Default the name when the company can't be queried
            result[index++] = "All"
        }
        // Close the query when done
        orgNameQuery?.close()
        return result
    }

    /**
     * Assumes that a fragment has been set, which the first navigation in onCreate does before the
     * user can tap the FAB.
     */
    private fun onFabClick(view: View) {
        currentFragment!!.onFabClick()
    }

    override fun onLoadFinished(loader: Loader<Cursor?>, data: Cursor?) {
        when (loader.id) {
            // Only the unacknowledged-incident loader is handled. Any count other than zero badges
            // the incidents tab, for example 3 rows give "3" and a badge, and 0 rows remove it.
            // Stakeholders have no incidents tab, so nothing changes for them.
            5555 -> {
                if (data != null) {
                    val result = data.count.toString()
                    val unackedTab: Int? = getTabPosition(BottomTab.BOTTOMTAB_INCIDENTS)
                    if (unackedTab != null) {
                        if (TextUtils.isEmpty(result) || result.equals("0", ignoreCase = true)) {
                            setTabUnbadged(unackedTab)
                        } else {
                            setTabBadged(unackedTab)
                        }
                    }
                }
            }
        }
    }

    override fun onLoaderReset(loader: Loader<Cursor?>) {}

    /**
     * A result for the menu page's request code that carries data is treated as a launch intent,
     * so it can ask for a sub-screen. All other results go to the current fragment.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (MenuFragment.requestCode == requestCode && data != null) {
            handleIntent(data)
        } else {
            (currentFragment as? Fragment)?.onActivityResult(requestCode, resultCode, data)
        }
    }

    fun getCurrentFragment(): IncidentActionListener? {
        return currentFragment
    }

    fun getBottomNav(): BottomNavigationView? {
        return bottomNav
    }

    /**
     * Forwards tab selections to the current fragment
     */
    private class TabListener(
        private val list: MutableList<TabLayout.Tab>,
        private val activity: QuabeRoActivity
    ) : TabLayout.OnTabSelectedListener {
        override fun onTabUnselected(tab: TabLayout.Tab) {}
        override fun onTabReselected(tab: TabLayout.Tab) {}
        override fun onTabSelected(tab: TabLayout.Tab) {
            for (listedTab in list) {
                if (tab != listedTab) continue
                // Assumes that a fragment is current, which holds because tabs exist only after
                // updateTabs has run for a fragment.
                val fragment: IncidentActionListener = activity.getCurrentFragment()!!
                fragment.onTabSelected((tab.tag as Number).toInt())
                break
            }
        }
    }

    /**
     * Replaces the item's icon with the badged selector for that index; the index has to come from
     * getTabPosition so that it matches the current layout.
     */
    private fun setTabBadged(tab: Int) {
        bottomNav?.let { nav ->
            nav.getMenu()?.getItem(tab)?.setIcon(badgedTabIcon(tab))
        }
    }

    private fun setTabUnbadged(tab: Int) {
        bottomNav?.let { nav ->
            nav.getMenu()?.getItem(tab)?.setIcon(unbadgedTabIcon(tab))
        }
    }

    public override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
    }

    /**
     * Fakes an upward nested pre-scroll of 10000 pixels on the bottom bar's coordinator behavior,
     * so that a scroll-driven behavior slides the bar fully back into view; the consumed array is
     * discarded.
     */
    fun updateBottomNavBehavior() {
        // Lets the scroll behavior reveal the bottom navigation
        val bottomAppBar = bottomNav
        (bottomAppBar?.getLayoutParams() as CoordinatorLayout.LayoutParams).behavior?.onNestedPreScroll(
            mainContent!!,
            bottomAppBar!!,
            bottomAppBar,
            0,
            -10000,
            intArrayOf(0, 0),
            ViewCompat.TYPE_TOUCH
        )
    }

    fun expandAppBar() {
        findViewById<AppBarLayout>(R.id.app_bar).setExpanded(true, true)
    }

    /**
     * Elevation 0 is used for pages whose tab strip or header should sit flush with the app bar,
     * and 10 for pages that show a raised app bar.
     */
    private fun setAppBarElevation(value: Float) {
        findViewById<AppBarLayout>(R.id.app_bar).setElevation(value)
    }

    /**
     * Set Toolbar text color on toolbar
     */
    fun setToolbarTextColor(color: Int) {
        toolbar.setTitleTextColor(ContextCompat.getColor(this, color))
    }

    /**
     * Only hides the soft keyboard; it runs after every bottom-nav selection.
     */
    private fun registerEventBus() {
        KeyboardVisibility.hideKeyboard(this)
    }

    /**
     * Keeps the bottom navigation visible whether the keyboard opened or closed.
     */
    override fun onKeyboardVisibilityChanged(isVisible: Boolean) {
        bottomNav?.setVisibility(View.VISIBLE)
    }

    companion object {
        /**
         * Shared by every instance in the process; navigateToPage writes it and onCreate reads it
         * to choose the starting bottom-nav item, which defaults to home.
         */
        private var selectedPage: Page2 = Page2.PAGE_HOME
        private val LOG: Logger = LoggerFactory.getLogger(QuabeRoActivity::class.java)
        fun getLogger(): Logger {
            return QuabeRoActivity.Companion.LOG
        }

        fun setSelectedPage(selectedPage: Page2) {
            QuabeRoActivity.Companion.selectedPage = selectedPage
        }
    }
}
