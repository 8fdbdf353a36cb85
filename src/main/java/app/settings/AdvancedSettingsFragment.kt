/*
 * Builds the advanced settings screen from a preference XML and wires listeners for push delivery
 * options: an alternate-push switch shown only behind a feature flag, a keep-alive switch that
 * takes effect only after a warning dialog confirms it, a heartbeat interval list and a
 * reset-push-id entry. The keep-alive state decides which of the interval list and the reset-id
 * entry is visible. updateKeepAliveDependents applies that once when preferences are created and
 * again after each keep-alive change. Changes write shared preferences, reschedule or cancel
 * heartbeat work, and post device register or unregister requests. The callbacks of those requests
 * only log or show toasts.
 */
package app.settings

import android.Manifest
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.preference.SwitchPreferenceCompat
import app.activation.PushRegistrationManager
import app.activation.WorkScheduler
import app.common.IncidentUiHelper
import app.dialogs.ThemedAlertBuilder
import app.dialogs.ToastHelper
import com.google.firebase.iid.FirebaseInstanceId
import com.quabero.androidclient.R
import com.quabero.androidclient.QuabeRoActivity
import com.quabero.androidclient.QuabeRoApplication
import com.quabero.androidclient.networking.notifications.FCMHeartbeatJobIntentService
import com.quabero.androidclient.networking.vomessage.VODeviceRegisterRequest
import com.quabero.androidclient.networking.vomessage.VODeviceUnregisterRequest
import com.quabero.androidclient.networking.vomessage.VOMessage
import com.quabero.androidclient.networking.vomessage.VORequest

class AdvancedSettingsFragment: PreferenceFragmentCompat() {

    /**
     * Used by applyAlternatePush for the unregister request. Only onError does anything, logging
     * the error code at debug level.
     */
    class UnregisterCallback : VORequest.Callback {
        override fun onError(errorCode: Int, message: String, relatedMessage: VOMessage?, extraData: Any?) {
            QuabeRoActivity.getLogger().debug("deviceUnregisterRequest failed for: $errorCode")
        }

        override fun onSuccess(message: VOMessage?, extraData: Any?) {
            // Not in use
        }

        override fun onEvent(errorCode: Int, message: String, relatedMessage: VOMessage, extraData: Any) {
            // Not in use
        }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.pref_advanced)
        // Looked up once and captured by the click listener below. The later !! calls need the XML
        // to define a preference under this key.
        val alternatePush = findPreference<Preference>(Feature.getAlternatePushKey())

        findPreference<Preference>(Feature.getKeepAliveToggleKey())?.apply {
            setOnPreferenceClickListener {
                // The cast runs on every click and needs the alternate-push preference to be a
                // SwitchPreferenceCompat. Its checked state is only read here, not changed.
                val switchPreference = alternatePush as SwitchPreferenceCompat
                // Depending on isChecked of the alternate-push switch, this either restarts Pushy
                // registration or resets the push id.
                if (switchPreference.isChecked) {
                    PushRegistrationManager.startPushy()
                } else {
                    resetPushNotificationId()
                }
                // Returning true marks the click as handled.
                true
            }
        }

        if (FilterPrefs.isFeatureEnabled(Feature.FeatureFlag.androidalternatepush.name)) {
            alternatePush!!.setVisible(true)
            // The change listener runs before the new value is stored, so isChecked still holds
            // the old state and its negation is the new one. For example, turning an unchecked
            // switch on calls applyAlternatePush(true).
            alternatePush.setOnPreferenceChangeListener { p: Preference, o: Any ->
                // Listen for alternate push changes
                applyAlternatePush(!(p as SwitchPreferenceCompat).isChecked)
                // Returning true lets the switch keep the new value, which applyAlternatePush has
                // also written under the same key.
                true
            }
        } else {
            alternatePush!!.setVisible(false)
        }

        val keepAliveSwitch: SwitchPreferenceCompat? = findPreference(Feature.getKeepAliveSwitchKey())
        val intervalPref: ListPreference? = findPreference(Feature.getHeartbeatIntervalKey())

        keepAliveSwitch?.apply {
            // The value onKeepAliveChange returns decides whether the switch accepts the change.
            // It returns false when enabling, so the dialog can decide.
            setOnPreferenceChangeListener { p: Preference, o: Any ->
                onKeepAliveChange(this@AdvancedSettingsFragment, this, p, o)
            }
        }

        intervalPref?.apply {
            // The stored interval is matched as a decimal string against the list's entry values.
            // For example, 300 selects the entry whose value is "300".
            val heartbeatInterval = FilterPrefs.getRefreshIntervalSeconds(QuabeRoApplication.appContext)
            val prefIndex = findIndexOfValue(heartbeatInterval.toString())
            // findIndexOfValue gives -1 when no entry matches, so null is passed to setSummary instead of
            // indexing entries.
            setSummary(if (prefIndex != null && prefIndex >= 0) entries[prefIndex] else null)

            setOnPreferenceChangeListener { p: Preference, newValue: Any ->
                val context = p.context
                val newInterval = newValue.toString()
                val listPreference = p as ListPreference
                val index = listPreference.findIndexOfValue(newInterval)
                p.setSummary(if (index >= 0) listPreference.entries[index] else null)
                // Before first run is done, only the summary changes, though the list still stores
                // the value because the listener returns true.
                if (FilterPrefs.isFirstRunDone(context)) {
                    try {
                        // try to parse, and if we fail, just ignore it
                        if (newInterval.toInt() > 0) {
                            FilterPrefs.setRefreshInterval(context, newInterval)
                            FCMHeartbeatJobIntentService.scheduleHeartbeat()
                        }
                    } catch (e: NumberFormatException) {
                        // ignore any invalid input
                    }
                }
                true
            }
        }
        // Runs after all listeners are set, so visibility matches the saved keep-alive state when
        // the screen opens. Without the switch, no update happens.
        keepAliveSwitch?.run { updateKeepAliveDependents(isChecked) }
    }

    /**
     * Handles the keep-alive switch change. Enabling shows a warning and defers the change to
     * onKeepAliveWarningConfirmed. Disabling cancels heartbeat work, shows the reset-id entry,
     * hides the interval list and accepts the change. newValue must be a Boolean.
     */
    private fun onKeepAliveChange(fragment: AdvancedSettingsFragment, keepAliveToggle: SwitchPreferenceCompat, preference: Preference, newValue: Any): Boolean {
        val keepAlive = newValue as Boolean

        if (keepAlive) {
            // Enabling is rejected here and only applied once the user confirms the warning.
            ThemedAlertBuilder(fragment.activity!!)
                    .setTitle(R.string.preference_fcm_keepalive_heartbeat_warning_title)
                    .setIcon(R.drawable.alerts_and_states_warning)
                    .setMessage(R.string.preference_fcm_keepalive_heartbeat_warning_text)
                    .setNegativeButton("Cancel") { dialog, which -> onDialogCancel(dialog, which) }
                    .setPositiveButton("Continue") { dialog, which -> onKeepAliveWarningConfirmed(keepAliveToggle, keepAlive, fragment, dialog, which) }
                    .create().show()

            // Rejecting keeps the switch unchecked, so pressing Cancel leaves everything as it
            // was.
            return false
        } else {
            // Heartbeat work is cancelled under the heartbeat service's class name, the same
            // identifier used when it is scheduled through WorkScheduler.
            WorkScheduler.cancelWork(FCMHeartbeatJobIntentService::class.java.name)
        }
        fragment.updateKeepAliveDependents(keepAlive)
        return true
    }

    /**
     * Only reached from the Continue button of the enabling branch, so keepAlive is always true
     * here. It checks the switch, shows the interval list, hides the reset entry and schedules the
     * heartbeat.
     */
    private fun onKeepAliveWarningConfirmed(keepAliveToggle: SwitchPreferenceCompat?, keepAlive: Boolean, fragment: AdvancedSettingsFragment, dialog: DialogInterface, which: Int) {
        keepAliveToggle?.setChecked(keepAlive)
        fragment.updateKeepAliveDependents(keepAlive)
        FCMHeartbeatJobIntentService.scheduleHeartbeat()
    }

    /**
     * Moves the current registration id to the old-id key and removes the current key. It then
     * saves the current Firebase token as the new id and posts a register request. A toast reports
     * the result if the fragment is still attached.
     */
    private fun resetPushNotificationId() {
        val prefs = IncidentUiHelper.getPreferences(QuabeRoApplication.appContext)
        val editor = prefs.edit()
        // Falls back to an empty string when no id is stored, and that value is still copied to
        // the old-id key.
        val registrationId = prefs.getString(IncidentUiHelper.REGISTRATION_ID_KEY, "")
        editor.putString(IncidentUiHelper.REGISTRATION_ID_OLD_KEY, registrationId)
        editor.remove(IncidentUiHelper.REGISTRATION_ID_KEY)
        editor.apply()

        val token = FirebaseInstanceId.getInstance().getToken()
        PushRegistrationManager.saveRegistrationId(QuabeRoApplication.appContext, token)

        VODeviceRegisterRequest(object : VORequest.Callback {
            override fun onError(errorCode: Int, message: String, relatedMessage: VOMessage?, extraData: Any?) {
                // The response can arrive after the fragment is detached. In that case the
                // activity is null and no toast is shown.
                val activity = activity
                if (activity != null) {
                    ToastHelper.makeToast(activity, "Failed to rest push notification id.", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onSuccess(message: VOMessage?, extraData: Any?) {
                val activity = activity
                if (activity != null) {
                    ToastHelper.makeToast(activity, "Push notification id reset.", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onEvent(errorCode: Int, message: String, relatedMessage: VOMessage, extraData: Any) {
                // Not currently used
            }
        }).post()
    }

    /**
     * The reset-id preference must exist, because of the !!. It and the interval preference always
     * receive opposite setVisible values.
     */
    private fun updateKeepAliveDependents(keepAlive: Boolean) {
        val resetIdPref = findPreference<Preference>(Feature.getResetPushIdKey())
        val intervalPref: ListPreference? = findPreference(Feature.getHeartbeatIntervalKey())
        resetIdPref!!.setVisible(!keepAlive)
        resetIdPref.setIconSpaceReserved(false)
        // The interval step is skipped when the list preference is missing, while the reset entry
        // must exist.
        intervalPref?.setVisible(keepAlive)
    }

    /**
     * Unregisters the current registration id if one exists, stores the flag under the
     * alternate-push key, then switches provider. Enabling starts Pushy registration and may
     * request storage permissions. Disabling clears the stored id and posts a register request
     * without a callback.
     */
    private fun applyAlternatePush(enabled: Boolean) {
        val context = QuabeRoApplication.appContext

        // Skipped only when getRegistrationId returns null.
        PushRegistrationManager.getRegistrationId(context)?.also {
            VODeviceUnregisterRequest(it, UnregisterCallback()).post()
        }

        val pref = PreferenceManager.getDefaultSharedPreferences(context)
        val prefsEditor = pref.edit()
        prefsEditor.putBoolean(Feature.getAlternatePushKey(), enabled)
        prefsEditor.apply()

        if (enabled) {
            PushRegistrationManager.startPushy()
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                activity?.apply {
                    // The request asks for both read and write storage with request code 0. The
                    // result is delivered to the host activity.
                    ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE), 0)
                }
            }
        } else {
            // The stored id is cleared before the new register request is posted.
            PushRegistrationManager.saveRegistrationId(context, "")
            VODeviceRegisterRequest().post()
        }
    }

    /**
     * Dismissing leaves the keep-alive switch unchecked, because onKeepAliveChange already
     * rejected the change.
     */
    private fun onDialogCancel(dialog: DialogInterface, which: Int) {
        // no-op
    }
}
