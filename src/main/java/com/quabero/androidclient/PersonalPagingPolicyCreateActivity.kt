/*
 * Hosts the fragment that builds a personal paging policy for the user id passed in the intent,
 * and relays events to it through CreatePolicyListener. Results from the step configuration screen
 * arrive here: request code 12 adds a step and 13 replaces one at a given position. The save menu
 * item calls the fragment's save(), and it stays hidden until the fragment calls
 * setSaveEnabled(true). The home button asks for confirmation and finishes the activity only on
 * "yes".
 */
package com.quabero.androidclient

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.activity.PersonalPagingPolicyCreateFragment
import app.dialogs.ThemedAlertBuilder
import com.quabero.androidclient.networking.rest.json.Step
import listeners.ConfigureOptionItemListener

class PersonalPagingPolicyCreateActivity : VOBaseActivity(), ConfigureOptionItemListener {

    /**
     * Interface that allows communication to the PersonalPagingPolicyCreateFragment
     */
    interface CreatePolicyListener {
        fun addStep(step: Step)
        fun updateStep(step: Step?, stepPosition: Int)
        fun save()
    }

    /**
     * Stays null until the options menu is created, so any earlier setSaveEnabled call has no
     * effect.
     */
    private var saveMenuItem: MenuItem? = null
    private lateinit var userId: String
    /**
     * Points at whichever fragment sits in the container; the fragment must implement
     * CreatePolicyListener or the cast in onCreate throws.
     */
    private lateinit var createPolicyListener: CreatePolicyListener

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Cancelled or failed results are ignored, so the policy stays unchanged.
        if (resultCode == RESULT_OK) {
            // 12: a step was added, 13: an existing step was updated
            if (requestCode == 12) {
                // An added step is required; a missing extra or a null intent fails the non-null
                // cast.
                val step = data?.getSerializableExtra("com.quabero.androidclient.PagingPolicyStepConfigActivity.STEP_EXTRA") as Step
                createPolicyListener.addStep(step)
            } else if (requestCode == 13) {
                val step = data?.getSerializableExtra("com.quabero.androidclient.PagingPolicyStepConfigActivity.STEP_EXTRA") as Step?
                val stepPosition = data?.getSerializableExtra("com.quabero.androidclient.PagingPolicyStepConfigActivity.STEP_POSITION_EXTRA")
                // A missing position extra becomes -1, e.g. a result carrying only a step calls
                // updateStep(step, -1).
                createPolicyListener.updateStep(step, stepPosition as Int? ?: -1)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ppp_create)
        // This runs before createFragment below, which reads userId.
        userId = intent.getStringExtra("com.quabero.androidclient.fragments.PersonalPagingPolicyCreateActivity.USER_ID_KEY") ?: ""

        val fm: FragmentManager = supportFragmentManager

        val fragment = fm.findFragmentById(R.id.fragment_container)
        if (fragment == null) {
            val newFragment = createFragment()
            createPolicyListener = newFragment as CreatePolicyListener
            fm.beginTransaction()
                    .add(R.id.fragment_container, newFragment)
                    .commit()
        } else {
            // After recreation the restored fragment becomes the listener, so step results reach
            // the fragment on screen.
            createPolicyListener = fragment as CreatePolicyListener
        }

        val chikitoolbar: Toolbar = findViewById(R.id.ppp_toolbar)
        chikitoolbar.title = getString(R.string.create_paging_policies)
        setSupportActionBar(chikitoolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        val darkThemeActive = QuabeRoApplication.getInstance().isDarkThemeActive
        val rootView: LinearLayout = this.findViewById(R.id.root_view);
        rootView.setBackgroundColor(
                ContextCompat.getColor(this, if (darkThemeActive) R.color.grayDark3 else R.color.grayLighter6));
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.vo_menu_ppp_create, menu)
        saveMenuItem = menu?.findItem(R.id.action_save)
        // Save starts hidden and only the fragment's setSaveEnabled(true) shows it.
        saveMenuItem?.isVisible = false
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Ask whether to discard the changes when navigating home.
            android.R.id.home -> {
                val darkThemeActive = QuabeRoApplication.getInstance().isDarkThemeActive
                val builder = ThemedAlertBuilder(this,
                        if (darkThemeActive) R.style.MainDialogThemeDark
                        else R.style.MainDialogTheme)
                builder.setMessage(getString(R.string.loose_changes))
                        .setTitle(getString(R.string.discard_changes))
                        .setPositiveButton(android.R.string.yes) { di, which -> onDiscardConfirmed(di, which) }
                        .setNegativeButton(android.R.string.no) { di, which -> onDiscardCancelled(di, which) }
                        .create()
                        .show()
                // Returning here skips the superclass handling of home, so the screen closes only
                // through the dialog's "yes".
                return true
            }
            // This saves the policy from the menu option
            R.id.action_save -> createPolicyListener.save()
            else -> super.onOptionsItemSelected(item)
        }
        // The save item also reaches this superclass call after save() returns.
        return super.onOptionsItemSelected(item)
    }

    private fun createFragment(): Fragment {
        return PersonalPagingPolicyCreateFragment.newInstance(userId)
    }

    private fun onDiscardConfirmed(dialog: DialogInterface, which: Int) {
        // Finishing here closes the screen without calling save(), so the unsaved steps are
        // dropped.
        finish()
    }

    /**
     * The dialog closes itself on "no" and the editing state stays as it was.
     */
    private fun onDiscardCancelled(dialog: DialogInterface, which: Int) {
    }

    /**
     * Implements ConfigureOptionItemListener: used by the Fragment to tell the Activity to
     * show or hide the Save option
     * @param visible true if the option should be visible; false otherwise
     */
    override fun setSaveEnabled(visible: Boolean) {
        saveMenuItem?.isVisible = visible
    }

    companion object
}
