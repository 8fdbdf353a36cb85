/*
 * Shows a timeline fragment under a themed toolbar, with a container of status bars below it.
 * onCreate builds the screen: it colors and titles the toolbar, installs a fresh fragment, passes
 * an optional target sequence from the intent to that fragment, and creates the snackbar with six
 * bar types. The fragment and snackbar are held in fields so that toolbar taps and later checks
 * can reach them. Each onResume queues a delayed check through handler that shows the snackbar
 * again if it is hidden.
 */
package com.quabero.androidclient

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import app.common.DebouncedClickListener
import app.settings.FilterPrefs
import app.teams.TimelineFragment
import decorations.HomeSnackbar
import java.util.EnumSet

class TimelineActivity : BaseActivity() {

    private lateinit var snackbarContainer: LinearLayout
    private lateinit var toolbar: Toolbar
    private var timelineFragment: TimelineFragment? = null

    /**
     * Resolved once, on first read, through the application context; onCreate reads only the color
     * that matches the current theme.
     */
    private val whiteMainColor: Int by lazy {
        ContextCompat.getColor(QuabeRoApplication.getInstance(), R.color.whiteMain)
    }
    private val grayDarkColor: Int by lazy {
        ContextCompat.getColor(QuabeRoApplication.getInstance(), R.color.grayDark2)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_timeline)

        snackbarContainer = findViewById(R.id.snackbarplaceholder)
        toolbar = findViewById(R.id.home_details_toolbar)
        toolbar.setTitleTextColor(
            if (QuabeRoApplication.getInstance().isDarkThemeActive) whiteMainColor else grayDarkColor
        )
        toolbar.setTitle(R.string.fragment_title_timeline)

        // Tapping the toolbar scrolls the timeline back to the top.
        toolbar.setOnClickListener(object : DebouncedClickListener() {
            override fun onDebouncedClick() {
                timelineFragment?.scrollToTop()
            }
        })

        // The fragment is kept in a field so the toolbar listener and the pending-sequence step
        // below can reach it; replace swaps out whatever the container already holds.
        val fragment = createTimelineFragment()
        timelineFragment = fragment
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, fragment)
            .commit()

        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // The -1L default marks a missing key, and null extras give null, so both cases skip the
        // call; extras carrying 42 lead to setPendingSequence(42).
        val scrollToSequence = intent.extras?.getLong(
            "com.quabero.androidclient.QuabeRoActivity.SCROLL_TO_SEQUENCE", -1L
        )
        if (scrollToSequence != null && scrollToSequence != -1L) {
            timelineFragment?.setPendingSequence(scrollToSequence)
        }

        // Assigned here so getSnackbar returns a value right after creation, before the delayed
        // check first runs.
        snackbar = HomeSnackbar.FACTORY.create(
            snackbarContainer,
            EnumSet.of(
                HomeSnackbar.BarType.DEBUG_BAR,
                HomeSnackbar.BarType.INPUT_BAR,
                HomeSnackbar.BarType.CONNECTIVITY_BAR,
                HomeSnackbar.BarType.CONTROL_CALL_BAR,
                HomeSnackbar.BarType.MAINTENANCE_MODE_BAR,
                HomeSnackbar.BarType.KILL_SWITCH_BAR
            ),
            this
        )
    }

    private fun createTimelineFragment(): TimelineFragment {
        // The tag filter is read from preferences each time a fragment is built, so it reflects
        // the settings current at creation.
        val filter = FilterPrefs.buildTagFilter(applicationContext)
        return TimelineFragment.newInstance(
            "MainOrgTimeline",
            true,
            true,
            false,
            filter,
            true
        )
    }

    private var snackbar: HomeSnackbar? = null

    /**
     * Acts only when the bar is not visible; an existing snackbar is shown again rather than
     * rebuilt.
     */
    private fun ensureSnackbarShown() {
        if (!snackbar?.isShown!!) {
            if (snackbar != null) {
                snackbar!!.show()
            } else {
                snackbar = HomeSnackbar.FACTORY.create(
                    snackbarContainer,
                    EnumSet.of(
                        HomeSnackbar.BarType.DEBUG_BAR,
                        HomeSnackbar.BarType.INPUT_BAR,
                        HomeSnackbar.BarType.CONNECTIVITY_BAR,
                        HomeSnackbar.BarType.CONTROL_CALL_BAR,
                        HomeSnackbar.BarType.MAINTENANCE_MODE_BAR,
                        HomeSnackbar.BarType.KILL_SWITCH_BAR
                    ),
                    this
                )
                snackbar?.show()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        // Items are hidden after the superclass fills the menu; returning true still displays it.
        hideMenuItems()
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Up navigation, enabled in onCreate, is handled the same as the back button.
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onResume() {
        super.onResume()
        // Waits 2000 ms before checking, so the check runs after the resumed screen is showing.
        postEnsureSnackbar(2000)
    }

    fun getSnackbar(): HomeSnackbar? = snackbar

    fun postEnsureSnackbar(delayMs: Long) {
        // Each call queues its own check, so several calls in a row each run ensureSnackbarShown
        // once.
        handler.postDelayed({ ensureSnackbarShown() }, delayMs)
    }
}
