package app.notifications

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.View
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import app.settings.Feature
import app.settings.FilterPrefs
import com.quabero.androidclient.R
import com.quabero.androidclient.SplashActivity
import com.quabero.androidclient.data.VOFileProvider
import com.quabero.androidclient.networking.notifications.NotificationBroadcastReceiver
import org.slf4j.LoggerFactory
import java.io.File
import java.util.Date

/**
 * Shows the push notifications that arrive through FCM or Pushy.
 *
 * A push carries the same short keys as the notification link that SplashActivity routes on: "t"
 * (type), "is" (incident ids), "a" (ack token), "u" (user), "c" (company), "r" (room), "s"
 * (sequence) and "message" (the text). Optional: "title", "phase" (TRIGGERED, ACKNOWLEDGED or
 * RESOLVED), "o11y" (an observability link opened by "Ack & Open") and, for on-call changes, "tp"
 * (the "Team : Policy" the change is about).
 *
 * The preview settings of the push's kind (Feature.PNPreviewType) decide the look: with the
 * preview on, incident pushes get their incident cards and on-call changes their schedule; off,
 * incident pushes get the short summary only. Quick actions (Ack and the card's buttons) come only
 * with the preview on and the quick actions on.
 */
object NotificationHandler {
    private val logger = LoggerFactory.getLogger(NotificationHandler::class.java)

    private const val LINK_AUTHORITY = "links.example"
    private const val FILE_PROVIDER_AUTHORITY = "com.quabero.androidclient.fileprovider"
    private val LINK_KEYS = listOf("t", "is", "a", "u", "c", "r", "s", "message")
    private const val POSTED_KEY = "com.quabero.androidclient.notifications.POSTED"

    /** Extra under which content and action intents carry the notification id. */
    val notificationIdKey: String
        get() = NotificationBroadcastReceiver.NOTIFICATION_ID_KEY

    /**
     * Turns a stored sound setting into a Uri a notification can play. A file:// sound (the copied
     * sounds) is handed out through the app's FileProvider and readable by the system UI; any other
     * Uri is used as it is.
     */
    fun parseSoundUri(context: Context, sound: String): Uri {
        val uri = Uri.parse(sound)
        if (uri.scheme != "file" || uri.path == null) {
            return uri
        }
        return try {
            val contentUri = VOFileProvider().toContentUri(context, FILE_PROVIDER_AUTHORITY, File(uri.path!!))
            context.grantUriPermission("com.android.systemui", contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            contentUri
        } catch (e: IllegalArgumentException) {
            logger.warn("Sound $sound is outside the shared paths", e)
            uri
        }
    }

    fun showNotification(context: Context, extras: Bundle?) {
        if (extras == null) {
            return
        }
        val type = extras.getString("t") ?: ""
        val message = extras.getString("message") ?: ""
        val title = extras.getString("title") ?: context.getString(R.string.app_name)
        val phase = NotificationUtils.IncidentPhase.values()
            .firstOrNull { it.name.equals(extras.getString("phase"), ignoreCase = true) }
            ?: NotificationUtils.IncidentPhase.TRIGGERED

        val link = Uri.Builder().scheme("https").authority(LINK_AUTHORITY).path("/n")
        for (key in LINK_KEYS) {
            extras.getString(key)?.let { link.appendQueryParameter(key, it) }
        }
        val data = link.build()

        // One notification per type and incidents (or room), so a later push about the same
        // incidents replaces the earlier one. Id 0 is kept for the ack result notices.
        val id = (type + "|" + (extras.getString("is") ?: extras.getString("r") ?: message)).hashCode()
            .let { if (it == 0) 1 else it }

        val previewType = when (type) {
            "ocon", "ocoff" -> Feature.PNPreviewType.SCHEDULE
            "@", "@@", "pc", "stakemsg" -> Feature.PNPreviewType.CHAT
            else -> Feature.PNPreviewType.INCIDENT
        }
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val preview = prefs.getBoolean(Feature.preferenceKey(previewType, Feature.PreviewPreference.PREVIEW_ENABLED), true)
        val quickActions = preview &&
            prefs.getBoolean(Feature.preferenceKey(previewType, Feature.PreviewPreference.QUICK_ACTIONS_ENABLED), true)

        val open = Intent(context, SplashActivity::class.java)
        open.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
        open.data = data
        open.putExtra(notificationIdKey, id)

        val cleared = Intent(context, NotificationBroadcastReceiver::class.java)
        cleared.action = "com.quabero.androidclient.fcm.NOTIFICATION_CLEARED"
        cleared.putExtra(NotificationBroadcastReceiver.NOTIFICATION_ID_KEY, id)

        val contentIntent = PendingIntent.getActivity(context, id, open,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val builder = NotificationCompat.Builder(context, channelFor(type, phase))
            .setSmallIcon(R.drawable.ic_stat_quabero)
            .setContentTitle(title)
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setAutoCancel(true)
            .setWhen(System.currentTimeMillis())
            .setContentIntent(contentIntent)
            .setDeleteIntent(PendingIntent.getBroadcast(context, id, cleared,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
        // Marks this post: a card that comes later updates it only while it is still the one shown under its id
        // (not closed by the user or acked, not replaced by a later push).
        val posted = System.nanoTime()
        builder.addExtras(Bundle().apply { putLong(POSTED_KEY, posted) })

        // Incidents that can still be acknowledged get "Ack", and "Ack & Open" when a link came along.
        if (quickActions && !extras.getString("a").isNullOrEmpty() && phase == NotificationUtils.IncidentPhase.TRIGGERED) {
            builder.addAction(R.drawable.ic_action_ack_noti, "Ack", actionIntent(context, id, id, "k", data, null))
            extras.getString("o11y")?.let { url ->
                builder.addAction(R.drawable.ic_action_ack_noti, "Ack & Open",
                    actionIntent(context, id + 1, id, "pao", data, url))
            }
        }

        val incidents = extras.getString("is")?.split(",")?.filter { it.isNotBlank() } ?: emptyList()
        val incidentPage = type == "pgi" || type == "pgis" || type == "rr"
        // Without the preview an incident page shows only its summary.
        if (incidentPage && incidents.isNotEmpty() && !preview) {
            builder.setCustomContentView(NotificationService.buildIncidentSummaryView(context, phase, incidents))
        }

        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.notify(id, builder.build())
        logger.debug("Showed notification $id of type $type")

        fun stillShown() = manager.activeNotifications.any { it.id == id && it.notification.extras.getLong(POSTED_KEY) == posted }
        val org = extras.getString("c") ?: FilterPrefs.getCompanyId()
        if (!preview || org.isEmpty()) {
            return
        }
        // Incident pages get the incident cards once their details have been fetched.
        if (incidentPage && incidents.isNotEmpty()) {
            val group = if (type == "pgis") NotificationUtils.NotificationGroup.INCIDENTWITHSNOOZE
                else NotificationUtils.NotificationGroup.INCIDENT
            NotificationService.fetchIncidents(org, incidents) { details ->
                if (details != null && details.incidents.isNotEmpty() && stillShown()) {
                    val cards = NotificationService.buildIncidentListView(context, phase, details, group)
                    bindCardButtons(context, cards, id, data, contentIntent, quickActions)
                    builder.setCustomBigContentView(cards)
                    builder.setOnlyAlertOnce(true)
                    manager.notify(id, builder.build())
                }
            }
        }
        // On-call changes get the schedule around now, and the text made from it.
        val teamPolicy = extras.getString("tp")
        if ((type == "ocon" || type == "ocoff") && !teamPolicy.isNullOrEmpty()) {
            val user = extras.getString("u") ?: FilterPrefs.getUsername()
            val now = Date()
            NotificationService.fetchSchedule(now, type, user, org) { schedule ->
                if (schedule != null && stillShown()) {
                    val text = NotificationService.buildNotificationText(schedule, user, teamPolicy, now, type) ?: message
                    builder.setContentText(text)
                    builder.setStyle(NotificationCompat.BigTextStyle().bigText(text))
                    builder.setCustomBigContentView(NotificationService.buildScheduleView(context, title, text, user, teamPolicy, now, schedule, type))
                    builder.setOnlyAlertOnce(true)
                    manager.notify(id, builder.build())
                }
            }
        }
    }

    /**
     * The buttons under the incident cards: Ack acknowledges like the "Ack" action, Snooze and
     * Reroute open the app on the snooze ("s") and reroute ("rr") routes of the same link, details
     * opens the app like a tap. Without quick actions only details stays.
     */
    private fun bindCardButtons(context: Context, cards: RemoteViews, id: Int, data: Uri, contentIntent: PendingIntent, quickActions: Boolean) {
        cards.setOnClickPendingIntent(R.id.view_details_button, contentIntent)
        if (!quickActions) {
            cards.setViewVisibility(R.id.ack_button, View.GONE)
            cards.setViewVisibility(R.id.snooze_button, View.GONE)
            cards.setViewVisibility(R.id.reroute_or_ack_and_join_button, View.GONE)
            return
        }
        cards.setOnClickPendingIntent(R.id.ack_button, actionIntent(context, id + 2, id, "k", data, null))
        cards.setOnClickPendingIntent(R.id.snooze_button, routeIntent(context, id + 3, id, data, "s"))
        cards.setOnClickPendingIntent(R.id.reroute_or_ack_and_join_button, routeIntent(context, id + 4, id, data, "rr"))
    }

    /** Opens the app on the link with its type replaced. */
    private fun routeIntent(context: Context, requestCode: Int, notificationId: Int, data: Uri, type: String): PendingIntent {
        val link = data.buildUpon().clearQuery()
        for (key in data.queryParameterNames) {
            link.appendQueryParameter(key, if (key == "t") type else data.getQueryParameter(key))
        }
        val intent = Intent(context, SplashActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
        intent.data = link.build()
        intent.putExtra(notificationIdKey, notificationId)
        return PendingIntent.getActivity(context, requestCode, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    private fun actionIntent(context: Context, requestCode: Int, notificationId: Int, action: String, data: Uri, o11yUrl: String?): PendingIntent {
        val intent = Intent(context, NotificationBroadcastReceiver::class.java)
        intent.action = action
        intent.data = data
        intent.putExtra(NotificationBroadcastReceiver.NOTIFICATION_ID_KEY, notificationId)
        if (o11yUrl != null) {
            intent.putExtra(NotificationBroadcastReceiver.O11Y_URL_KEY, o11yUrl)
        }
        return PendingIntent.getBroadcast(context, requestCode, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /** The channels made in QuabeRoApplication.createNotificationChannels. */
    private fun channelFor(type: String, phase: NotificationUtils.IncidentPhase): String {
        return when (type) {
            "@", "@@" -> "@Mentions"
            "ocon" -> "On-Call Changes"
            "ocoff" -> "Off-Call Changes"
            "stakemsg" -> "Stakeholder Messages"
            else -> if (phase == NotificationUtils.IncidentPhase.RESOLVED) "Resolved Incidents" else "Triggered Incidents"
        }
    }
}
