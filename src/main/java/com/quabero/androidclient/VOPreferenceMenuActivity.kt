package com.quabero.androidclient

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.preference.PreferenceManager
import app.dialogs.ThemedAlertBuilder
import app.broadcast.ConnectionManager
import app.session.SocketManager
import app.settings.Feature
import app.settings.FilterPrefs
import app.timeline.mapper.DatabaseManager
import com.quabero.androidclient.networking.vomessage.VOLoginErrorProperties

/**
 * Preferences screen holding the resolved-items slider, the security switch and, when the feature
 * is available, the encryption switch.
 */
class VOPreferenceMenuActivity : VOBaseActivity() {
    companion object Companion{
        /**
         * The switch was initialised from Feature.securityPrefKey() in the default shared
         * preferences; its new state goes to FilterPrefs.isSecureScreens after a theme update
         * broadcast.
         */
        private fun onSecurityToggled(button: CompoundButton, isChecked: Boolean) {
            QuabeRoApplication.getInstance().broadcastThemeUpdate()
            FilterPrefs.isSecureScreens = isChecked
        }

        private fun dismissDialog(dialog: DialogInterface, id: Int) {
            dialog.dismiss()
        }

        private fun applyEncryptionChange(
            isChecked: Boolean,
            activity: VOPreferenceMenuActivity,
            dialog: DialogInterface,
            which: Int
        ) {
            // The open database (of the mode saved so far) is deleted and the choice saved before
            // logout starts. The splash screen opens once logout reports back.
            DatabaseManager.closeDatabase(FilterPrefs.isAlertEnabledForAccount)
            FilterPrefs.setAlertEnabledForAccount(isChecked)
            SocketManager.getInstance().logout(
                object : SocketManager.LoginCallback {
                    override fun onLoginSuccess() {
                        val splashIntent = Intent(activity.applicationContext, SplashActivity::class.java)
                        // CLEAR_TASK together with NEW_TASK removes every activity in the task, so
                        // the splash screen starts alone.
                        splashIntent.addFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        )
                        activity.startActivity(splashIntent)
                        QuabeRoActivity.setSelectedPage(QuabeRoActivity.Page2.PAGE_HOME)
                    }

                    // A logout error starts over at the splash screen too, since the setting is
                    // already saved and the database closed.
                    override fun onLoginError(errorProps: VOLoginErrorProperties) = onLoginSuccess()
                }
            )
        }

        private fun onEncryptToggled(
            activity: VOPreferenceMenuActivity,
            buttonView: CompoundButton,
            isChecked: Boolean
        ) {
            // The switch only asks here; nothing is stored until Continue is pressed in the
            // dialog.
            if (isChecked == FilterPrefs.isAlertEnabledForAccount) return
            activity.showEncryptConfirmation(isChecked)
        }
    }

    internal var refreshPending = false
    private var styleRes: Int = 0
    private var encryptAvailable = false
    private val handler = Handler()

    /**
     * Displays an [AlertDialog] with the message based on the current
     * encryption state.
     *
     * @param isChecked     whether encryption is to be turned on/off.
     * @return              whether the dialog was shown.
     */
    private fun showEncryptConfirmation(isChecked: Boolean): Boolean {
        val dialogBuilder = ThemedAlertBuilder(this)
        val title: String
        val message: String
        if (isChecked) {
            title = "Encrypt Data"
            message = "Continuing will log you out of Splunk On-Call and delete local data.  When next logging into Splunk On-Call your local data will be encrypted."
        } else {
            title = "Decrypt Data"
            message = "Continuing will log you out of Splunk On-Call and delete local data.  When next logging into Splunk On-Call your local data will no longer be encrypted."
        }
        dialogBuilder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(
                        R.string.dialog_positive_continue
                ) { dialog, which -> applyEncryptionChange(isChecked, this, dialog, which) }
                .setNegativeButton(
                        android.R.string.cancel
                ) { dialog, id ->
                    dismissDialog(dialog, id)
                    findViewById<Switch>(R.id.encrypt_switch).isChecked = !isChecked
                }

        val dialog = dialogBuilder.create()

        // Prevent the dialog from dismissing when touched outside
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
        // Always returns true.
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        // styleRes is read by the setContentView overrides, so it is chosen before super.onCreate
        // and before any of them can run.
        styleRes = if (QuabeRoApplication.getInstance().isDarkThemeActive) {
            R.style.VOPreferencesScreenStyleDark
        } else {
            R.style.VOPreferencesScreenStyle
        }

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_resolved_incidents_preference)
        val toolbar = findViewById<Toolbar>(R.id.title_toolbar)
        toolbar.title = getString(R.string.menu_preferences)
        setSupportActionBar(toolbar)
        val ab = supportActionBar
        ab?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            val data = Intent()
            data.putExtra("com.quabero.androidclient.QuabeRoActivity.SUBSCREEN",
                "com.quabero.androidclient.QuabeRoActivity.SUBSCREEN_SETTINGS")
            this.setResult(RESULT_OK, data)
            finish()
        }
        return true
    }

    /**
     * Set refreshPending when persisting setting, so that we can refresh
     * the app content if the user has set a higher limit.
     */
    override fun onPause() {
        super.onPause()
        // The flag is cleared first, so at most one refresh is requested per raise of the limit.
        if (refreshPending) {
            refreshPending = false
            ConnectionManager.updateNetworkStatus("ManualRefresh", true)
        }
    }

    /**
     * Starts listening for the user to change the value of their
     * ResolvedIncidents/ItemsPerPage preference.
     *
     * If user raises the value, then setting refreshPending to true for later.
     */
    override fun onResume() {
        super.onResume()
        val seekBar = findViewById<SeekBar>(R.id.resolvedToLoad_sb)
        val seekBarProgressLabelTv = findViewById<TextView>(R.id.countResolved_tv)
        val curItemsPerPage = FilterPrefs.getItemsPerPage(
                applicationContext
        )

        seekBarProgressLabelTv.text = curItemsPerPage.toString()
        seekBar.progress = curItemsPerPage

        // The thumb bounds only exist after layout, so the label is placed over the thumb by a
        // one-shot layout listener.
        seekBar.viewTreeObserver?.addOnGlobalLayoutListener(
            ThumbAlignListener(seekBarProgressLabelTv, seekBar)
        )
        seekBar.setOnSeekBarChangeListener(
                SeekProgressListener(
                        seekBarProgressLabelTv, this
                )
        )

        val securitySettings = findViewById<Switch>(R.id.security_switch)
        val securityPreferences =
            PreferenceManager.getDefaultSharedPreferences(applicationContext)
        // A missing key reads as off.
        val securityEnabled = securityPreferences.getBoolean(Feature.securityPrefKey(), false)
        securitySettings.isChecked = securityEnabled
        securitySettings.setOnCheckedChangeListener { buttonView, isChecked ->
            onSecurityToggled(
                buttonView,
                isChecked
            )
        }

        val encryptContainer = findViewById<LinearLayout>(R.id.encrypt_ll)
        val encryptSwitch = findViewById<Switch>(R.id.encrypt_switch)
        encryptAvailable = FilterPrefs.isFeatureEnabled(Feature.Flag.mobileencryptionavailable.name)

        // If encryption is unavailable the row is hidden. If it is required, the switch is forced
        // on and disabled with no listener. Otherwise a toggle asks for confirmation.
        if (encryptAvailable) {
            if (FilterPrefs.isFeatureEnabled(Feature.Flag.mobileencryptionrequired.name)) {
                //encryption mandated and cannot be turned off.
                encryptSwitch.isChecked = true
                encryptSwitch.isEnabled = false
            } else {
                //encryption optional and can be toggled on or off by user
                encryptSwitch.isChecked = FilterPrefs.isAlertEnabledForAccount
                encryptSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
                    onEncryptToggled(
                        this,
                        buttonView,
                        isChecked
                    )
                }
            }
        } else {
            //don't show at all if encryption not available
            encryptContainer.visibility = if (!encryptAvailable) View.GONE else View.VISIBLE
        }
    }

    /**
     * setTheme and a forced applyStyle both run before inflation, so the layout is built with the
     * light or dark preference style.
     */
    override fun setContentView(layoutResID: Int) {
        // Apply the theme before setting the content view
        setTheme(styleRes)
        theme.applyStyle(styleRes, true)
        super.setContentView(layoutResID)
    }

    override fun setContentView(view: View) {
        // Apply the theme before setting the content view
        setTheme(styleRes)
        theme.applyStyle(styleRes, true)
        super.setContentView(view)
    }

    override fun setContentView(view: View, params: ViewGroup.LayoutParams) {
        // Apply the theme before setting the content view
        setTheme(styleRes)
        theme.applyStyle(styleRes, true)
        super.setContentView(view, params)
    }
}
