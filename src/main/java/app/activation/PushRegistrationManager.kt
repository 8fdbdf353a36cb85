package app.activation

import android.content.Context
import android.preference.PreferenceManager
import android.util.Log
import com.google.firebase.FirebaseApp
import com.google.firebase.iid.FirebaseInstanceId
import com.quabero.androidclient.QuabeRoApplication
import com.quabero.androidclient.networking.notifications.FCMHeartbeatJobIntentService
import java.io.IOException
import me.pushy.sdk.Pushy
import app.common.IncidentUiHelper
import app.push.PushRegistrationTask
import app.push.PushResetTask
import app.settings.Feature
import app.settings.FilterPrefs

/**
 * Handles push registration setup.
 */
object PushRegistrationManager {

    fun getStoredRegId(context: Context): String {
        // Reads the older key. A missing or null value comes back as an empty string.
        return IncidentUiHelper.getPreferences(context).getString(IncidentUiHelper.registrationIdOldKey, "") ?: ""
    }

    /**
     * Reads the flag from the default preferences. If the flag is unset, the provider is "gcm".
     */
    val pushProvider: String
        get() = if (PreferenceManager.getDefaultSharedPreferences(QuabeRoApplication.appContext).getBoolean(Feature.pushyEnabledKey(), false)) "pushy" else "gcm"


    /**
     * Gets the current registration ID for this application from shared preferences. If
     * there is none stored, or the app version has changed since it was stored, a new one
     * is fetched from Firebase and stored.
     *
     * @param c
     * application's context.
     * @return registration ID
     */
    fun getRegistrationId(c: Context): String {
        val prefs = IncidentUiHelper.getPreferences(c)

        val registrationId = prefs.getString(IncidentUiHelper.registrationIdKey, "")
        // An empty string is the default for a missing key, so it means no id was ever saved.
        if (registrationId!!.isEmpty()) {
            Log.i("GET_REG_ID", "Push: Device Registration not found.")
            return fetchAndStoreRegistrationId(c)
        }

        // MIN_VALUE never equals a real version code, so a missing stored version forces a new
        // fetch.
        val registeredVersion = prefs.getInt(IncidentUiHelper.appVersionKey, Integer.MIN_VALUE)
        val currentVersion = IncidentUiHelper.getAppVersionCode()
        if (registeredVersion != currentVersion) {
            Log.i("GET_REG_ID", "Push: App version changed.")
            return fetchAndStoreRegistrationId(c)
        }

        return registrationId
    }

    /**
     * Sync fetching instanceid.
     *
     * @param c
     * context
     * @return instanceid
     */
    private fun fetchAndStoreRegistrationId(c: Context): String {
        FirebaseApp.initializeApp(c)

        val instanceID = FirebaseInstanceId.getInstance().getToken()
        // The id is stored with the current version, so later calls reuse it until the version
        // changes.
        saveRegistrationId(c, instanceID)

        return instanceID ?: ""
    }

    fun startPushy() {
        PushResetTask().execute()
        // The reset task starts first, and this one passes true. refreshPushRegistration passes
        // false.
        PushRegistrationTask(true).execute()

        // Start Pushy
        Pushy.setEnterpriseConfig("https://push.example", "ssl://push.example:80", QuabeRoApplication.appContext)
        // The config is set before listen so that the connection uses these endpoints.
        Pushy.listen(QuabeRoApplication.appContext)
    }

    fun startHeartbeat() {
        val context = QuabeRoApplication.appContext
        // The heartbeat starts only once the first run has been marked done.
        if (FilterPrefs.isFirstRunDone(context))
            FCMHeartbeatJobIntentService.scheduleHeartbeat()
    }

    /**
     * Stores the registration ID and the app versionCode in the application's [SharedPreferences].
     *
     * @param c
     * context
     * @param registrationId
     * registration ID
     */
    fun saveRegistrationId(c: Context, registrationId: String?) {
        val prefs = IncidentUiHelper.getPreferences(c)

        val appVersion = IncidentUiHelper.getAppVersionCode()
        Log.d("STORE_REG_ID", "FCM: Saving regId on app version $appVersion")
        // The id and the version go into one edit, so they are saved as a pair. apply() writes in
        // the background.
        val editor = prefs.edit()
        editor.putString(IncidentUiHelper.registrationIdKey, registrationId)
        editor.putInt(IncidentUiHelper.appVersionKey, appVersion)
        editor.apply()
    }

    @Throws(IOException::class)
    fun deleteInstanceId() {
        FirebaseApp.initializeApp(QuabeRoApplication.appContext)
        FirebaseInstanceId.getInstance().deleteInstanceId()
    }

    fun refreshPushRegistration() {
        PushRegistrationTask(false).execute()
    }
}
