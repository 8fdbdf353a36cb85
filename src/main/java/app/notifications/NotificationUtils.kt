package app.notifications

import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import com.quabero.androidclient.networking.notifications.NotificationBroadcastReceiver
import org.slf4j.LoggerFactory

/**
 * Phases, groups and dismissal handling shared by the push notifications.
 */
object NotificationUtils {
    private val logger = LoggerFactory.getLogger(NotificationUtils::class.java)

    /** The state of the incidents a push is about. */
    enum class IncidentPhase {
        TRIGGERED,
        ACKNOWLEDGED,
        RESOLVED
    }

    /** Which buttons an incident notification offers: INCIDENTWITHSNOOZE adds snooze and reroute. */
    enum class NotificationGroup {
        INCIDENT,
        INCIDENTWITHSNOOZE
    }

    /** The phase as shown after an incident's name, e.g. "Resolved". */
    fun formatPhase(phase: IncidentPhase): String {
        return when (phase) {
            IncidentPhase.TRIGGERED -> "Triggered"
            IncidentPhase.ACKNOWLEDGED -> "Acknowledged"
            IncidentPhase.RESOLVED -> "Resolved"
        }
    }

    /**
     * The user dismissed a push notification. Its id travels in the extras; the notification is
     * cancelled under that id, so a copy posted again under it does not stay behind.
     */
    fun onNotificationCleared(context: Context, extras: Bundle?) {
        val id = extras?.getInt(NotificationBroadcastReceiver.NOTIFICATION_ID_KEY, 0) ?: 0
        logger.debug("Notification cleared: id = $id")
        if (id != 0) {
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(id)
        }
    }
}
