/*
 * Lets the user pick a preset conference bridge for an incident, or open a screen to create one.
 * onCreate reads the incident id and a mode flag from the intent extras. It then shows a progress
 * dialog and asks ConferenceBridgeRepository for the presets. The success callback fills the
 * container with one tappable row per bridge. A tap goes one of two ways, depending on
 * from_add_responders_or_mic. In one, the chosen bridge is parked in BridgeStateCache and the
 * activity finishes with RESULT_OK. In the other, the repository attaches the bridge to the
 * incident and a dialog offers to open its URL, dial its phone or finish.
 */
package com.quabero.androidclient

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import app.activation.BridgeStateCache
import app.activation.ConferenceBridgeRepository
import app.common.IncidentUiHelper
import app.common.KeyboardVisibility
import app.dialogs.ConferenceBridgeDialog
import app.dialogs.ProgressDialogFragment
import app.dialogs.ToastHelper
import com.quabero.androidclient.networking.rest.IncidentPresetConferenceBridgeInfo
import com.quabero.androidclient.networking.rest.PresetConferenceBridgeInfo
import org.slf4j.LoggerFactory

class ConferenceBridgeAttachActivity : BaseActivity() {
    /**
     * Assigned in readIntentExtras; an empty string when the extra is missing.
     */
    private lateinit var incidentId: String
    /**
     * When true, selecting or creating a bridge hands the result back to the caller instead of
     * attaching it to an incident.
     */
    private var fromAddRespondersOrMic = false

    /**
     * Lazy, so getString runs only once the activity has a context; the same instance is shown and
     * later dismissed.
     */
    private val creatingDialog: ProgressDialogFragment by lazy {
        ProgressDialogFragment(getString(R.string.creating_conf_bridge))
    }

    private val retrievingDialog: ProgressDialogFragment by lazy {
        ProgressDialogFragment(getString(R.string.retrieving_conf_bridge))
    }

    private fun showAttachError(error: String?) {
        // Repository callbacks can arrive after the activity has started finishing, and a dialog
        // cannot be shown on a destroyed activity.
        if (!isFinishing && !isDestroyed) {
            val title = this.getString(R.string.error)
            // A null error falls back to the generic attach-failure text.
            val message = error ?: getString(R.string.error_attaching_conf_bridge)
            IncidentUiHelper.showOkDialog(this, title, message)
        }
    }

    private fun showBridgeAddedDialog(url: String?, phone: String?) {
        val title = this.getString(R.string.conference_bridge_added)
        val message =
            String.format(getString(R.string.conf_bridge_create_message), this.incidentId)
        // Each button is offered only when its value is non-null and non-empty.
        val hasUrl = url.isNullOrEmpty().not()
        val hasPhone = phone.isNullOrEmpty().not()
        val dialog = ConferenceBridgeDialog(
            title,
            message,
            hasUrl,
            hasPhone,
            {
                val testIntent = Intent(Intent.ACTION_VIEW)
                testIntent.data = Uri.parse(url ?: "")
                // If no installed app handles the URL, a toast is shown instead of letting
                // startActivity throw ActivityNotFoundException.
                if (testIntent.resolveActivity(packageManager) != null) {
                    startActivity(testIntent)
                } else {
                    ToastHelper.makeToast(
                        this,
                        "No Application Installed To Handle Request.",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            },
            {
                // Goes through BaseActivity's permission flow, so dialing may wait for the
                // CALL_PHONE grant.
                callPhone(phone ?: "")
            },
            {
                finish()
            }
        )

        if (!isFinishing && !isDestroyed)
            dialog.show(
                supportFragmentManager,
                "com.quabero.androidclient.widgets.dialogs.CreateConfBridgeSuccessDialogFragment"
            )
    }

    private fun attachPresetBridge(t: PresetConferenceBridgeInfo) {
        // progress dialog while the preset bridge is attached to the incident
        creatingDialog.show(supportFragmentManager, "CREATING_CONF_BRIDGE_DIALOG_TAG")

        // The repository takes a wrapper that carries only the preset's id.
        val incidentPresetBridge = IncidentPresetConferenceBridgeInfo(t.id)
        ConferenceBridgeRepository.updatePresetConferenceBridge(
            incidentId,
            incidentPresetBridge,
            { error ->
                logger.debug(error ?: "error attaching conference bridge info")
                // Both callbacks dismiss the progress dialog before showing the next dialog.
                creatingDialog.dismiss()
                showAttachError(error)
            },
            {
                logger.debug(it.body()?.toString() ?: "Empty successful response")
                creatingDialog.dismiss()
                // The URL and phone come from the chosen preset, not from the response body.
                showBridgeAddedDialog(t.url, t.phone)
            }
        )
    }

    private fun populateBridgeList(list: ArrayList<PresetConferenceBridgeInfo>?) {
        val container: LinearLayout = findViewById(R.id.conf_bridge_items_container)
        // Clearing first means a repeated call replaces the rows instead of adding duplicates; a
        // null list leaves the container empty.
        container.removeAllViews()
        list?.let { bridges ->
            for (b in bridges) {
                val itemView =
                    layoutInflater.inflate(R.layout.preset_conference_bridge_item, container, false)
                // The bridge id is stored on the row so that onPresetItemClicked can find the
                // bridge again.
                itemView.tag = b.id
                itemView.findViewById<TextView>(R.id.item_title_tv).text = b.name
                // Shows the URL, or the phone when the URL is null.
                itemView.findViewById<TextView>(R.id.item_secondary_tv).text =
                    b.url ?: b.phone
                itemView.setOnClickListener {
                    onPresetItemClicked(bridges, this, it)
                }
                container.addView(itemView)
            }
        }
    }

    private fun readIntentExtras() {
        this.supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Missing extras become an empty id and false.
        incidentId = intent?.extras?.getString("incident_id") ?: ""
        fromAddRespondersOrMic =
            intent?.extras?.getBoolean("from_add_responders_or_mic") ?: false
    }

    private fun selectPresetBridge(info: PresetConferenceBridgeInfo) {
        if (fromAddRespondersOrMic) {
            finishWithPresetBridge(info)
        } else {
            attachPresetBridge(info)
        }
    }

    private fun finishWithPresetBridge(info: PresetConferenceBridgeInfo) {
        KeyboardVisibility.hideKeyboard(this)
        // The bridge reaches the caller only through BridgeStateCache; the result carries no
        // intent data.
        BridgeStateCache.presetBridgeInfo = info
        setResult(Activity.RESULT_OK)
        finish()
    }

    /**
     * Receives event from [ConferenceBridgeCreateActivity]
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // Request code 19 is the one onCreateBridgeClicked uses to start
            // ConferenceBridgeCreateActivity.
            19 -> {
                if (resultCode == Activity.RESULT_CANCELED) {
                    // A cancelled create keeps this screen open and returns before the superclass
                    // sees the result.
                    return
                } else {
                    // A completed create is passed on as RESULT_OK, and this screen closes too.
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            }
        }
        // Other request codes reach BaseActivity, which handles code 0 itself.
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        KeyboardVisibility.hideKeyboard(this)
        // Back always reports RESULT_CANCELED, so the caller can tell that no bridge was chosen.
        setResult(Activity.RESULT_CANCELED)
        supportFinishAfterTransition()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_conference_bridge_attach)

        // The safe cast yields null if the view is missing or is not a Toolbar.
        val toolbar = findViewById<View>(R.id.conf_bridge_attach_toolbar) as? Toolbar
        setSupportActionBar(toolbar)
        // Runs after setSupportActionBar, so the up button is enabled on this toolbar's action
        // bar.
        readIntentExtras()

        findViewById<View>(R.id.custom_container)?.setOnClickListener { view ->
            onCreateBridgeClicked(this, view)
        }

        // progress dialog while the preset bridges are loaded
        retrievingDialog.show(supportFragmentManager, "LOADING_CONF_BRIDGE_DIALOG_TAG")

        // Both callbacks dismiss the loading dialog first; the failure path reports the error
        // through showAttachError.
        ConferenceBridgeRepository.fetchPresetConferenceBridges(
            { error ->
                retrievingDialog.dismiss()
                logger.debug(error ?: "error attaching conference bridge info")
                creatingDialog.dismiss()
                showAttachError(error)
            },
            {
                retrievingDialog.dismiss()
                populateBridgeList(it)
                logger.debug("fetchPresetConferenceBridges successful response")
                creatingDialog.dismiss()
            }
        )
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        // Depends on super.onCreateOptionsMenu having inflated the menu and assigned the item
        // fields.
        hideMenuItems()
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Every menu item, including the up arrow, acts as back.
        onBackPressed()
        return true
    }

    companion object {
        private val logger = LoggerFactory.getLogger(ConferenceBridgeAttachActivity::class.java)

        /**
         * Both branches start ConferenceBridgeCreateActivity with request code 19. In the
         * mode-flag case only the flag is sent; otherwise the incident id is passed.
         */
        private fun onCreateBridgeClicked(activity: ConferenceBridgeAttachActivity, view: View) {
            if (activity.fromAddRespondersOrMic) {
                val createIntent = Intent(
                    activity,
                    ConferenceBridgeCreateActivity::class.java
                )
                createIntent.putExtra("from_add_responders_or_mic", true)
                activity.startActivityForResult(
                    createIntent,
                    19
                )
            } else {
                val createIntent = Intent(
                    activity,
                    ConferenceBridgeCreateActivity::class.java
                )
                createIntent.putExtra("incident_id", activity.incidentId)
                activity.startActivityForResult(
                    createIntent,
                    19
                )
            }
        }

        private fun onPresetItemClicked(
            presetConferenceBridges: ArrayList<PresetConferenceBridgeInfo>,
            activity: ConferenceBridgeAttachActivity,
            view: View
        ) {
            // The tag holds the bridge id set in populateBridgeList; a null tag does nothing. The
            // whole list is scanned, so duplicate ids would select more than once.
            val bridgeId = view.tag as Int?
            bridgeId?.let {
                presetConferenceBridges.forEach { bridge ->
                    if (bridge.id == it) activity.selectPresetBridge(bridge)
                }
            }
        }
    }
}
