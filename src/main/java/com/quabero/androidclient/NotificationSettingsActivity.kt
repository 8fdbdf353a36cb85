/*
 * Builds a notification settings screen whose content comes from a Bundle made by createArguments
 * and passed inside the intent under bundleKey. onCreate copies that bundle into fields, inflates
 * one row per notification type and per sound type, and sets up the include-preview and
 * quick-actions rows from default SharedPreferences keys derived from the preview type. Each tap
 * writes the new value to SharedPreferences at once and updates the matching checkmark. A sound
 * row opens SoundSelectionActivity, and the sound list is rebuilt when it returns. A preview
 * fragment can cover the settings list, and isPreviewShown decides whether back removes that
 * fragment or finishes the activity with a result.
 */
package com.quabero.androidclient

import app.activity.NotificationStatus
import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.edit
import app.dialogs.ThemedAlertBuilder
import app.settings.NotificationSound
import app.settings.Feature.PreviewPreference.PREVIEW_ENABLED
import app.settings.Feature.PreviewPreference.QUICK_ACTIONS_ENABLED
import app.settings.Feature.PNPreviewType
import app.settings.Feature.Companion.preferenceKey
import app.teams.NotificationPreviewFragment

/**
 * All text and option lists shown here come from the incoming bundle, and all toggle state lives
 * in default SharedPreferences, so the fields hold no settings of their own.
 */
class NotificationSettingsActivity : VOBaseActivity() {

    private var title = ""
    private var notificationTypes = ArrayList<NotificationStatus>()
    private var soundTypes = ArrayList<NotificationSound>()
    private var previewTitle = ""
    private var previewSubtitle = ""
    private var notificationPreviewType: PNPreviewType? = null
    private var headerText = ""
    private var infoTitle = ""
    private var infoSubtitle = ""

    private var notificationOptionsLayout: LinearLayout? = null
    private var soundOptionsLayout: LinearLayout? = null
    private var quickActionsLayout: LinearLayout? = null
    private var includePreviewLayout: LinearLayout? = null
    private var previewNotificationsLayout: LinearLayout? = null

    private var infoMenuItem: MenuItem? = null
    /**
     * Set only by onClickPreviewNotification and cleared by handleBackNavigation, so it is true
     * exactly while the preview fragment hides settings_ll.
     */
    private var isPreviewShown = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the extra is missing, an empty Bundle is used, so the string fields fall back to "".
        val bundle = intent.getBundleExtra(bundleKey) ?: Bundle()

        title = bundle.getString(titleKey, "")
        notificationTypes = bundle.getSerializable(notificationArrayKey) as ArrayList<NotificationStatus>
        soundTypes = bundle.getSerializable(soundArrayKey) as ArrayList<NotificationSound>
        previewTitle = bundle.getString(previewTitleKey, "")
        previewSubtitle = bundle.getString(previewSubtitleKey, "")
        notificationPreviewType = bundle.getSerializable(notificationPreviewKey) as PNPreviewType
        headerText = bundle.getString(headerTextKey, "")
        infoTitle = bundle.getString(infoTitleKey, "")
        infoSubtitle = bundle.getString(infoSubtitleKey, "")

        setContentView(R.layout.activity_notification_settings)

        notificationOptionsLayout = findViewById(R.id.notification_option_ll)
        soundOptionsLayout = findViewById(R.id.sound_option_ll)
        quickActionsLayout = findViewById(R.id.quick_actions_ll)
        includePreviewLayout = findViewById(R.id.include_preview_ll)


        val toolbar = findViewById<Toolbar>(R.id.title_toolbar)
        toolbar.title = title
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        findViewById<TextView>(R.id.notification_settings_header_text)?.text = headerText
        findViewById<TextView>(R.id.include_preview_tv)?.text = previewTitle
        findViewById<TextView>(R.id.include_preview_subtitle_tv)?.text = previewSubtitle

        // With no notification types, the whole easy-notification section is hidden rather than
        // shown empty.
        if (notificationTypes.isEmpty()) {
            findViewById<LinearLayout>(R.id.easy_notification_options_ll).visibility = View.GONE
        }

        // Views are cleared before rows are added so the list is never duplicated.
        notificationOptionsLayout!!.removeAllViews()
        populateNotificationOptions(notificationTypes)

        soundOptionsLayout?.removeAllViews()
        populateSoundOptions(soundTypes)

        // The preview and quick-actions rows are set up only when a preview type was passed. Both
        // preferences default to true, so on a first visit with nothing stored both checkmarks
        // stay visible and the quick-actions row stays enabled.
        notificationPreviewType?. let { previewType ->
            //hide the check marks of disabled options
            val prefs = PreferenceManager.getDefaultSharedPreferences(this)
            val checkQuickMark = findViewById<ImageView>(R.id.checkmark_quick_action)
            if (!prefs.getBoolean(preferenceKey(previewType, QUICK_ACTIONS_ENABLED), true)) {
                checkQuickMark.visibility = View.GONE
            }

            val checkPreviewMark = findViewById<ImageView>(R.id.checkmark_preview)
            if (!prefs.getBoolean(preferenceKey(previewType, PREVIEW_ENABLED), true)) {
                checkPreviewMark.visibility = View.GONE
                // When preview is off, the quick-actions row is disabled and dimmed to half alpha,
                // the same look that disableQuickActions and onClickIncludePreview produce.
                quickActionsLayout?.isEnabled = false
                quickActionsLayout?.alpha = .5f
            }

            // For SCHEDULE the row is hidden and its preference is forced to false on every open.
            // The checkmark above was decided from the value read before this write.
            if (previewType == PNPreviewType.SCHEDULE) {
                quickActionsLayout?.visibility = View.GONE
                prefs.edit {
                    putBoolean(preferenceKey(previewType, QUICK_ACTIONS_ENABLED), false)
                }
            } else {
                quickActionsLayout?.visibility = View.VISIBLE
            }
        }

        previewNotificationsLayout = findViewById(R.id.preview_notifications_ll)

    }

    /**
     * Each row keeps its own local isNotificationToggled, captured by its click listener and
     * replaced by the return of onNotificationToggled, so repeated taps alternate. A missing key
     * reads as false, so the row starts unchecked.
     */
    private fun populateNotificationOptions(notificationTypes: ArrayList<NotificationStatus>) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        for (notificationType in notificationTypes) {
            val notificationView = layoutInflater.inflate(R.layout.item_notification_setting, null, false)
            notificationView.findViewById<TextView>(R.id.title)?.text = getString( notificationType.resourceId)

            var isNotificationToggled = false
            val checkmark = notificationView.findViewById<ImageView>(R.id.checkmark)
            if (prefs.getBoolean(notificationType.key, false)) {
                checkmark.visibility = View.VISIBLE
                isNotificationToggled = true
            }

            notificationView.setOnClickListener {
                isNotificationToggled = onNotificationToggled(prefs, notificationType, isNotificationToggled, checkmark)
            }
            notificationOptionsLayout?.addView(notificationView)
        }
    }

    /**
     * Stores the negation of the state passed in and returns it, so the caller must keep the
     * return value for the next tap. Example: false in → key written true, checkmark shown, true
     * returned.
     */
    private fun onNotificationToggled(prefs: SharedPreferences, notificationType: NotificationStatus, isNotificationToggled: Boolean, checkmark: ImageView): Boolean {
        prefs.edit {
            putBoolean(notificationType.key, !isNotificationToggled)
        }
        val toggle = !isNotificationToggled
        checkmark.visibility = if (toggle) View.VISIBLE else View.GONE
        return toggle
    }

    /**
     * Sound rows hold no state; each one only shows its label and opens the selection screen with
     * its sound type.
     */
    private fun populateSoundOptions(soundTypes: ArrayList<NotificationSound>) {
        for (soundType in soundTypes) {
            val view = layoutInflater.inflate(R.layout.item_sound_setting, null)
            val soundName = view.findViewById<TextView>(R.id.title)
            soundName?.text = getString( soundType.resourceId)
            view.setOnClickListener {
                onSoundOptionClicked(this@NotificationSettingsActivity, soundName, soundType, it)
            }
            soundOptionsLayout?.addView(view)
        }
    }

    /**
     * The row's current label becomes the title extra. The result comes back through
     * soundRequestCode in onActivityResult.
     */
    private fun onSoundOptionClicked(activity: NotificationSettingsActivity, soundName: TextView?, soundType: NotificationSound, view: View) {
        val intent = Intent(activity, SoundSelectionActivity::class.java)
        intent.putExtra(SoundSelectionActivity.getTitleExtra(), soundName?.text)
        intent.putExtra(SoundSelectionActivity.getSoundTypeExtra(), soundType)
        activity.startActivityForResult(intent, soundRequestCode)
    }

    /**
     * resultCode and data are ignored, so the list is rebuilt even when the selection screen was
     * cancelled.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == soundRequestCode) {
            //when we come back from the sound selection screen, rebuild the sound options
            soundOptionsLayout?.removeAllViews()
            populateSoundOptions(soundTypes)
        }
    }

    override fun onBackPressed() {
        handleBackNavigation()
    }

    /**
     * Both the system back button and the toolbar home item come here, so they behave the same.
     */
    private fun handleBackNavigation() {
        if(isPreviewShown) {
            // The pop runs at once, so the preview fragment is gone before the settings list is
            // made visible again.
            supportFragmentManager.popBackStackImmediate()
            findViewById<LinearLayout>(R.id.settings_ll).visibility = View.VISIBLE
            isPreviewShown = false
        } else {
            // The result carries an extra that names the settings subscreen. setResult comes
            // before finish so the caller receives it.
            val returnInt = Intent()
            returnInt.putExtra(
                    "com.quabero.androidclient.QuabeRoActivity.SUBSCREEN",
                    "com.quabero.androidclient.QuabeRoActivity.SUBSCREEN_SETTINGS")
            setResult(Activity.RESULT_OK, returnInt)
            finish()
        }
    }

    /**
     * Reads PREVIEW_ENABLED (default true), stores its negation, then updates the UI from the old
     * value. The preview checkmark is looked up inside v.
     */
    fun onClickIncludePreview(v: View) {
        notificationPreviewType?. let { previewType ->
            val prefs = PreferenceManager.getDefaultSharedPreferences(this)
            val previewEnabled = prefs.getBoolean(preferenceKey(previewType, PREVIEW_ENABLED), true)

            prefs.edit {
                putBoolean(preferenceKey(previewType, PREVIEW_ENABLED), !previewEnabled)
            }

            // Turning preview off also forces quick actions off through disableQuickActions.
            // Turning it back on re-enables the row at full alpha but leaves the quick-actions
            // preference false, so that checkmark stays hidden until tapped.
            if (previewEnabled) {
                quickActionsLayout?.let {
                    it.isEnabled = false
                    disableQuickActions()
                }
                val checkMark = v.findViewById<ImageView>(R.id.checkmark_preview)
                checkMark.visibility = View.GONE
            } else {
                quickActionsLayout?.isEnabled = true
                val checkMark = v.findViewById<ImageView>(R.id.checkmark_preview)
                checkMark.visibility = View.VISIBLE
                quickActionsLayout?.alpha = 1f
            }
        }
    }

    /**
     * Replaces fragment_container_preview with a preview fragment for the current type and records
     * a back-stack entry named notificationPreviewKey, which handleBackNavigation later pops.
     */
    fun onClickPreviewNotification(v: View) {
        notificationPreviewType?. let { previewType ->
            //advance to the preview notification fragment
            val fragment = NotificationPreviewFragment.newInstance(previewType)
            supportFragmentManager.beginTransaction()
                    .replace(R.id.fragment_container_preview, fragment)
                    .addToBackStack(notificationPreviewKey)
                    .commit()
            // The settings list is hidden instead of removed, so going back only needs to make it
            // visible again.
            findViewById<LinearLayout>(R.id.settings_ll).visibility = View.GONE
            isPreviewShown = true
        }
    }

    /**
     * Flips QUICK_ACTIONS_ENABLED (default true) and updates the checkmark inside v from the value
     * before the flip. Example: stored true → written false, checkmark hidden.
     */
    fun onClickQuickActions(v: View) {
        notificationPreviewType?. let { previewType ->
            val prefs = PreferenceManager.getDefaultSharedPreferences(this)
            val quickActionsEnabled = prefs.getBoolean(preferenceKey(previewType, QUICK_ACTIONS_ENABLED), true)

            prefs.edit {
                putBoolean(preferenceKey(previewType, QUICK_ACTIONS_ENABLED), !quickActionsEnabled)
            }

            val checkMark = v.findViewById<ImageView>(R.id.checkmark_quick_action)
            if (quickActionsEnabled) {
                checkMark.visibility = View.GONE
            } else {
                checkMark.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Writes false directly instead of toggling, so calling it twice is harmless. The checkmark is
     * looked up on the activity, not on a clicked view.
     */
    private fun disableQuickActions() {
        notificationPreviewType?. let { previewType ->
            val prefs = PreferenceManager.getDefaultSharedPreferences(this)
            prefs.edit {
                putBoolean(preferenceKey(previewType, QUICK_ACTIONS_ENABLED), false)
            }
            val checkMark = findViewById<ImageView>(R.id.checkmark_quick_action)
            checkMark.visibility = View.GONE
            quickActionsLayout?.alpha = .5f
        }
    }

    /**
     * The info action is hidden only for CHAT previews. The check is against the field set in
     * onCreate, which runs before the menu is built.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.vo_menu_notif_prefs, menu)
        infoMenuItem = menu.findItem(R.id.action_info)
        if (notificationPreviewType == PNPreviewType.CHAT) {
            infoMenuItem?.isVisible = false
        }
        return true
    }

    /**
     * Returns true for every item, including ids that match neither branch.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> handleBackNavigation()
            R.id.action_info -> showInfoDialog()
        }
        return true
    }

    /**
     * The dialog text is the infoTitle and infoSubtitle read from the bundle. Only the positive
     * button does anything; it opens KnowledgeBaseAndResourcesActivity.
     */
    private fun showInfoDialog() {
        val builder = ThemedAlertBuilder(this).apply {
            setTitle(infoTitle)
            setMessage(infoSubtitle)
            setPositiveButton(getString(R.string.learn_more)) { _, _ ->
                startActivity(Intent(QuabeRoApplication.appContext, KnowledgeBaseAndResourcesActivity::class.java))
            }
            setNegativeButton(getString(R.string.cancel)) { _, _ ->
                //noop
            }
        }
        builder.create().show()
    }

    /**
     * onCreate reads with the same keys that createArguments writes with. createArguments returns
     * only the inner bundle, so callers must put it into the intent under bundleKey themselves.
     */
    companion object {
        val titleKey = "com.quabero.androidclient.fragments.NotificationSettingsActivity.TITLE"
        val notificationArrayKey = "com.quabero.androidclient.fragments.NotificationSettingsActivity.NOTIFICATION_ARRAY"
        val soundArrayKey = "com.quabero.androidclient.fragments.NotificationSettingsActivity.SOUND_ARRAY"
        val previewTitleKey = "com.quabero.androidclient.fragments.NotificationSettingsActivity.PREVIEW_TITLE"
        val previewSubtitleKey = "com.quabero.androidclient.fragments.NotificationSettingsActivity.PREVIEW_SUBTITLE"
        val notificationPreviewKey = "com.quabero.androidclient.fragments.NotificationSettingsActivity.NOTIFICATION_PREVIEW"
        val headerTextKey = "com.quabero.androidclient.fragments.NotificationSettingsActivity.HEADER_TEXT"
        val infoTitleKey = "com.quabero.androidclient.fragments.NotificationSettingsActivity.INFO_TITLE"
        val infoSubtitleKey = "com.quabero.androidclient.fragments.NotificationSettingsActivity.INFO_SUBTITLE"
        val bundleKey = "com.quabero.androidclient.fragments.NotificationSettingsActivity.BUNDLE"
        /**
         * Matched against requestCode in onActivityResult to tell the sound-selection result apart
         * from others.
         */
        private val soundRequestCode = 10002

        /**
         * Parameter names differ from their keys: previewListHeader goes to headerTextKey,
         * notificationInfoHeader to infoTitleKey, and notificationInfo to infoSubtitleKey.
         */
        fun createArguments(title: String,
                            notificationArray: ArrayList<NotificationStatus>,
                            soundArray: ArrayList<NotificationSound>,
                            previewTitle: String,
                            previewSubtitle: String,
                            previewType: PNPreviewType,
                            previewListHeader: String,
                            notificationInfoHeader: String,
                            notificationInfo: String): Bundle {

            val args = Bundle().apply {
                putString(titleKey, title)
                // Lists and the preview type are stored as Serializable, and onCreate casts them
                // back to the same types.
                putSerializable(notificationArrayKey, notificationArray)
                putSerializable(soundArrayKey, soundArray)
                putString(previewTitleKey, previewTitle)
                putString(previewSubtitleKey, previewSubtitle)
                putSerializable(notificationPreviewKey, previewType)
                putString(headerTextKey, previewListHeader)
                putString(infoTitleKey, notificationInfoHeader)
                putString(infoSubtitleKey, notificationInfo)
            }
            return args
        }
    }
}
