/*
 * Handles the actions a user triggers from a notification, such as dismissing it, acknowledging
 * incidents, opening an update link or opening an observability link. Action names are matched by
 * substring, and apart from the "cleared" case the checks are not exclusive, so an action that
 * matches several substrings runs each matching block in order. Both ack blocks read the token
 * ("a") and the incident ids ("is") from the intent's data URI and call ackIncident. ackIncident
 * sends the REST ack and passes the result to showNotification, which always posts under id 0. On
 * failure that notification carries an Ack button that sends the same action and URI back to this
 * receiver.
 */
package com.quabero.androidclient.networking.notifications

import app.activation.RestClient
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.preference.PreferenceManager
import android.text.TextUtils
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.quabero.androidclient.R
import com.quabero.androidclient.SplashActivity
import com.quabero.androidclient.QuabeRoApplication
import com.quabero.androidclient.networking.rest.AckActionService
import com.quabero.androidclient.networking.rest.json.AckAction
import app.notifications.NotificationHandler
import app.notifications.NotificationUtils
import org.slf4j.LoggerFactory
import retrofit2.Call
import retrofit2.Response
import settings.PreferenceKeys
import app.settings.ServerConfig
import app.settings.ServerConfig.ThemeColor

class NotificationBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val action:String? = intent.action
        val extras = intent.extras
        val data = intent.data

        // Without an action there is nothing to route, so the broadcast is ignored.
        if(action == null) {
            return
        }

        // Returns here so a dismissal never falls through to the ack or link blocks below.
        if(action.contains("com.quabero.androidclient.fcm.NOTIFICATION_CLEARED")) {
            NotificationUtils.onNotificationCleared(context, extras)
            return
        }

        // Case-sensitive substring test: any action containing a lowercase "k" acks, and the "pao"
        // block below acks on its own as well.
        if(action.contains("k")){
            val mNotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Id 0 is the id showNotification posts under, so this removes any earlier ack-result
            // notification, such as the failure notice whose Ack button led here.
            mNotificationManager.cancel(0)
            // This block needs a data URI; without one the non-null assertion throws.
            val token = data!!.getQueryParameter("a")
            val incidentIds = data.getQueryParameter("is")

            // A missing or empty token skips the ack entirely, so no result notification is shown.
            if (!TextUtils.isEmpty(token)) {
                // Null when the extra is absent, for example on retries built by addAckAction,
                // which set only the action and URI; the original notification is then not
                // cancelled by id.
                val notificationIdValueFromData = extras?.get(NOTIFICATION_ID_KEY) as Int?
                QuabeRoApplication.getInstance().getAnalytics().trackEvent("ackFromPush")
                ackIncident(token ?: "",
                    incidentIds,
                    QuabeRoApplication.appContext,
                    data,
                    action,
                    notificationIdValueFromData
                )
            }
        }

        if (action.contains("UPDATE_APP_ACTION")) {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Removes every notification this app has posted, not just the one that was tapped.
            manager.cancelAll()
            // NEW_TASK is required because a receiver's context is not an activity; clearing the
            // component and selector leaves resolution to the VIEW action and the URI.
            val updateAppLaunchIntent =
                Intent(Intent.ACTION_VIEW, data)
            updateAppLaunchIntent.addCategory(Intent.CATEGORY_BROWSABLE)
            updateAppLaunchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            updateAppLaunchIntent.setComponent(null)
            updateAppLaunchIntent.setSelector(null)
            ContextCompat.startActivity(context, updateAppLaunchIntent, null)
        }

        if(action.contains("pao")) {
            val mNotificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            mNotificationManager.cancel(0)

            // Ack incident(s) [if applicable]
            val token = data!!.getQueryParameter("a")
            val incidentIds = data.getQueryParameter("is")

            if (!TextUtils.isEmpty(token)) {
                val notificationIdValueFromData = extras?.get(NOTIFICATION_ID_KEY) as Int?
                QuabeRoApplication.getInstance().getAnalytics().trackEvent("ackFromPush")
                ackIncident(
                    token ?: "",
                    incidentIds,
                    QuabeRoApplication.appContext,
                    data,
                    action,
                    notificationIdValueFromData
                )
            }

            // Dismiss the status bar so that we see the app
            context.sendBroadcast(Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS"))

            // Open the observability link carried by the notification, if any
            var i: Intent
            // Without extras or a URL the ack and the dismissal still happen, but nothing is
            // opened.
            if (extras != null) {
                val o11yUrl = extras.getString(O11Y_URL_KEY)
                if (o11yUrl != null) {
                    val fixedEncodingUrl: String?
                    fixedEncodingUrl = o11yUrl.replace("&amp;", "&")
                    i = Intent(Intent.ACTION_VIEW,
                        Uri.parse(fixedEncodingUrl))
                    i.addCategory(Intent.CATEGORY_BROWSABLE)
                    i.setComponent(null)
                    i.setSelector(null)
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    ContextCompat.startActivity(context, i, null)
                }
            }
        }
    }


    /**
     * Sends the token to the delivery service; success and HTTP-error replies go to
     * AckResponseCallback, and a thrown failure shows a failure notification that offers the Ack
     * action again.
     */
    private fun ackIncident(token:String, incidentIds:String?, context:Context, uri:Uri, action:String, notificationId: Int?) {
        val retrofit = RestClient.createDeliveryRetrofit()
        val ackService = retrofit.create(AckActionService::class.java)
        val call = ackService.sendAckAction(token)
        RestClient.enqueue(null, call, AckResponseCallback(incidentIds, notificationId,this, context, uri, action),

            { call: Call<AckAction>, t: Throwable ->
                logger.debug("ERROR while trying to ack incident(s) via REST endpoint: /mobile/notification/{token}/ack\n ERROR: ${t.message}")
                showNotification(context, "Ack Failed", "Ack failed ${t.message}", "Action Failure", false, uri, action)
            })
    }


    /**
     * Implements Function2 so it can be passed where a response lambda is expected; it holds the
     * receiver so it can call the receiver's private showNotification.
     */
    private class AckResponseCallback(
        private val incidentIds: String?,
        private val notificationId: Int?,
        private val receiver: NotificationBroadcastReceiver,
        private val context: Context,
        private val uri: Uri,
        private val action: String
    ) :
        Function2<Call<AckAction>, Response<AckAction>, Unit> {
        override fun invoke(call: Call<AckAction>, response: Response<AckAction>) {
            if (response.isSuccessful) {
                val ackIdsStr: String
                val ackIds: List<String>?
                ackIds =
                    incidentIds?.split(",")
                val sb = StringBuilder()
                if (ackIds != null) {
                    for (id in ackIds) {
                        sb.append("#$id, ")
                    }
                }
                val joinedIds = sb.toString()
                // Cuts the comma from the trailing ", " separator
                ackIdsStr = if (ackIds != null) {
                    // For example, "12,13" builds "#12, #13, " (length 10); lastIndexOf gives 8
                    // and removing 8 until 9 leaves "#12, #13 " with a trailing space. An empty id
                    // string gives "# ".
                    joinedIds.removeRange(joinedIds.lastIndexOf(", "), joinedIds.length - 1)
                } else {
                    ""
                }
                logger.debug("QuabeRoActionsBroadcastReceiver: OK successfully ack'ed incident(s) via REST endpoint: /mobile/notification/{token}/ack")
                // Cancels the notification the user acted on, when its id was supplied in the
                // extras.
                if (notificationId != null) {
                    val mNotificationManager =
                        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    mNotificationManager.cancel(notificationId)
                }
                // The success notice only appears when the user has enabled success notifications;
                // see showNotification.
                receiver.showNotification(
                    context,
                    "Acked Successfully",
                    "Acked Successfully " + ackIdsStr,
                    "Action Success",
                    true,
                    uri,
                    action
                )
            } else {
                val statusCode = response.code()
                // Reads the error body as a string for display, or uses an empty string when there
                // is none.
                val responseString = response.errorBody()?.string() ?: ""
                receiver.showNotification(
                    context, "Ack failed", "Ack failed: ($statusCode) $responseString", "Action Failure", false, uri, action
                )
            }
        }

    }

    /**
     * Builds a broadcast back to this receiver with the same action and URI, so a tap re-enters
     * onReceive and runs the matching branch again. Extras are not copied, so the notification id
     * and the link URL are absent on that pass.
     */
    private fun addAckAction(context:Context, uri:Uri, actionId:Int, builder:NotificationCompat.Builder, action:String){
        val ackIntent = Intent(context, NotificationBroadcastReceiver::class.java)
        ackIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
        ackIntent.action = action
        ackIntent.data = uri
        // PendingIntents are matched by request code plus action, data and component, so different
        // URIs get separate Ack intents even though the code is always 0 here.
        val pendingIntent = PendingIntent.getBroadcast(context, actionId, ackIntent, PendingIntent.FLAG_IMMUTABLE)

        builder.addAction(R.drawable.ic_action_ack_noti, "Ack", pendingIntent)


    }


    /**
     * Posts the ack result under id 0 on the given channel, so each new result replaces the
     * previous one.
     */
    private fun showNotification(context:Context, title:String, message:String, channelId:String, actionSuccess:Boolean, uri:Uri, action:String) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)

        // Success notices are off by default: the preference falls back to false.
        if (actionSuccess && !prefs.getBoolean(PreferenceKeys.getShowSuccessNotificationsKey(), false)) {
            return
        }

        val builder = NotificationCompat.Builder(context)
        // Starts from the vibrate preference (default true); failures force it on below.
        var sound = prefs.getBoolean(PreferenceKeys.getVibrateKey(), true)

        if (!actionSuccess) {
            // Offer the ack action again when the ack did not go through
            addAckAction(context, uri, 0, builder, action)
            sound = true
        }

        val showAppIntent = Intent(context, SplashActivity::class.java)
        showAppIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
        showAppIntent.data = uri
        showAppIntent.putExtra(FROM_BACKGROUND_NOTIFICATION_KEY, true)
        // Tapping the notice opens SplashActivity with the same URI and the
        // background-notification flag set.
        builder.setContentIntent(PendingIntent.getActivity(context, 0, showAppIntent, PendingIntent.FLAG_IMMUTABLE))

        val sound1 = NotificationHandler.parseSoundUri(context, "content://settings/system/notification_sound")
        val largeIcon = BitmapFactory.decodeResource(
            QuabeRoApplication.appContext.getResources(), pickIconResource()
        )

            builder.setAutoCancel(true).setWhen(System.currentTimeMillis()).setSmallIcon(R.drawable.ic_stat_quabero)
                .setLargeIcon(largeIcon).setContentTitle(title).setContentText(message).setSound(sound1)

        builder.setColor(Color.RED)

        if (sound) {
            builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE)
        }
        // Both branches post the same notification; only API 26 and above set a channel id, which
        // notification channels require there.
        if (Build.VERSION.SDK_INT >= 26) {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            builder.setChannelId(channelId)
            val notification: Notification = builder.build()
            notificationManager.notify(0, notification)
        }else{
            val notification: Notification
            notification = builder.build()
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(0, notification)
        }
    
    }
    
    companion object {

        private val logger = LoggerFactory.getLogger(NotificationBroadcastReceiver::class.java)

        /**
         * Extra read in onReceive that holds the id of the notification to cancel after a
         * successful ack.
         */
        val NOTIFICATION_ID_KEY = "com.quabero.androidclient.networking.NOTIFICATION_ID_KEY"
        /**
         * Extra holding the observability URL that the "pao" branch opens after acking.
         */
        val O11Y_URL_KEY = "com.quabero.androidclient.networking.O11Y_URL"
        /**
         * Set to true on the intent that opens the app from a result notification.
         */
        val FROM_BACKGROUND_NOTIFICATION_KEY = "com.quabero.androidclient.networking.FROM_BACKGROUND_NOTIFICATION_KEY"

        /**
         * Determines the icon which should be used for notifications
         *
         * @return a drawable resource id
         */
        private fun pickIconResource(): Int {
            // Maps the build's theme to a launcher icon: ORANGE uses the prod icon, BLUE, GREEN
            // and PURPLE use their own icons, and any other theme falls back to red.
            return when {
                ServerConfig.getThemeForBuild() === ThemeColor.ORANGE -> R.mipmap.ic_stat_quabero_prod
                ServerConfig.getThemeForBuild() === ThemeColor.BLUE -> R.mipmap.ic_stat_quabero_blue
                ServerConfig.getThemeForBuild() === ThemeColor.GREEN -> R.mipmap.ic_stat_quabero_green
                ServerConfig.getThemeForBuild() === ThemeColor.PURPLE -> R.mipmap.ic_stat_quabero_purple
                else -> R.mipmap.ic_stat_quabero_red
            }
        }
    }
}
