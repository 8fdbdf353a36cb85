/*
 * Shows a confirmation screen for adding responders to one incident, built from people, policies
 * and bridge choices held in the shared BridgeStateCache. onCreate lists only inactive people and
 * unselected policies, each row removable by a tap, and updateSaveButton re-evaluates after every
 * change. A conference bridge is picked in a separate activity under request code 19, and its
 * result is read back from the cache. Saving attaches a custom bridge first, else a preset bridge,
 * else only reroutes. A bridge success then reroutes if people or policies remain, and the screen
 * ends with a success dialog or finish().
 */
package com.quabero.androidclient

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.widget.NestedScrollView
import com.quabero.androidclient.networking.rest.IncidentConferenceBridgeInfo
import com.quabero.androidclient.networking.rest.IncidentPresetConferenceBridgeInfo
import com.quabero.androidclient.networking.vomessage.VOMessage
import com.quabero.androidclient.networking.vomessage.VORequest
import com.quabero.androidclient.networking.vomessage.VORerouteIncidentRequest
import app.settings.Feature
import app.settings.FilterPrefs
import decorations.HomeSnackbar
import app.common.IncidentUiHelper
import app.dialogs.ConferenceBridgeDialog
import app.dialogs.ProgressDialogFragment
import app.dialogs.ToastHelper
import org.slf4j.LoggerFactory
import app.activation.ConferenceBridgeRepository
import app.activation.BridgeStateCache
import java.util.ArrayList
import java.util.EnumSet
import app.roster.EscalationPolicy
import app.roster.Person

class AddRespondersConfirmActivity : BaseActivity() {
    /**
     * The JvmName keeps the property's generated getter from clashing on the JVM with the explicit
     * getProgressDialog() below. The dialog is built on first use, once the activity can resolve
     * strings.
     */
    @get:JvmName("progressDialogLazy") private val progressDialog: ProgressDialogFragment by lazy {
        ProgressDialogFragment(getString(R.string.creating_conf_bridge))
    }

    private lateinit var homeSnackbar: HomeSnackbar

    private lateinit var addPeopleButton: Button
    private lateinit var addPoliciesButton: Button
    private lateinit var addConfBridgeButton: Button
    private lateinit var saveRespondersButton: Button
    private lateinit var peopleLayout: LinearLayout
    private lateinit var policiesLayout: LinearLayout
    private lateinit var confBridgeLayout: LinearLayout
    private lateinit var confBridgeSectionLayout: LinearLayout

    private lateinit var incidentId: String
    private lateinit var inflater: LayoutInflater
    private lateinit var scrollView: NestedScrollView

    /**
     * Replaced in onCreate by the cached lists themselves, so removals from these lists also
     * change the lists held by BridgeStateCache.
     */
    private var policies = ArrayList<EscalationPolicy>()
    private var people = ArrayList<Person>()

    /**
     * Read once from the launching intent; when true the bridge section stays hidden.
     */
    private var conferenceBridgeAttached: Boolean = false

    private fun getProgressDialog() = progressDialog

    /**
     * Up navigation path: returns RESULT_CANCELED carrying only the CLEAR_TOP flag. Unlike the add
     * buttons' results, it has no partial-cancel extras.
     */
    private fun cancelAndFinish() {
        val resultIntent = Intent()
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        setResult(RESULT_CANCELED, resultIntent)
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 19 is the one onAddConfBridgeClick uses; the picked bridge comes back
        // through BridgeStateCache, not through data.
        if (requestCode == 19) {
            // if the user cancelled, there is no bridge to add
            if (resultCode == Activity.RESULT_CANCELED) {
                return
            }
            // A custom bridge row shows its URL, or the phone when the URL is null, and tapping it
            // removes it. If both cache fields are set, both rows are added.
            BridgeStateCache.conferenceBridgeInfo?.let { info ->
                val item = inflater.inflate(R.layout.item_add_responders_entry, confBridgeLayout, false) as RelativeLayout
                (item.findViewById(R.id.name_tv) as TextView).text = info.url ?: info.phone
                item.setOnClickListener { onRemoveConfBridgeClick(it) }
                confBridgeLayout.addView(item)
                addConfBridgeButton.visibility = View.GONE
            }

            // A preset bridge row shows only its name and clears presetBridgeInfo when tapped.
            BridgeStateCache.presetBridgeInfo?.let { info ->
                val item = inflater.inflate(R.layout.item_add_responders_entry, confBridgeLayout, false) as RelativeLayout
                (item.findViewById(R.id.name_tv) as TextView).text = info.name
                item.setOnClickListener { onRemovePresetConfBridgeClick(it) }
                confBridgeLayout.addView(item)
                addConfBridgeButton.visibility = View.GONE
            }

            updateSaveButton()
        }
    }

    /**
     * Save is enabled when at least one listed person is inactive, one policy is unselected, or a
     * custom or preset bridge is cached.
     */
    private fun updateSaveButton() {
        // Example: people [A active, B inactive], all policies selected, no bridge cached: B makes
        // this true. After B's row is tapped away no inactive person is left, so the button is
        // disabled.
        var shouldEnableSaveButton = false

        for (person in people) {
            if (!person.isActive) {
                shouldEnableSaveButton = true
            }
        }

        for (policy in policies) {
            if (!policy.isSelected) {
                shouldEnableSaveButton = true
            }
        }
        if (BridgeStateCache.conferenceBridgeInfo != null || BridgeStateCache.presetBridgeInfo != null) {
            shouldEnableSaveButton = true
        }

        saveRespondersButton.isEnabled = shouldEnableSaveButton
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_responders_confirm)
        onCallSetupHook()
        val intent = intent
        // A missing extra leaves an empty id, which is still used in the title and in every
        // request.
        incidentId = intent?.extras?.getString("com.quabero.androidclient.PeoplePoliciesPickerActivity.INCIDENT_ID") ?: ""
        inflater = LayoutInflater.from(this)

        // These are plain casts: they throw ClassCastException if the cache holds another List
        // type.
        people = BridgeStateCache.bridgeItems as ArrayList<Person>
        policies = BridgeStateCache.presetItems as ArrayList<EscalationPolicy>
        scrollView = findViewById(R.id.scrollView)

        val toolbar = findViewById(R.id.control_call_create_toolbar) as Toolbar
        setSupportActionBar(toolbar)
        // The !! relies on setSupportActionBar having installed a bar; the same formatted title
        // goes to both the toolbar and the activity.
        val actionBar = supportActionBar!!
        actionBar.setDisplayHomeAsUpEnabled(true)
        toolbar.title = String.format(getString(R.string.incident_add_responders), incidentId)
        setTitle(String.format(getString(R.string.incident_add_responders), incidentId))

        addPeopleButton = findViewById(R.id.add_people_btn) as Button
        addPoliciesButton = findViewById(R.id.add_policies_btn) as Button
        addConfBridgeButton = findViewById(R.id.add_conf_bridge_btn) as Button
        saveRespondersButton = findViewById(R.id.save_responders_btn) as Button
        peopleLayout = findViewById(R.id.people_ll) as LinearLayout
        policiesLayout = findViewById(R.id.policies_ll) as LinearLayout
        confBridgeLayout = findViewById(R.id.conf_bridge_ll) as LinearLayout
        confBridgeSectionLayout = findViewById(R.id.conf_bridge_section_ll) as LinearLayout

        saveRespondersButton.setOnClickListener { view -> onSaveRespondersClick(view) }
        addPeopleButton.setOnClickListener { view -> onAddPeopleClick(view) }
        addPoliciesButton.setOnClickListener { view -> onAddPoliciesClick(view) }

        conferenceBridgeAttached = intent?.extras?.getBoolean("com.quabero.androidclient.PeoplePoliciesPickerActivity.CONFERENCE_BRIDGE_ATTACHED") ?: false

        // The bridge section is offered only when the incident has no bridge yet and the
        // conferencebridges flag is on; otherwise the add button never gets a listener.
        if (!conferenceBridgeAttached && FilterPrefs.isFeatureEnabled(Feature.FeatureFlag.conferencebridges.name)) {
            confBridgeSectionLayout.visibility = View.VISIBLE
            addConfBridgeButton.setOnClickListener { view -> onAddConfBridgeClick(view) }
        } else {
            confBridgeSectionLayout.visibility = View.GONE
        }

        // populate the policies layout
        for (policy in policies) {
            // Skip policies that are already selected
            if (!policy.isSelected) {
                // Each row's click handler captures its own policy, so a tap removes exactly that
                // entry from both the layout and the list.
                val item = inflater.inflate(R.layout.item_add_responders_entry, null, false) as RelativeLayout
                (item.findViewById(R.id.name_tv) as TextView).text = policy.name
                item.setOnClickListener { view -> onRemovePolicyClick(policy, view) }
                policiesLayout.addView(item)
            }
        }

        // populate the people layout
        for (person in people) {
            // Skip people that are already active
            if (!person.isActive) {
                // Same pattern as policies: the handler captures this person for removal.
                val item = inflater.inflate(R.layout.item_add_responders_entry, null, false) as RelativeLayout
                (item.findViewById(R.id.name_tv) as TextView).text = person.name
                item.setOnClickListener { view -> onRemovePersonClick(person, view) }
                peopleLayout.addView(item)
            }
        }

        val homeSnackbarplaceholder = findViewById(R.id.snackbarplaceholder) as LinearLayout
        // Only the debug and connectivity bars are enabled on this screen.
        val activeBarTypes = EnumSet.of(
            HomeSnackbar.BarType.DEBUG_BAR,
            HomeSnackbar.BarType.CONNECTIVITY_BAR
        )
        homeSnackbar = HomeSnackbar.FACTORY.create(homeSnackbarplaceholder, activeBarTypes, this)
        homeSnackbar.show()

        updateSaveButton()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        // Returning true keeps the menu displayable after hideMenuItems has run.
        hideMenuItems()
        return true
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        LOG.debug("onNewIntent(): intent = ${intent}")
        // Only the stored intent changes; the incident id and bridge flag read in onCreate are not
        // re-read.
        setIntent(intent)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The toolbar up arrow cancels the whole flow rather than a partial step.
            android.R.id.home -> {
                cancelAndFinish()
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        super.onPrepareOptionsMenu(menu)
        return true
    }

    private fun onRemovePersonClick(person: Person, view: View) {
        // delete the item from the view
        peopleLayout.removeView(view)

        // remove the person from the local store
        people.remove(person)

        updateSaveButton()
    }

    private fun onRemovePolicyClick(policy: EscalationPolicy, view: View) {
        // delete the item from the view
        policiesLayout.removeView(view)

        // remove the policy from the local store
        policies.remove(policy)

        updateSaveButton()
    }

    /**
     * Clearing the cache field matters because updateSaveButton and onSaveRespondersClick read the
     * cache, not the layout.
     */
    private fun onRemoveConfBridgeClick(view: View) {
        confBridgeLayout.removeView(view)
        addConfBridgeButton.visibility = View.VISIBLE
        BridgeStateCache.conferenceBridgeInfo = null
        updateSaveButton()
    }
    private fun onRemovePresetConfBridgeClick(view: View) {
        confBridgeLayout.removeView(view)
        addConfBridgeButton.visibility = View.VISIBLE
        BridgeStateCache.presetBridgeInfo = null
        updateSaveButton()
    }

    private fun onAddConfBridgeClick(view: View) {
        // Clear any previous bridge info before picking a new one
        BridgeStateCache.conferenceBridgeInfo = null
        val addConfBridgeIntent = Intent(this, ConferenceBridgeAttachActivity::class.java)
        addConfBridgeIntent.putExtra("incident_id", incidentId)
        addConfBridgeIntent.putExtra("from_add_responders_or_mic", true)
        // The extras mark the launch as coming from this screen; the result arrives in
        // onActivityResult under code 19.
        startActivityForResult(addConfBridgeIntent, 19)
    }

    /**
     * Ends with RESULT_CANCELED plus PARTIAL_CANCEL_TAG true and USERS_TAB_TAG false, which sets
     * it apart from cancelAndFinish's result without extras.
     */
    private fun onAddPoliciesClick(view: View) {
        val addPoliciesIntent = Intent()
        addPoliciesIntent.putExtra(PARTIAL_CANCEL_TAG, true)
        addPoliciesIntent.putExtra(USERS_TAB_TAG, false)
        setResult(RESULT_CANCELED, addPoliciesIntent)
        finish()
    }

    /**
     * Same as onAddPoliciesClick but with USERS_TAB_TAG true.
     */
    private fun onAddPeopleClick(view: View) {
        val addPeopleIntent = Intent()
        addPeopleIntent.putExtra(PARTIAL_CANCEL_TAG, true)
        addPeopleIntent.putExtra(USERS_TAB_TAG, true)
        setResult(RESULT_CANCELED, addPeopleIntent)
        finish()
    }

    private fun onSaveRespondersClick(view: View) {
        // here only have a usable bridge info if the user was coming from the add conf bridge activity
        val bridgeInfo = BridgeStateCache.conferenceBridgeInfo
        // Precedence: a cached custom bridge wins, then a preset bridge, then a plain reroute of
        // the remaining people and policies. Disabling the button while a request runs blocks a
        // second submit; showError re-enables it.
        bridgeInfo?.let {
            view.isEnabled = false
            getProgressDialog().show(supportFragmentManager, "CREATING_CONF_BRIDGE_DIALOG_TAG")
            ConferenceBridgeRepository.updateConferenceBridge(
                incidentId,
                bridgeInfo,
                onError = { error -> showError(view, error, false) },
                onSuccess = { response ->
                    LOG.debug(response.body()?.toString() ?: "Empty successful response")
                    finishConfBridgeAttach(response.body())
                })
        } ?: run {
            BridgeStateCache.presetBridgeInfo?.let { presetBridgeInfo ->
                view.isEnabled = false
                getProgressDialog().show(supportFragmentManager, "CREATING_CONF_BRIDGE_DIALOG_TAG")
                val info = IncidentPresetConferenceBridgeInfo(presetBridgeInfo.id)
                ConferenceBridgeRepository.updatePresetConferenceBridge(
                    incidentId,
                    info,
                    onError = { error -> showError(view, error, true) },
                    onSuccess = { response ->
                        LOG.debug(response.body()?.toString() ?: "Empty successful response")
                        finishConfBridgeAttach(response.body())
                    })
            } ?: run {
                // Example: people [A active, B inactive] and policies [P selected, Q unselected]
                // give ids [B] and [Q]. Bridge info is null, so success simply finishes.
                val inactivePeople = people.filter { !it.isActive }
                val inactivePeopleIds = ArrayList(inactivePeople.map { it.key })
                val inactivePolicies = policies.filter { !it.isSelected }
                val disabledPolicyIDs = ArrayList(inactivePolicies.map { it.key })
                rerouteIncident(inactivePeopleIds, disabledPolicyIDs, null)
            }
        }
    }

    /**
     * Failure path for both bridge kinds. Dropping the failed bridge from the cache means the next
     * save falls through to the next option in onSaveRespondersClick's order.
     */
    private fun showError(view: View, error: String?, isPreset: Boolean) {
        LOG.debug(error ?: "error attaching conference bridge info")
        view.isEnabled = true
        // On failure, ignore the conference bridge
        if (isPreset) {
            BridgeStateCache.presetBridgeInfo = null
        } else {
            BridgeStateCache.conferenceBridgeInfo = null
        }
        updateSaveButton()
        getProgressDialog().dismiss()
        showAttachError(error)
    }

    private fun showAttachError(error: String?) {
        // No dialog is shown once the activity is finishing or destroyed.
        if (!(this.isFinishing || this.isDestroyed)) {
            IncidentUiHelper.showOkDialog(
                this,
                getString(R.string.error),
                error ?: getString(R.string.error_attaching_conf_bridge))
        }
    }

    /**
     * Runs after either bridge request succeeds. With nothing left to add, the success dialog
     * shows at once with the incident id in its message. Otherwise the reroute runs, carrying this
     * bridge info so its own success can show the dialog.
     */
    private fun finishConfBridgeAttach(bridgeInfo: IncidentConferenceBridgeInfo?) {
        // ignore the conference bridge
        BridgeStateCache.conferenceBridgeInfo = null
        val inactivePeople = people.filter { !it.isActive }
        val disabledPolicies = policies.filter { !it.isSelected }
        if (inactivePeople.isEmpty() && disabledPolicies.isEmpty()) {
            val title = getString(R.string.conference_bridge_added)
            val msg = getString(R.string.conf_bridge_create_message)
            val message = String.format(msg, incidentId)
            showConfBridgeSuccess(title, message, bridgeInfo)
        } else {
            val disabledPolicyIDs = ArrayList(disabledPolicies.map { it.key })
            val inactivePeopleIds = ArrayList(inactivePeople.map { it.key })

            rerouteIncident(inactivePeopleIds, disabledPolicyIDs, bridgeInfo)
        }
    }

    private fun showConfBridgeSuccess(title: String, message: String, bridgeInfo: IncidentConferenceBridgeInfo?) {
        getProgressDialog().dismiss()
        // The URL and phone buttons are included only when the matching field is non-null and
        // non-empty.
        val dialog = ConferenceBridgeDialog(
            title,
            message,
            includeURL = bridgeInfo?.url.isNullOrEmpty().not(),
            includePhone = bridgeInfo?.phone.isNullOrEmpty().not(),
            onJoinUrl = {
                val joinThreadIntent = Intent(Intent.ACTION_VIEW)
                joinThreadIntent.data = Uri.parse(bridgeInfo?.url ?: "")
                if (joinThreadIntent.resolveActivity(packageManager) != null) {
                    // The URL is opened only if some installed activity resolves ACTION_VIEW for
                    // it; otherwise a toast is shown.
                    startActivity(joinThreadIntent)
                } else {
                    ToastHelper.makeToast(this, "No Application Installed To Handle Request.", Toast.LENGTH_SHORT).show()
                }
            },
            onJoinByPhone = { this.callPhone(bridgeInfo?.phone ?: "") },
            onBackToIncident = { finish() }
        )
        if (!(this.isFinishing || this.isDestroyed)) {
            dialog.show(supportFragmentManager, "com.quabero.androidclient.widgets.dialogs.CreateConfBridgeSuccessDialogFragment")
        }
    }

    /**
     * Posts one reroute for this single incident with the collected people and policy ids. The
     * timeout value is 10L * 1000 = 10000, and the analytics event is logged right after posting,
     * before any response arrives.
     */
    private fun rerouteIncident(inactivePeopleIds: List<String>, disabledPolicyIDs: List<String>, bridgeInfo: IncidentConferenceBridgeInfo?) {
        val incidentIDs = arrayOf(incidentId)
        val callback = object : VORequest.Callback {
            override fun onSuccess(message: VOMessage?, extraData: Any?) {
                // With bridge info, the success dialog replaces a plain finish, and
                // showConfBridgeSuccess dismisses the progress dialog first.
                bridgeInfo?.let {
                    showConfBridgeSuccess(getString(R.string.conference_bridge_and_responders_added), getString(R.string.would_you_like_to_join_no_incident_id), bridgeInfo)
                } ?: run {
                    finish()
                }
            }
            // Any reroute failure dismisses progress, shows a generic toast and ends the activity
            // with RESULT_OK.
            override fun onError(statusCode: Int, message: String, error: VOMessage?, extraData: Any?) {
                getProgressDialog().dismiss()
                val errorMessage = R.string.incident_action_error_msg
                ToastHelper.makeToast(this@AddRespondersConfirmActivity, getString(errorMessage), Toast.LENGTH_SHORT).show()
                setResult(RESULT_OK)
                finish()
            }
            override fun onEvent(status: Int, message: String, relatedMessage: VOMessage, extraData: Any) {}
        }
        val reroute = VORerouteIncidentRequest(incidentIDs, disabledPolicyIDs, inactivePeopleIds, true, callback)
        reroute.timeoutIn(10L * 1000)
        reroute.post()
        analytics.logEvent("route_incident")
    }

    /**
     * The tag keys are private constants exposed through read-only getters, so other classes can
     * read the extras set by the add buttons.
     */
    companion object {

        private val LOG = LoggerFactory.getLogger(AddRespondersConfirmActivity::class.java)

        private val PARTIAL_CANCEL_TAG = "ADDRESPONDERS_PARTIALCANCEL_TAG"
        val partialCancelTag: String
            get() = PARTIAL_CANCEL_TAG

        private val USERS_TAB_TAG = "ADDRESPONDERS_USERSTAB_TAG"
        val usersTabTag: String
            get() = USERS_TAB_TAG
    }
}
