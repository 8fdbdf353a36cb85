/*
 * Hosts one fragment under a toolbar: either on-call details or team overrides, chosen by an extra
 * on the launching intent. onCreate inflates the layout and sets up the toolbar before
 * createFragment runs, because that method writes the toolbar title. Activity results are
 * forwarded to the hosted fragment. A fresh status snackbar is built on each resume.
 */
package com.quabero.androidclient

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import decorations.HomeSnackbar
import app.teams.OnCallDetailsFragment
import app.teams.TeamOverridesFragment
import java.util.EnumSet

/**
 * Provides the user with the ability to view an Override or on call details.
 */
class HomeScreenDetailActivity : BaseActivity() {
    /**
     * The fragment built in onCreate; onActivityResult forwards to it, and it stays null only
     * before onCreate.
     */
    private var currentFragment: Fragment? = null
    private var homeSnackbar: HomeSnackbar? = null
    private lateinit var toolbar: Toolbar
    private var snackbarContainer: LinearLayout? = null
    /**
     * Both colours are read lazily from the application context, and only the one matching the
     * active theme is ever loaded.
     */
    private val whiteMainColor: Int by lazy {
        ContextCompat.getColor(QuabeRoApplication.appContext, R.color.whiteMain)
    }
    private val grayDark2Color: Int by lazy {
        ContextCompat.getColor(QuabeRoApplication.appContext, R.color.grayDark2)
    }

    /**
     * Needs the toolbar to be assigned first, because the lateinit toolbar would throw otherwise.
     * A missing extra means on-call. Any value not starting with the on-call key, including the
     * scheduled-override key, gives the overrides fragment.
     */
    private fun createFragment(): Fragment {
        val fragmentToLoad =
            intent.extras?.getString(fragmentTypeKey) ?: onCallFragmentKey

        return when {
            fragmentToLoad.startsWith(
                onCallFragmentKey,
                ignoreCase = true
            ) ->
                OnCallDetailsFragment.newInstance(
                    intent.extras?.getBoolean(shouldShowNextOnCallKey) ?: false
                ).also { onCallFragment ->
                    toolbar.title = onCallFragment.getTitle()
                }
            else ->
                TeamOverridesFragment.newInstance().also { overrideFragment ->
                    toolbar.title = overrideFragment.overridesTitle
                }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        currentFragment?.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Order matters: the toolbar is found before createFragment sets its title, and the snackbar
     * container is found here so onResume can use it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.homescreen_detail_activity)

        toolbar = findViewById(R.id.home_details_toolbar)
        toolbar.setTitleTextColor(
            if (QuabeRoApplication.getInstance().isDarkThemeActive) {
                whiteMainColor
            } else {
                grayDark2Color
            }
        )

        // replace, not add: a fragment restored after recreation is dropped, because its mode
        // (showNextOnCall) is a plain field that is not restored.
        currentFragment = createFragment()
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, currentFragment!!).commit()

        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        snackbarContainer = findViewById<View>(R.id.snackbarplaceholder) as LinearLayout
    }

    /**
     * Returns true so the menu is shown once hideMenuItems has run.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        hideMenuItems()
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val itemId = item.itemId
        // The toolbar's up arrow acts as the back button.
        if (itemId == android.R.id.home) {
            onBackPressed()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * A new snackbar is created on every resume with five bar types. snackbarContainer was set in
     * onCreate, which always runs before onResume.
     */
    override fun onResume() {
        super.onResume()
        homeSnackbar = HomeSnackbar.FACTORY.create(
            snackbarContainer!!,
            EnumSet.of(
                HomeSnackbar.BarType.DEBUG_BAR, HomeSnackbar.BarType.CONNECTIVITY_BAR,
                HomeSnackbar.BarType.CONTROL_CALL_BAR,
                HomeSnackbar.BarType.MAINTENANCE_MODE_BAR, HomeSnackbar.BarType.KILL_SWITCH_BAR
            ),
            this
        )
        homeSnackbar?.show()
    }

    companion object {
        /**
         * The public names expose the private constant key strings, used for the launching
         * intent's extras and compared against them in createFragment.
         */
        val fragmentTypeKey = fragmentTypeKeyName
        val onCallFragmentKey = onCallFragmentKeyName
        val scheduledOverrideFragmentKey =
            scheduledOverrideFragmentKeyName
        val shouldShowNextOnCallKey = shouldShowNextOnCallKeyName
        private const val fragmentTypeKeyName = "HomeScreenDetailActivity.FRAGMENT_TYPE_KEY"
        private const val shouldShowNextOnCallKeyName =
            "HomeScreenDetailActivity.SHOULD_SHOW_NEXT_ON_CALL"
        private const val onCallFragmentKeyName = "HomeScreenDetailActivity.ON_CALL_FRAGMENT"
        private const val scheduledOverrideFragmentKeyName =
            "HomeScreenDetailActivity.SCHEDULED_OVERRIDE_FRAGMENT"
    }
}
