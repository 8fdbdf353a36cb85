package com.quabero.androidclient.networking.notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.notifications.NotificationHandler
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Receives push notifications delivered through the Pushy service and
 * passes their extras on to [NotificationHandler].
 */
class PushyNotificationBroadcastReceiver : BroadcastReceiver() {

    /**
     * The logger lives in the companion, so building any instance sets it before onReceive can use
     * it.
     */
    init {
        logger = LoggerFactory.getLogger(PushyNotificationBroadcastReceiver::class.java)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The extras may be null and are passed on unchanged.
        NotificationHandler.showNotification(context, intent.extras)
        logger.debug("Received Push Via Pushy")
    }

    companion object {
        private lateinit var logger: Logger
    }
}
