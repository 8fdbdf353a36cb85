/*
 * Hosts the screen for creating an incident by hand: a ManualIncidentCreationFragment holds the
 * form, and this activity owns the toolbar, the selected people and escalation policies, and the
 * outcome of the send. Target selection goes out to PeoplePoliciesPickerActivity through the
 * static BridgeStateCache fields and comes back in onActivityResult, which pushes the new lists
 * into the fragment. Sending starts from the create menu item, and the result arrives later as a
 * local broadcast that handleCreateResult turns into either a finished activity or an error
 * snackbar. Leaving through the up arrow or back opens a dialog that either saves or clears the
 * fragment's draft before finishing.
 */
package com.quabero.androidclient

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.coordinatorlayout.widget.CoordinatorLayout
import app.activation.BridgeStateCache
import app.dialogs.DiscardDialogFragment
import app.dialogs.ToastHelper
import app.roster.EscalationPolicy
import app.roster.Person
import app.teams.ManualIncidentCreationFragment
import com.google.android.material.snackbar.Snackbar
import listeners.OnUserSelectionChangeListener

class ManualIncidentCreationActivity : BaseActivity(), OnUserSelectionChangeListener,
    ManualIncidentCreationFragment.ManualIncidentCreationFragmentListener {
    //region Private Fields
    private var creationFragment: ManualIncidentCreationFragment? = null
    private var coordinatorLayout: CoordinatorLayout? = null
    /**
     * Created once in onCreate, registered in onResume and unregistered in onPause, so it only
     * receives while the screen is in the foreground.
     */
    private var createdReceiver: CreatedReceiver? = null
    /**
     * Current targets, kept in step with the fragment through onTargetRemoved, onTargetsRestored
     * and the picker result.
     */
    private val selectedUsers = ArrayList<Person>()
    private val selectedPolicies = ArrayList<EscalationPolicy>()
    //endregion

    //region Properties
    var createMenuItem: MenuItem? = null
        private set
    //endregion

    //region Selection Callbacks
    override fun onTargetRemoved(isEscalationPolicy: Boolean, id: String) {
        // Keys are compared case-insensitively, and only the first match is removed; returning
        // right after the removal means the loop never continues over the changed list.
        if (isEscalationPolicy) {
            for (policy in selectedPolicies) if (policy.key.equals(id, ignoreCase = true)) {
                selectedPolicies.remove(policy)
                return
            }
        } else {
            for (person in selectedUsers) if (person.key.equals(id, ignoreCase = true)) {
                selectedUsers.remove(person)
                return
            }
        }
    }

    override fun onTargetsRestored(
        policies: List<EscalationPolicy>,
        users: List<Person>
    ) {
        // Each restored target is stored as a new object that keeps only the key from the input,
        // with fixed values in the other constructor arguments.
        for (policy in policies) {
            selectedPolicies.add(EscalationPolicy("_", policy.key, 0, "", ""))
        }
        for (user in users) {
            selectedUsers.add(
                Person(
                    "_",
                    user.key
                )
            )
        }
    }

    override fun onUserSelectionChanged(createMode: String?) {
        if (creationFragment != null) {
            // Only a fragment that exists can open the picker; the current selections are handed
            // over through BridgeStateCache instead of intent extras, and request code 6 is
            // matched again in onActivityResult.
            val intent =
                Intent(this, PeoplePoliciesPickerActivity::class.java)
            BridgeStateCache.bridgeItems = selectedUsers
            BridgeStateCache.presetItems = selectedPolicies
            intent.putExtra("com.quabero.androidclient.PeoplePoliciesPickerActivity.INCLUDE_SEND_OPTION", true)
            startActivityForResult(intent, 6)
        }
    }

    fun setSelections(targetUserIds: List<Person>, targetEscalationPolicyNames: List<EscalationPolicy>) {
        if (creationFragment != null) {
            // Forwards the lists to the form; this does nothing before the fragment exists.
            creationFragment!!.setSelectedTargets(targetUserIds, targetEscalationPolicyNames)
        }
    }
    //endregion

    //region Lifecycle Callbacks
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        createdReceiver = CreatedReceiver()

        setContentView(R.layout.activity_manual_incident_creation)
        // Runs after setContentView, so the layout views are already available to it.
        onCallSetupHook()

        // replace the action bar with the custom toolbar
        val toolbar =
            findViewById<Toolbar>(R.id.create_manual_incident_toolbar)
        setSupportActionBar(toolbar)

        // show the up arrow in the action bar
        val actionBar = supportActionBar!!
        actionBar.setDisplayHomeAsUpEnabled(true)
        coordinatorLayout =
            findViewById<CoordinatorLayout>(R.id.manual_incident_activity_coordinator)
        // After recreation the fragment is looked up by fragmentTag rather than built again, so a
        // second copy is not added on top of the restored one.
        if (savedInstanceState != null) {
            this.creationFragment =
                supportFragmentManager.findFragmentByTag(fragmentTag) as ManualIncidentCreationFragment
        } else if (this.creationFragment == null) {
            this.creationFragment =
                ManualIncidentCreationFragment.newInstance()
        }

        // Adds the fragment only when it is neither declared in the layout nor already attached,
        // so the add runs just once for each fresh fragment.
        if (!(this.creationFragment!!.isInLayout) && !this.creationFragment!!.isAdded) {
            val transaction = supportFragmentManager.beginTransaction()
            transaction.add(R.id.manual_incident_creation_fragment, this.creationFragment!!, fragmentTag)
            transaction.commit()
        }
    }

    override fun setTitle(title: CharSequence) {
        super.setTitle(title)
        // Mirrors the title onto the support action bar set up in onCreate; this would throw if
        // called before setSupportActionBar.
        supportActionBar!!.title = title
    }

    public override fun onResume() {
        super.onResume()
        val filter = IntentFilter()
        filter.addAction("com.quabero.androidclient.service.ApplicationMessageHandler.BROADCAST_ACTION_MANUAL_INCIDENT_CREATED")
        // Registered as not exported, so only broadcasts sent from inside the app reach the
        // receiver.
        ContextCompat.registerReceiver(this, createdReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        analytics.trackScreen(ManualIncidentCreationActivity::class.java.simpleName)
    }

    public override fun onPause() {
        super.onPause()
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; the catch keeps that case from crashing onPause.
        try {
            unregisterReceiver(createdReceiver)
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }
    }

    public override fun onSaveInstanceState(savedInstanceState: Bundle) {
        // Stores the fragment under fragmentKey only if it is attached, since
        // FragmentManager.putFragment needs an added fragment.
        if (this.creationFragment!!.isAdded) {
            supportFragmentManager.putFragment(savedInstanceState, fragmentKey, this.creationFragment!!)
        }
        super.onSaveInstanceState(savedInstanceState)
    }
    //endregion

    //region Broadcast Receiver

    private inner class CreatedReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            // Checks the action again even though the filter already restricts it, which also
            // covers a null intent.
            if (intent != null && intent.action != null && intent.action == "com.quabero.androidclient.service.ApplicationMessageHandler.BROADCAST_ACTION_MANUAL_INCIDENT_CREATED") {
                // A missing incident id becomes "0" and a missing status code becomes 0; since 0
                // is not 200, a broadcast without a status code takes the error branch.
                val incidentId = intent.getStringExtra("com.quabero.androidclient.service.ApplicationMessageHandler.BROADCAST_ACTION_MANUAL_INCIDENT_CREATED_INCIDENT_ID") ?: "0"
                val statusCode = intent.getIntExtra("com.quabero.androidclient.service.ApplicationMessageHandler.BROADCAST_ACTION_MANUAL_INCIDENT_CREATED_STATUS_CODE", 0)
                val errorMsg    = intent.getStringExtra("com.quabero.androidclient.service.ApplicationMessageHandler.BROADCAST_ACTION_MANUAL_INCIDENT_CREATED_ERROR_MSG")

                handleCreateResult(incidentId, statusCode, errorMsg)
            }
        }
    }

    private fun handleCreateResult(incidentId: String, statusCode: Int, errorMsg: String?) {
            if (creationFragment != null) {
                // Tells the fragment that the send has ended, whether it succeeded or failed.
                creationFragment!!.cancelIncidentSend()
            }
            // Only status 200 counts as success; it returns the id, code and message to the caller
            // as RESULT_OK, then shows a toast and closes the screen.
            if (statusCode == 200) {
                val data = Intent()
                data.putExtra("incidentId", incidentId)
                data.putExtra("statusCode", statusCode)
                data.putExtra("errorMsg", errorMsg)
                setResult(RESULT_OK, data)

                ToastHelper.makeToast(
                    this,
                    getString(R.string.new_incident_created),
                    Toast.LENGTH_LONG
                ).show()
                finish()
            } else {
                // Snackbar colours follow the app's dark-theme flag: a lighter text on a dark
                // background in dark mode, white text on gray otherwise.
                val isDark = QuabeRoApplication.getInstance().isDarkThemeActive

                val snackTextColor =
                    ContextCompat.getColor(this, if (isDark) R.color.grayLighter2 else R.color.whiteMain)
                val snackBackgroundColor =
                    ContextCompat.getColor(this, if (isDark) R.color.grayDark else R.color.grayMain)

                //display the error as a snackbar
                if (coordinatorLayout != null) {
                    // The message adds the code and error under the localized text; for example,
                    // status 500 with no error extra ends in "StatusCode: 500" and "Error: null",
                    // because Kotlin string concatenation prints a null String as null.
                    val snackbar = Snackbar.make(
                        coordinatorLayout!!,
                        getString(R.string.manual_incident_creation_service_error) + "\n\nStatusCode: " + statusCode + "\nError: " + errorMsg,
                        Snackbar.LENGTH_LONG
                    )
                    val snackbarView = snackbar.view
                    snackbarView.setBackgroundColor(snackBackgroundColor)

                    val textView =
                        snackbarView.findViewById<TextView>(R.id.snackbar_text)
                    textView.setTextColor(snackTextColor)
                    snackbar.show()
                }
                // Shows the create item again after a failed send, since it was hidden when the
                // send started.
                createMenuItem?.isVisible = true
            }
        
    }
    //endregion

    //region Create Menu
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        // Calls the base activity's hideMenuItems before the create item is looked up and
        // re-enabled.
        hideMenuItems()
        createMenuItem = menu.findItem(R.id.action_create_incident)
        createMenuItem?.isEnabled = true
        // Lets the fragment set the submit state now that createMenuItem exists.
        this.creationFragment?.updateSubmitState()
        return true
    }
    //endregion

    //region Prepare Options Menu
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        super.onPrepareOptionsMenu(menu)
        return true
    }
    //endregion

    //region Activity Result
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Request code 6 is the picker started in onUserSelectionChanged; a cancelled result or a
        // result without data leaves the current selections unchanged.
        if (requestCode == 6) {
            if (resultCode == RESULT_OK && data != null) {
                selectedUsers.clear()
                selectedPolicies.clear()
                val people = BridgeStateCache.bridgeItems
                val policies = BridgeStateCache.presetItems
                selectedUsers.addAll(people)
                selectedPolicies.addAll(policies)
                setSelections(selectedUsers, selectedPolicies)
            }
        } else if (requestCode == 19) {
            if (resultCode == RESULT_CANCELED) {
                // Bridge was not added
                return
            } else {
                if(BridgeStateCache.conferenceBridgeInfo != null) {
                    creationFragment?.addUrlBridgeEntry()
                }
                if(BridgeStateCache.presetBridgeInfo != null) {
                    creationFragment?.addPresetBridgeEntry()
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }
    //endregion

    //region Toolbar
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        when (id) {
            // The up arrow always asks about the draft, whereas back only asks when the fragment
            // reports unsaved content.
            android.R.id.home -> {
                DiscardDialogFragment.newInstance(object : DiscardDialogFragment.DiscardListener {
                    override fun onSave() {
                        creationFragment?.saveDraft()
                        val result = Intent()
                        result.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        // Saving returns RESULT_OK with statusCode 202, which sets it apart from
                        // the 200 sent after a real creation.
                        result.putExtra("statusCode", 202)
                        setResult(RESULT_OK, result)
                        finish()
                    }

                    override fun onDiscard() {
                        creationFragment?.clearSavedDraft()
                        val result = Intent()
                        result.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        setResult(RESULT_CANCELED, result)
                        finish()
                    }
                }).show(supportFragmentManager, "fragment_confirm")
                return true
            }
            R.id.action_create_incident -> {
                if (creationFragment != null) {
                    // Hides the create item as the send starts; it stays hidden until
                    // handleCreateResult gets a failure, and on success the activity finishes.
                    createMenuItem?.isVisible = false
                    creationFragment!!.sendIncident()
                }
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onBackPressed() {
        val fragment = this.creationFragment

        // Without unsaved content, or without a fragment, back behaves normally and no draft is
        // saved or cleared.
        if (fragment != null && fragment.hasUnsavedContent()) {
            DiscardDialogFragment.newInstance(object : DiscardDialogFragment.DiscardListener {
                override fun onSave() {
                    creationFragment!!.saveDraft()
                    val result = Intent()
                    result.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    result.putExtra("statusCode", 202)
                    setResult(RESULT_OK, result)
                    finish()
                }

                override fun onDiscard() {
                    creationFragment!!.clearSavedDraft()
                    val result = Intent()
                    result.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    setResult(RESULT_CANCELED, result)
                    finish()
                }
            }).show(supportFragmentManager, "fragment_confirm")
        } else {
            super.onBackPressed()
        }
    }
    //endregion
    companion object {
        /**
         * Used both when the fragment is added and when it is looked up after recreation, so the
         * two must match.
         */
        private const val fragmentTag = "com.quabero.androidclient.ManualIncidentCreationActivity.MANUAL_INCIDENT_CREATION_FRAGMENT_TAG"
        /**
         * Bundle key under which onSaveInstanceState stores the fragment.
         */
        private const val fragmentKey = "com.quabero.androidclient.ManualIncidentCreationActivity.MANUAL_INCIDENT_CREATION_FRAGMENT_KEY"
    }
}
