package com.quabero.androidclient.networking.notifications

import app.activation.PushRegistrationManager
import android.os.Bundle
import android.util.Log
import androidx.preference.PreferenceManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.quabero.androidclient.QuabeRoApplication
import com.quabero.androidclient.networking.vomessage.VODeviceRegisterRequest
import app.notifications.NotificationHandler
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import timeformat.DateTimeFormats

/**
 * LOG lives in the companion object but is assigned in init, so each new service instance sets the
 * shared logger before any callback uses it.
 */
class VOFirebaseMessagingService : FirebaseMessagingService() {
    private val logTag: String = "FIREBASE_MESSAGE_TOKEN"

    init {
        LOG = LoggerFactory.getLogger(VOFirebaseMessagingService::class.java)
    }

    /**
     * Called when message is received.
     *
     * @param message The message received from FCM.
     */
    override fun onMessageReceived(message: RemoteMessage) {
        message.toIntent()?.let {
            val originalBundle = it.extras
            // Messages carrying "ti" take the call-invite path and return, so the notification is
            // shown once, with the formatted time, rather than twice.
            if (originalBundle != null && originalBundle.containsKey("ti")) {
                addCallInviteTime(originalBundle)
                return
            }

            NotificationHandler.showNotification(applicationContext, it.extras)
            LOG.debug("Received via FCM: $it")
        }
    }

    /**
     * Replaces the raw call invite time in the message with a formatted time and shows the notification
     */
    private fun addCallInviteTime(originalBundle: Bundle) {
        val message = originalBundle.getString("message", "")
        // The current-time default applies only when the stored "ti" value is null, because the
        // key is known to be present here.
        val invitedAtMillis =
            originalBundle.getString("ti", System.currentTimeMillis().toString())
        val dateFormatter = DateTimeFormats.forPattern("h:mm a")
        val time = dateFormatter.print(invitedAtMillis.toLong())

        // Every occurrence of the raw millis text in the message is swapped for the formatted
        // clock time, e.g. "invited at 1700000000000" becomes "invited at 3:13 PM" (the exact time
        // depends on the time zone).
        val notificationMessage = message.replace(invitedAtMillis, time, false)
        originalBundle.putString("message", notificationMessage)
        NotificationHandler.showNotification(applicationContext, originalBundle)
    }

    /**
     * Called when a new FCM token is issued. The token is saved and the device registered
     * unless pushes are delivered over the alternate channel.
     */
    override fun onNewToken(token: String) {
        Log.d(logTag, "Refreshed FCM token: $token")
        val preferences = PreferenceManager.getDefaultSharedPreferences(QuabeRoApplication.appContext)
        val pushOverAlternateChannel: Boolean = preferences.getBoolean(
            "PREF_KEY_NOTIFICATIONS_USE_ALT_PUSH_TOGGLE",
            false
        )

        // The token is saved and the device registered only when the alternate-push toggle is off,
        // which is the default.
        if (pushOverAlternateChannel.not()) {
            PushRegistrationManager.saveRegistrationId(
                QuabeRoApplication.appContext,
                token
            )
            VODeviceRegisterRequest().post()
        }
    }

    companion object {

        private lateinit var LOG: Logger
    }

}
