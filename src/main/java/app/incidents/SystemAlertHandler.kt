/*
 * Passes system-alert resume and suspend notifications to a new SystemAlertNotifier built from the
 * held context.
 */
package app.incidents

import android.content.Context
import com.quabero.androidclient.networking.vomessage.SystemAlertResumedNotify
import com.quabero.androidclient.networking.vomessage.SystemAlertSuspendedNotify

/**
 * Hands incoming system-alert suspend/resume messages to [SystemAlertNotifier].
 */
class SystemAlertHandler(private val mContext: Context) {

    fun onSystemAlertResumed(message: SystemAlertResumedNotify) {
        val alertResumed = message.PAYLOAD.SYSTEM_ALERT_RESUMED
        // A message without the alert payload is ignored.
        if (alertResumed != null) {
            // Resumed alerts go through handleSuspension, the same entry point used for suspended
            // ones.
            SystemAlertNotifier(mContext).handleSuspension(alertResumed)
        }
    }

    fun onSystemAlertSuspended(message: SystemAlertSuspendedNotify) {
        val alertSuspended = message.PAYLOAD.SYSTEM_ALERT_SUSPENDED
        if (alertSuspended != null) {
            SystemAlertNotifier(mContext).handleSuspension(alertSuspended)
        }
    }
}
