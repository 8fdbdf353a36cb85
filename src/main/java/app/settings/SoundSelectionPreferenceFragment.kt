/*
 * Shows the sound settings for one notification type, passed in as an argument. They cover the
 * ringtone, the volume override switch, and, depending on the Android version, either vibrate and
 * LED switches or a link to the system channel settings. newInstance packs the title and type into
 * the arguments. onCreatePreferences reads the type into soundType and renames the generic
 * preferences from the XML to that type's own keys, so each screen reads and writes only its
 * type's values. soundType must be set before any key helper runs, because every helper switches
 * on it. A picked ringtone returns through onActivityResult. Changes to the override switch go
 * through a warning dialog before the switch changes.
 */
package app.settings

import android.annotation.TargetApi
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.preference.PreferenceManager
import android.preference.RingtonePreference
import android.provider.Settings
import android.text.TextUtils
import android.widget.Toast

import androidx.fragment.app.FragmentActivity
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat

import app.activation.DndManager
import app.common.RingtoneSummaries
import app.dialogs.ThemedAlertBuilder
import app.dialogs.ToastHelper

import com.kizitonwose.colorpreferencecompat.ColorPreferenceCompat
import com.quabero.androidclient.R
import com.quabero.androidclient.QuabeRoActivity
import com.quabero.androidclient.QuabeRoApplication

/**
 * Also registered as a shared preference listener type, but this class never subscribes itself, so
 * only the explicit listeners set in onCreatePreferences react to changes.
 */
class SoundSelectionPreferenceFragment : PreferenceFragmentCompat(), SharedPreferences.OnSharedPreferenceChangeListener
{
    // Null until onCreatePreferences reads it from the arguments. Each get/save helper falls back
    // to an empty key or no write while it is null.
    private var soundType: NotificationSound? = null
    private var overridePreference: SwitchPreferenceCompat? = null
    private var settingsPreference: Preference? = null
    private var ringtonePreference: Preference? = null
    private var vibratePreference: SwitchPreferenceCompat? = null
    private var ledPreference: ColorPreferenceCompat? = null
    // Override state read from storage when the screen is built. It is used only to set the
    // switch's initial checked state.
    private var overrideEnabled: Boolean = false

    companion object Factory {
        /**
         * Argument keys shared by newInstance, which writes them, and onCreatePreferences, which
         * reads them back. Both sides must use the same constants.
         */
        private val TITLE_KEY = "com.quabero.androidclient.fragments.SoundSelectionPreferenceFragment.TITLE"
        private val SOUND_TYPE_KEY = "com.quabero.androidclient.fragments.SoundSelectionPreferenceFragment.SOUND_TYPE"

        /**
         * Request code for the ringtone picker. onActivityResult ignores results carrying any
         * other code.
         */
        private val RINGTONE_REQUEST_CODE = 10001



        /**
         * Use this instead of the bare constructor: onCreatePreferences casts the sound type
         * argument to a non-null NotificationSound, so a fragment created without it fails when
         * the screen is built.
         */
        fun newInstance(title: String, soundType: NotificationSound): SoundSelectionPreferenceFragment
        {
            val fragment = SoundSelectionPreferenceFragment()
            val bundle = Bundle()
            bundle.putString(SoundSelectionPreferenceFragment.TITLE_KEY, title)
            bundle.putSerializable(SoundSelectionPreferenceFragment.SOUND_TYPE_KEY, soundType)
            fragment.arguments = bundle
            return fragment
        }

        /**
         * Cancel handlers need no body: onOverrideChanged returns false, so the switch keeps its
         * old state unless a positive button changes it.
         */
        private val onCancelVolumeOverride = { dialog: DialogInterface, which: Int ->  }

        private val onCancelDndOverride = { dialog: DialogInterface, which: Int -> }

        /**
         * Positive action of the permission dialog. It first sets the switch to the requested
         * value, then sends the user to the system screen for granting Do Not Disturb policy
         * access. That screen exists only from Android 6 on.
         */
        private val openDndPolicySettings = { preference: Preference, newValue: Boolean, soundSelectionPreferenceFragment: SoundSelectionPreferenceFragment, dialog: DialogInterface, which: Int ->
            (preference as SwitchPreferenceCompat).isChecked = newValue
            //Open the settings where the user can grant DND policy access to this app
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
               val activity = soundSelectionPreferenceFragment.requireActivity()
               DndManager.openNotificationPolicySettings(activity)
            }
        }

        /**
         * The isAdded check keeps the link from opening when the dialog outlives the fragment's
         * attachment to its activity.
         */
        private val openLearnMore = { soundSelectionPreferenceFragment: SoundSelectionPreferenceFragment, uri: Uri, activity: FragmentActivity, dialog: DialogInterface, which: Int ->
            //Open support URL
            if (soundSelectionPreferenceFragment.isAdded) {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = uri
                activity.startActivity(intent)
            }
        }

        /**
         * Positive action of the volume warning. It stores the new override value under the
         * current type's key and then checks the switch, which the change listener itself declined
         * to do.
         */
        private val confirmOverride = { soundSelectionPreferenceFragment: SoundSelectionPreferenceFragment,
                                        passedInValue: Boolean,
                                        preference: Preference,
                                        dialog: DialogInterface,
                                        which: Int ->

            soundSelectionPreferenceFragment.saveOverrideEnabled(passedInValue)
            (preference as SwitchPreferenceCompat).isChecked = passedInValue
        }

        /**
         * The dialog and which parameters are unused; they only let this match the button listener
         * shape used at the call site.
         */
        private fun openChannelSettings(channelId: String, activity: FragmentActivity, dialog: DialogInterface, which: Int) {
            val intent = Intent()
            intent.setAction(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, QuabeRoApplication.getInstance().packageName)
            intent.putExtra(Settings.EXTRA_CHANNEL_ID, channelId)
            activity.startActivity(intent)
        }
    }

    // Turns a stored value into a summary. For a RingtonePreference, an empty string means silent;
    // otherwise the URI is resolved to a ringtone title, with no summary if it can't be resolved.
    // Any other preference shows the raw string. Returning true lets the framework accept the
    // change.
    private val updateSummary = Preference.OnPreferenceChangeListener { preference, o ->
        val stringValue = o.toString()

        if (preference is RingtonePreference) {
            if (TextUtils.isEmpty(stringValue)) {
                preference.setSummary(R.string.pref_ringtone_silent)
            } else {
                val ringtone = RingtoneManager.getRingtone(preference.context, Uri.parse(stringValue))
                if (ringtone == null) {
                    preference.summary = null
                } else {
                    preference.summary = ringtone.getTitle(preference.context)
                }
            }
        } else {
            preference.summary = stringValue
        }
        true
    }

    // Every branch returns false, so the framework never flips or persists the switch itself. The
    // switch changes only where this code sets isChecked directly: in confirmOverride, in
    // openDndPolicySettings, or in the turn-off branch.
    private val onOverrideChanged =
        Preference.OnPreferenceChangeListener { preference, o ->

            val fragment = this
            val newValue = o as Boolean
            if (newValue) {

                var hasDoNotDisturbPermission = true

                // Before Android 6 there is no policy access to check, so the permission counts as
                // granted.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    val mNotificationManager =  fragment.requireActivity().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    hasDoNotDisturbPermission = mNotificationManager.isNotificationPolicyAccessGranted
                }

                //warn user volume will change
                val activity = fragment.activity

                //Decide Which knowledge base article to direct to based on device software version
                var toLink = fragment.getString(R.string.vo_knowledgebase_volume_override_URL)
                // Picks the most specific help article. For example, API 26 or higher gets the
                // Android 8 link, 24–25 the Android 7 link, 23 the Android 6 link, and anything
                // lower keeps the general link.
                val sdkVersion =  Build.VERSION.SDK_INT
                if (sdkVersion >= Build.VERSION_CODES.O) {              //Android 8
                    toLink = fragment.getString(R.string.vo_knowledgebase_volume_override_android8_URL)
                } else if (sdkVersion >= Build.VERSION_CODES.N) {       //Android 7
                    toLink = fragment.getString(R.string.vo_knowledgebase_volume_override_android7_URL)
                } else if (sdkVersion >= Build.VERSION_CODES.M) {       //Android 6
                    toLink = fragment.getString(R.string.vo_knowledgebase_volume_override_android6_URL)
                }

                val uri = Uri.parse(toLink)

                var dialogStyle = R.style.MainDialogTheme
                if (QuabeRoApplication.getInstance().isDarkThemeActive) {
                    dialogStyle = R.style.MainDialogThemeDark
                }

                // With no attached activity, no dialog is shown, and the switch stays off because
                // the listener returns false.
                if (activity != null) {
                    // On Android 8 and up, both dialog variants get an extra warning appended to
                    // their message text.
                    val addlSoundWarning = if (sdkVersion>=Build.VERSION_CODES.O){
                                            activity.getString(R.string.oreo_override_system_remove_channel_sound)
                                            } else{
                                                ""
                                            }

                    val warningDlg = ThemedAlertBuilder(activity, dialogStyle)
                    warningDlg.setIcon(R.drawable.alerts_and_states_warning)


                    // If access is already granted, the dialog confirms the volume change.
                    // Otherwise it explains the missing permission, and its Continue button leads
                    // to the policy settings instead of saving the value.
                    if(hasDoNotDisturbPermission){
                        warningDlg.setTitle(R.string.override_system_volume_warning_dlg_title)
                        warningDlg.setMessage(activity.getString(R.string.override_system_volume_warning_dlg_text) + addlSoundWarning)
                        warningDlg.setNegativeButton("Cancel", onCancelVolumeOverride)
                        warningDlg.setPositiveButton("Continue" ){ dialog, which -> confirmOverride(fragment, newValue, preference, dialog, which) }
                    }
                    else{
                        warningDlg.setTitle(R.string.permission_explanation_modify_do_not_disturb_dlg_title)
                        warningDlg.setMessage(activity.getString(R.string.permission_explanation_modify_do_not_disturb_dlg_text)+ addlSoundWarning)
                        warningDlg.setNegativeButton("Cancel", onCancelDndOverride)
                        warningDlg.setPositiveButton("Continue") { dialog, which -> openDndPolicySettings(preference, newValue, fragment, dialog, which) }
                    }

                    warningDlg.setNeutralButton(activity.getString(R.string.learn_more)) { dialog, which -> openLearnMore(fragment, uri, activity, dialog, which) }

                    val dialog = warningDlg.create()

                    dialog.show()
                }
            } else {
                //user has turned off this setting so no warning is needed

                (preference as SwitchPreferenceCompat).isChecked = newValue

                // Only on Android 8 and up is the channel checked and the disabled state saved.
                // The key passed on is the override key assigned in onCreatePreferences, which
                // ensureChannelNotificationsEnabled maps to a channel.
                if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                    val channelId = preference.getKey()
                    fragment.ensureChannelNotificationsEnabled(channelId)
                    fragment.saveOverrideEnabled(newValue)
                }
            }
            false
        }

    // Each lookup helper below maps soundType to that type's storage key, returning an empty
    // string when soundType is null.
    private fun getVibrateKey(): String {
        return when(soundType) {
            NotificationSound.TRIGGERED -> PrefKeys.vibrateEnabledKeyTriggered
            NotificationSound.RESOLVE -> PrefKeys.vibrateEnabledKeyResolve
            NotificationSound.MENTIONS -> PrefKeys.vibrateEnabledKeyMentions
            NotificationSound.ON_CALL -> PrefKeys.vibrateEnabledKeyOnCall
            NotificationSound.OFF_CALL -> PrefKeys.vibrateEnabledKeyOffCall
            NotificationSound.STAKEHOLDER -> PrefKeys.vibrateEnabledKeyStakeholder
            else -> ""
        }
    }

    private fun getLedColorKey(): String {
        return when(soundType) {
            NotificationSound.TRIGGERED -> PrefKeys.ledColorKeyTriggered
            NotificationSound.RESOLVE -> PrefKeys.ledColorKeyResolve
            NotificationSound.MENTIONS -> PrefKeys.ledColorKeyMentions
            NotificationSound.ON_CALL -> PrefKeys.ledColorKeyOnCall
            NotificationSound.OFF_CALL -> PrefKeys.ledColorKeyOffCall
            NotificationSound.STAKEHOLDER -> PrefKeys.ledColorKeyStakeholder
            else -> ""

        }
    }

    // Writes the color under the current type's LED key. Any type without a branch leaves storage
    // unchanged, though apply still runs on the empty edit.
    private fun saveLedColor(color: Int) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
        val editor = prefs.edit()
        when(soundType) {
            NotificationSound.TRIGGERED -> editor.putInt(PrefKeys.ledColorKeyTriggered, color)
            NotificationSound.RESOLVE -> editor.putInt(PrefKeys.ledColorKeyResolve, color)
            NotificationSound.MENTIONS -> editor.putInt(PrefKeys.ledColorKeyMentions, color)
            NotificationSound.ON_CALL -> editor.putInt(PrefKeys.ledColorKeyOnCall, color)
            NotificationSound.STAKEHOLDER -> editor.putInt(PrefKeys.ledColorKeyStakeholder, color)
            else -> {}
        }
        editor.apply()
    }

    // Despite its name, this returns the override preference key for the current type. That key is
    // used both to rename the switch and as the ringtone preference's dependency.
    private fun getOverrideSummary(): String {

        return when(soundType){
            NotificationSound.TRIGGERED -> PrefKeys.overrideEnabledKeyTriggered
            NotificationSound.RESOLVE -> PrefKeys.overrideEnabledKeyResolve
            NotificationSound.MENTIONS -> PrefKeys.overrideEnabledKeyMentions
            NotificationSound.ON_CALL -> PrefKeys.overrideEnabledKeyOnCall
            NotificationSound.OFF_CALL -> PrefKeys.overrideEnabledKeyOffCall
            NotificationSound.STAKEHOLDER -> PrefKeys.overrideEnabledKeyStakeholder
            else -> ""
        }
    }

    // Same per-type dispatch as saveLedColor. A type without a branch stores nothing.
    private fun saveOverrideEnabled(enable: Boolean) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
        val editor = prefs.edit()
        when(soundType) {
            NotificationSound.TRIGGERED -> editor.putBoolean(PrefKeys.overrideEnabledKeyTriggered, enable)
            NotificationSound.RESOLVE -> editor.putBoolean(PrefKeys.overrideEnabledKeyResolve, enable)
            NotificationSound.MENTIONS -> editor.putBoolean(PrefKeys.overrideEnabledKeyMentions, enable)
            NotificationSound.ON_CALL -> editor.putBoolean(PrefKeys.overrideEnabledKeyOnCall, enable)
            NotificationSound.STAKEHOLDER -> editor.putBoolean(PrefKeys.overrideEnabledKeyStakeholder, enable)
            else -> {}
        }
        editor.apply()
    }

    private fun saveVibrateEnabled(enable: Boolean) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
        val editor = prefs.edit()
        when(soundType) {
            NotificationSound.TRIGGERED -> editor.putBoolean(PrefKeys.vibrateEnabledKeyTriggered, enable)
            NotificationSound.RESOLVE -> editor.putBoolean(PrefKeys.vibrateEnabledKeyResolve, enable)
            NotificationSound.MENTIONS -> editor.putBoolean(PrefKeys.vibrateEnabledKeyMentions, enable)
            NotificationSound.ON_CALL -> editor.putBoolean(PrefKeys.vibrateEnabledKeyOnCall, enable)
            NotificationSound.STAKEHOLDER -> editor.putBoolean(PrefKeys.vibrateEnabledKeyStakeholder, enable)
            else -> {}
        }
        editor.apply()
    }

    private fun getRingtoneKey(): String {
        return when(soundType) {
            NotificationSound.TRIGGERED -> PrefKeys.ringtoneKeyTriggered
            NotificationSound.RESOLVE -> PrefKeys.ringtoneKeyResolve
            NotificationSound.MENTIONS -> PrefKeys.ringtoneKeyMentions
            NotificationSound.ON_CALL -> PrefKeys.ringtoneKeyOnCall
            NotificationSound.OFF_CALL -> PrefKeys.ringtoneKeyOffCall
            NotificationSound.STAKEHOLDER -> PrefKeys.ringtoneKeyStakeholder
            else -> ""

        }
    }

    // Uses the application context, so it can still write after the fragment loses its activity.
    // The key comes from getRingtoneKey, which matches the key given to the ringtone preference.
    // Storing an empty string records a silent choice.
    private fun saveRingtoneUri(uri: String) {
        val prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(QuabeRoApplication.appContext)
        val editor = prefs.edit()

        if (soundType != null) {
            editor.putString(getRingtoneKey(), uri)
            editor.apply()
        }
    }

    // Android 8 and up load a layout with a channel settings entry. Older versions load one with
    // vibrate and LED preferences, which are wired at the end of this method.
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            setPreferencesFromResource(R.xml.pref_sounds_o, rootKey)
        else
            setPreferencesFromResource(R.xml.pref_sounds, rootKey)

        // Throws if the sound type argument is missing or of another type. This is why newInstance
        // is required.
        soundType = arguments?.get(SoundSelectionPreferenceFragment.SOUND_TYPE_KEY) as NotificationSound
        overridePreference = findPreference<SwitchPreferenceCompat>("OverridePreference")
        ringtonePreference = findPreference("RingtonePreference")

        //Key the custom sound preferences by sound type so they read and persist that type's values
        overridePreference?.key = getOverrideSummary()
        ringtonePreference?.key = getRingtoneKey()

        overridePreference?.onPreferenceChangeListener = onOverrideChanged

        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity)

        // The default is false, so a type with no stored value starts with the override switch
        // off.
        overrideEnabled = when(soundType){
            NotificationSound.TRIGGERED -> sharedPrefs.getBoolean(PrefKeys.overrideEnabledKeyTriggered, false)
            NotificationSound.RESOLVE -> sharedPrefs.getBoolean(PrefKeys.overrideEnabledKeyResolve, false)
            NotificationSound.MENTIONS -> sharedPrefs.getBoolean(PrefKeys.overrideEnabledKeyMentions, false)
            NotificationSound.ON_CALL -> sharedPrefs.getBoolean(PrefKeys.overrideEnabledKeyOnCall, false)
            NotificationSound.OFF_CALL -> sharedPrefs.getBoolean(PrefKeys.overrideEnabledKeyOffCall, false)
            NotificationSound.STAKEHOLDER -> sharedPrefs.getBoolean(PrefKeys.overrideEnabledKeyStakeholder, false)
            else -> false
        }

        overridePreference?.isChecked = overrideEnabled

        //The ringtone is chosen through the system ringtone picker intent
        val ringtone = initRingtonePreference(findPreference(getRingtoneKey()))
        // Replaces the summary set inside initRingtonePreference with one built from the stored
        // ringtone value and this type's vibrate key.
        ringtonePreference?.let {
            it.summary = RingtoneSummaries.summary(it, ringtone, getVibrateKey(), requireActivity())
        }
        ringtonePreference?.onPreferenceClickListener = Preference.OnPreferenceClickListener {

            val intent = Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION)
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true)
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true)
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, Settings.System.DEFAULT_NOTIFICATION_URI)
            // With no stored value, the picker preselects the system notification sound. A stored
            // empty string means the user chose silent, so no URI is preselected.
            val existingValue = sharedPrefs.getString(ringtonePreference?.key, "content://settings/system/notification_sound")
            if (existingValue != null) {
                if (existingValue.isEmpty()) {
                    //Select "Silent"
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, null as Parcelable?)
                } else {
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(existingValue))
                }
            } else {
                //No stored value, so use the default
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Settings.System.DEFAULT_NOTIFICATION_URI)
            }
            // Some devices have no activity for the picker intent. In that case a short toast
            // replaces the picker, and the click still counts as handled.
            try {
                startActivityForResult(intent, SoundSelectionPreferenceFragment.RINGTONE_REQUEST_CODE)
            } catch (e: ActivityNotFoundException) {
                ToastHelper.makeToast(requireContext(),
                        getString(R.string.no_ringtone_picker),
                        Toast.LENGTH_SHORT).show()
            }
            return@OnPreferenceClickListener true
        }

        // The title comes from the arguments, with a fixed fallback. The up button is enabled only
        // when the host is the app's own activity type.
        if (activity is QuabeRoActivity) {
            val title = arguments?.getString(SoundSelectionPreferenceFragment.TITLE_KEY)

            val actionBar = (activity as QuabeRoActivity).supportActionBar
            actionBar?.title = title ?: "Sound Settings"
            actionBar?.setDisplayHomeAsUpEnabled(true)
            actionBar?.setHomeButtonEnabled(true)
        }

        // The dependency makes the ringtone preference enabled only while this type's override
        // switch is on. The settings entry is renamed to the channel name and opens the system
        // page for that channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ringtonePreference?.dependency = getOverrideSummary()
            settingsPreference = findPreference("SettingsPreference")
            settingsPreference?.key = getNotificationChannelName()
            settingsPreference?.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                val intent = Intent()
                intent.action = Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity?.packageName)
                intent.putExtra(Settings.EXTRA_CHANNEL_ID, getNotificationChannelName())
                startActivity(intent)
                return@OnPreferenceClickListener true
            }
        }

        // Before Android 8, vibrate and LED are kept per type in app storage. They default to on
        // and green when nothing is stored. Each change listener writes the value itself and
        // returns true so the widget updates.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            vibratePreference = findPreference<SwitchPreferenceCompat>("VibratePreference")
            ledPreference = findPreference<ColorPreferenceCompat>("LedPreference")
            vibratePreference?.key = getVibrateKey()
            ledPreference?.key = getLedColorKey()
            vibratePreference?.isChecked = sharedPrefs.getBoolean(getVibrateKey(), true)
            vibratePreference?.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { preference, newValue ->
                val vibrateEnabled = newValue as Boolean
                saveVibrateEnabled(vibrateEnabled)
                return@OnPreferenceChangeListener true
            }
            ledPreference?.value = sharedPrefs.getInt(getLedColorKey(), Color.GREEN)
            ledPreference?.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { preference, newValue ->
                val ledColor = newValue as Int
                saveLedColor(ledColor)
                return@OnPreferenceChangeListener true
            }
        }
    }

    // A null intent, for example when the picker is dismissed, stores nothing. A null picked URI
    // means silent was chosen and is stored as an empty string. Otherwise, the summary becomes the
    // ringtone's title and the URI string is saved.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == SoundSelectionPreferenceFragment.RINGTONE_REQUEST_CODE) {
            if (data != null) {
                val ringtone = data.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
                if (ringtone != null) {
                    val pickedRingtone = RingtoneManager.getRingtone(context, ringtone)
                    ringtonePreference?.summary = pickedRingtone?.getTitle(context)
                    saveRingtoneUri(ringtone.toString())
                } else {
                    // "Silent" was selected
                    saveRingtoneUri("")
                }
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, s: String?) {
        TODO("not implemented")
    }

    // Sets up the summary listener and an initial summary from the stored value, defaulting to the
    // system notification sound URI. It returns that value, or an empty string when no preference
    // was found under the key.
    private fun initRingtonePreference(ringtonePref: Preference?): String {
        if (ringtonePref != null) {
            ringtonePref.onPreferenceChangeListener = updateSummary
            val prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(ringtonePref.context)
            val defaultValue = "content://settings/system/notification_sound"
            val value = prefs.getString(ringtonePref.key, defaultValue) ?: defaultValue
            updateSummary.onPreferenceChange(ringtonePref, value)
            return value
        }
        return ""
    }

    // These strings serve as notification channel IDs: the settings intent and the channel lookup
    // pass them directly. They must match the IDs the channels were created with.
    @TargetApi(Build.VERSION_CODES.O)
    private fun getNotificationChannelName(): String {
        return when(soundType) {
            NotificationSound.TRIGGERED -> "Triggered Incidents"
            NotificationSound.RESOLVE -> "Resolved Incidents"
            NotificationSound.MENTIONS -> "@Mentions"
            NotificationSound.ON_CALL -> "On-Call Changes"
            NotificationSound.OFF_CALL -> "Off-Call Changes"
            NotificationSound.STAKEHOLDER -> "Stakeholder Messages"
            else -> ""
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private fun ensureChannelNotificationsEnabled(channelID: String){

        // Starts from the current type's channel. A recognised override key then replaces it, and
        // any other key keeps that default.
        var channelName = getNotificationChannelName()

        val mNotifyManager = QuabeRoApplication.appContext.getSystemService(android.content.Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
        //Map the override preference key to its notification channel ID
        when (channelID){
            PrefKeys.overrideEnabledKeyTriggered -> channelName = "Triggered Incidents"
            PrefKeys.overrideEnabledKeyMentions -> channelName = "@Mentions"
            PrefKeys.overrideEnabledKeyResolve -> channelName = "Resolved Incidents"
            PrefKeys.overrideEnabledKeyStakeholder -> channelName = "Stakeholder Messages"
        }

        // The channel is read as the system holds it now, so the user's own edits in system
        // settings are what get checked.
        val ch = mNotifyManager.getNotificationChannel(channelName)
        val sound:Uri? = ch.sound
        val importance = ch.importance

        // A warning is shown when the channel is below high importance or has no sound. For
        // example, a channel at default importance triggers the dialog even if it has a sound.
        if(importance < NotificationManager.IMPORTANCE_HIGH || sound == null){

            val activity = activity
            if (activity != null) {
                // The dialog button opens the settings for the same channel that was just checked.
                val finalChannelID = channelName
                val warningDlg = ThemedAlertBuilder(activity)
                warningDlg.setTitle(R.string.warning)
                warningDlg.setMessage(activity.getString(R.string.notification_channels_issue))
                warningDlg.setPositiveButton (R.string.bottom_nav_settings){ dialog, which -> openChannelSettings(finalChannelID, activity, dialog, which) }
                val dialog = warningDlg.create()
                dialog.show()
            }
            //show dialog saying we need to fix this.
            //if user confirms, bring them to the notification settings for this channel
        }
    }


}
