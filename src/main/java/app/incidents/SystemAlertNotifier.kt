package app.incidents

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.text.Html
import androidx.core.app.NotificationCompat
import app.broadcast.BroadcastSender
import app.settings.Feature
import com.quabero.androidclient.R
import com.quabero.androidclient.SplashActivity
import com.quabero.androidclient.networking.vomessage.Suspension

/**
 * Acts on a maintenance-mode start or end sent by the server: records whether maintenance mode is
 * on, tells the app (BroadcastSender.sendMaintenanceMode) and shows the message on the "System
 * Messages" notification channel.
 */
class SystemAlertNotifier(private val context: Context) {

    fun handleSuspension(suspension: Suspension) {
        // enabled: the whole company is in maintenance; active: any maintenance, for the company
        // or for some teams.
        val active = suspension.COMPANY_SUSPENDED || suspension.SUSPENDED_TEAM_LIST.isNotEmpty()
        context.getSharedPreferences(Feature.prefsName(), 0).edit()
            .putBoolean(Feature.maintenanceEnabledKey(), suspension.COMPANY_SUSPENDED)
            .putBoolean(Feature.maintenanceActiveKey(), active)
            .apply()
        BroadcastSender.sendMaintenanceMode(context)

        val text = Html.fromHtml(suspension.TEXT ?: "", Html.FROM_HTML_MODE_LEGACY).toString()
        val open = Intent(context, SplashActivity::class.java)
        open.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_quabero)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(text)
            .setAutoCancel(true)
            .setWhen(System.currentTimeMillis())
            .setContentIntent(PendingIntent.getActivity(context, NOTIFICATION_ID, open, PendingIntent.FLAG_IMMUTABLE))
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // One id, so a resume replaces the notice of the start.
        manager.notify(NOTIFICATION_ID, builder.build())
    }

    private companion object {
        const val CHANNEL_ID = "System Messages"
        const val NOTIFICATION_ID = 0x5A1E
    }
}
