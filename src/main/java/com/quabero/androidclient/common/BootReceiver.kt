/*
 * After boot, asks every placed VOAppWidgetProvider instance to refresh by broadcasting the
 * standard widget update action with all their IDs. The provider handles that broadcast in
 * onUpdate by fetching data. The receiver uses the application's stored context rather than the
 * context passed in.
 */
package com.quabero.androidclient.common

import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import com.quabero.androidclient.QuabeRoApplication
import com.quabero.androidclient.data.VOAppWidgetProvider

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // Kotlin's nullable equals yields false for a null intent or action, so other broadcasts
        // are ignored.
        if (intent?.action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            val appWidgetManager =
                AppWidgetManager.getInstance(QuabeRoApplication.appContext)
            val appWidgetIds =
                appWidgetManager.getAppWidgetIds(ComponentName(QuabeRoApplication.appContext, VOAppWidgetProvider::class.java))
            val updateIntent =
                Intent(QuabeRoApplication.appContext, VOAppWidgetProvider::class.java)
            updateIntent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds)
            QuabeRoApplication.appContext.sendBroadcast(updateIntent)
        }
    }
}
