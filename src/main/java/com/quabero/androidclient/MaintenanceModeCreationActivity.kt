/*
 * Lets the user give a purpose and a scope, either global or a chosen set of route keys, and then
 * starts maintenance mode through MaintenanceModeManager. onCreate binds the views and hands off
 * to initViews, which wires the purpose field, the two scope switches and the add-keys button.
 * Keys come back from RouteKeySelectActivity in onActivityResult, are kept in routeKeys and are
 * shown as closable pills. Tapping a pill removes it from both the set and the row. The start
 * action checks the input and passes a MaintenanceModeInfo to helper, hiding the action for two
 * seconds.
 */
package com.quabero.androidclient

import app.activation.MaintenanceModeManager
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.quabero.androidclient.widgets.VOButton
import app.common.ChipViewFactory
import app.common.IncidentUiHelper
import app.roster.MaintenanceModeInfo

class MaintenanceModeCreationActivity : BaseActivity(), MaintenanceModeManager.MaintenanceCallback {
    override fun onBackPressed() {
        navigateBack()
    }

    private lateinit var helper: MaintenanceModeManager
    private var gmmMenuItem: MenuItem?=null
    /**
     * Read from the launching intent. When true, the scope is locked to route keys and the switch
     * listeners are never attached.
     */
    private var hasGlobalMaintenance = false
    private lateinit var mmPurposeEditText: EditText
    private lateinit var rkSwitch : Switch
    private lateinit var globalSwitch : Switch
    private lateinit var routeKeyPills : LinearLayout
    private lateinit var addKeysButton : VOButton
    /**
     * Mirrors the pills on screen. Each picker result replaces the whole set, and each pill tap
     * removes one entry.
     */
    private var routeKeys = HashSet<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mm_create)

        val toolbar = findViewById<View>(R.id.mm_create_toolbar) as? Toolbar
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.enable_mm)
        hasGlobalMaintenance = intent.getBooleanExtra("HAS_GLOBAL_MM_KEY", false)

        helper = MaintenanceModeManager(this)
        mmPurposeEditText = findViewById(R.id.mm_purpose_et)
        rkSwitch = findViewById(R.id.rk_switch)
        globalSwitch = findViewById(R.id.global_switch)
        routeKeyPills = findViewById(R.id.route_key_pills)
        addKeysButton = findViewById(R.id.add_keys_button)

        initViews()
    }

    private val pillCloseListener = View.OnClickListener { v -> removeRouteKeyPill(v) }

    private fun removeRouteKeyPill(pill: View) {
        // Reads the key stored on the pill in onActivityResult, so the set and the row shrink
        // together.
        val targetSlug = pill.getTag(R.id.TARGET_SLUG_TAG_KEY) as String
        routeKeys.remove(targetSlug)
        routeKeyPills.removeView(pill)
    }

    private fun initViews() {
        // The text colour follows the app's dark-theme flag.
        mmPurposeEditText.setTextColor(ContextCompat.getColor(this, if (QuabeRoApplication.getInstance().isDarkThemeActive) R.color.grayLighter3 else R.color.quabero_black))
        rkSwitch.typeface = ResourcesCompat.getFont(this, R.font.splunk_data_sans)
        globalSwitch.typeface = ResourcesCompat.getFont(this, R.font.splunk_data_sans)

        mmPurposeEditText.addTextChangedListener(object: TextWatcher{
            override fun afterTextChanged(newChars: Editable) {

            }

            override fun beforeTextChanged(pChars: CharSequence, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(newChars: CharSequence, start: Int, before: Int, count: Int) {
                // The empty error is only a hint and does not block editing; the start action
                // checks for an empty purpose again.
                val isEmpty = newChars.isEmpty()
                if (isEmpty){
                    mmPurposeEditText.error = getString(R.string.mm_purpose_err)
                }
                // The field is cleared when its text equals the maintenance_mode string without
                // its first character. setText re-enters this watcher with empty text, which then
                // shows the empty error.
                if (newChars.toString() == getString(R.string.maintenance_mode).drop(1)) {
                    mmPurposeEditText.setText("")
                }
                // This fires only at exactly 50 characters. It shows the limit error and puts the
                // cursor at the end, but does not itself cut the text.
                if (newChars.length == 50) {
                    mmPurposeEditText.error = "There is a 50 character limit for the purpose."
                    mmPurposeEditText.setSelection(50)
                }
            }

        })

        // With global maintenance already active, global scope is switched off and disabled, and
        // route-key scope is forced on.
        if (hasGlobalMaintenance) {
            globalSwitch.isChecked = false
            globalSwitch.isEnabled = false
            globalSwitch.text = getString(R.string.mm_global_active)
            rkSwitch.isChecked = true
            rkSwitch.isEnabled = false
            addKeysButton.isEnabled = true
        } else {
            globalSwitch.setOnCheckedChangeListener { compoundButton, b -> onGlobalSwitchChanged(compoundButton,b)  }
            rkSwitch.setOnCheckedChangeListener { compoundButton, b -> onRouteKeySwitchChanged(compoundButton, b) }
        }

        addKeysButton.setOnClickListener { button -> openRouteKeySelect(button) }
    }

    /**
     * Keeps the two switches exclusive. Turning global on sets rkSwitch off, whose listener sets
     * global to true. Global is already true, so nothing changes and the chain stops there.
     */
    private fun onGlobalSwitchChanged(compoundButton: CompoundButton, b: Boolean){
        if (b) {
            rkSwitch.isChecked = false
            addKeysButton.isEnabled = false
        } else {
            rkSwitch.isChecked = true
            addKeysButton.isEnabled = true
        }
    }

    private fun onRouteKeySwitchChanged(compoundButton: CompoundButton, b: Boolean){
        // The global switch always takes the opposite state. Turning route keys off turns global
        // on, which in turn disables the add-keys button.
        globalSwitch.isChecked = !b
    }

    private fun openRouteKeySelect(button: View){
        val rushKeySelectIntent = Intent(this, RouteKeySelectActivity::class.java)
        // Sends the current set so the picker can show those keys as already chosen.
        rushKeySelectIntent.putExtra("PRESELECTED_ROUTE_KEYS_MM_KEY", routeKeys)
        startActivityForResult(rushKeySelectIntent, REQ_CODE_SELECT_ROUTE_KEYS)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?){
        // Any result that carries data replaces the selection. The pills are rebuilt from scratch
        // so the row matches the returned set exactly.
        if (REQ_CODE_SELECT_ROUTE_KEYS == requestCode && data != null) {
            routeKeyPills.removeAllViews()
            routeKeys = data.getSerializableExtra("SELECTED_ROUTE_KEYS_MM_KEY") as HashSet<String>
            for (routeKey in routeKeys) {
                val pillView = ChipViewFactory.inflateChip(this, routeKey, ChipViewFactory.ChipStyle.CS_CLOSABLE_ROUTE_KEY)
                pillView.setTag(R.id.TARGET_SLUG_TAG_KEY, routeKey)
                pillView.setOnClickListener(pillCloseListener)
                routeKeyPills.addView(pillView)
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onMaintenanceEnded(maintenanceModeInfo: MaintenanceModeInfo) {

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        hideMenuItems()
        gmmMenuItem = menu.findItem(R.id.action_start_gmm)
        gmmMenuItem?.isVisible = true
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {

            // Respond to the action bar's Up/Home button
            android.R.id.home -> {
                onBackPressed()
                return true
            }

            R.id.action_start_gmm -> {
                // A request needs global scope or at least one route key; otherwise an error
                // dialog is shown.
                if (globalSwitch.isChecked || (routeKeys.size > 0)) {
                    val maintenanceModeTriggerId = 0L
                    // The keys are copied into a new list, so later pill removals do not change
                    // the request.
                    val selectedRouteKeys = ArrayList(routeKeys)
                    val global = globalSwitch.isChecked
                    val purpose = mmPurposeEditText.text.toString()
                    if (purpose.isNotEmpty()){
                        // Hiding and disabling the action blocks repeat taps. It comes back after
                        // 2000 ms whatever the request's outcome.
                        gmmMenuItem?.isEnabled = false
                        gmmMenuItem?.isVisible = false
                        helper.startMaintenanceMode(this, MaintenanceModeInfo("", maintenanceModeTriggerId, "", selectedRouteKeys, global, purpose))
                        handler.postDelayed({ enableGmmMenuItems() }, 2000)
                    } else {
                        mmPurposeEditText.error = getString(R.string.mm_purpose_err)
                    }
               } else {
                    val errTitle = getString(R.string.error)
                    val error = getString(R.string.mm_route_key_warn)
                    IncidentUiHelper.showOkDialog(this, errTitle, error)
                }
                return true
            }


            else -> return super.onOptionsItemSelected(item)
        }
    }

    private fun enableGmmMenuItems() {
        gmmMenuItem?.isVisible = true
        gmmMenuItem?.isEnabled = true
    }

    override fun onRequestComplete() {
        super.onRequestComplete()
    }

    companion object {
        /**
         * Matches the picker's result to this screen in onActivityResult.
         */
        private val REQ_CODE_SELECT_ROUTE_KEYS = 14
    }
}
