/*
 * Tracks whether the kill-switch banner for a login error is showing and announces each change
 * with an app-wide broadcast. showLoginError skips a message the user dismissed through
 * ignoreWarning. Otherwise it shows the banner and schedules it to clear after 30 seconds on a
 * main-looper handler. hideKillSwitch clears the banner at once.
 */
package app.activation

import android.content.Intent
import android.os.Handler
import android.preference.PreferenceManager
import app.common.IncidentUiHelper
import com.quabero.androidclient.QuabeRoApplication
import com.quabero.androidclient.networking.vomessage.VOLoginErrorProperties

/**
 * Singleton for updating the state of the kill-switch banner.
 * Every state change is broadcast with [bannerStateAction].
 */
object KillSwitchNotifier {
    val bannerStateAction = "BROADCAST_KILL_SWITCH_BANNER_STATE_CHANGED"

    /**
     * Read by the banner after each broadcast; it changes only through the methods of this object.
     */
    var killSwitchActive = false
        private set
    var lastError: VOLoginErrorProperties? = null
        private set

    private val preferenceKey = "com.quabero.androidclient.KillSwitchLastWarningIgnore"
    private var handler: Handler? = null

    private fun isWarningIgnored(warning: String?): Boolean {
        val prefs = PreferenceManager.getDefaultSharedPreferences(QuabeRoApplication.appContext)
        var retval = false
        // Only one dismissed message is remembered at a time. Its key includes the app version, so
        // a dismissal stops matching once the version changes.
        if (prefs.contains(preferenceKey)) {
            val warningStr: String? = prefs.getString(preferenceKey, "XXX")
            if (warningStr == warning.buildIgnoreKey()) retval = true
        }
        return retval
    }

    private fun broadcastStateChange() {
        val broadcastMessage = Intent()
        broadcastMessage.action = bannerStateAction
        QuabeRoApplication.appContext.sendBroadcast(broadcastMessage)
    }

    fun ignoreWarning(warning: String?) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(QuabeRoApplication.appContext)
        val prefsEditor = prefs.edit()
        prefsEditor.putString(preferenceKey, warning.buildIgnoreKey())
        prefsEditor.apply()
    }

    fun showLoginError(props: VOLoginErrorProperties) {
        if (isWarningIgnored(props.message)) {
            return
        }
        lastError = props
        killSwitchActive = true
        broadcastStateChange()

        if (handler == null) {
            handler = Handler(QuabeRoApplication.appContext.mainLooper)
        }

        // Drops any pending clear, so each new error restarts the full 30-second window.
        handler?.removeCallbacksAndMessages(null)

        // The banner clears itself after 30 seconds
        handler?.postDelayed({
            killSwitchActive = false
            broadcastStateChange()
        }, 30000)
    }

    fun hideKillSwitch() {
        killSwitchActive = false
        broadcastStateChange()
    }

    /**
     * Joins version and message with a slash: version V and message m give "V/m", and a null
     * message gives "V/".
     */
    private fun String?.buildIgnoreKey(): String {
        return "${IncidentUiHelper.getVersionNameWithCode()}/${this ?: ""}"
    }
}
