/*
 * Finishes widget setup at once without showing a screen. It reads the widget id from the
 * launching intent, reports RESULT_OK with that id, queues FetchWidgetDataService work for it and
 * finishes.
 */
package com.quabero.androidclient

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.JobIntentService

import com.quabero.androidclient.networking.FetchWidgetDataService

/**
 * The configuration screen for the app widget.
 */
class WidgetConfigActivity : AppCompatActivity() {

    companion object {

    }

    /**
     * Stays invalid when the launching intent has no extras.
     */
    private var mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID

    private fun readAppWidgetId() {
        val bundle = intent.extras ?: return
        mAppWidgetId = bundle.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
    }

    private fun finishWithResult() {
        val resultValue = Intent()
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId)
        // RESULT_OK with the id tells the widget host to keep the new widget.
        setResult(Activity.RESULT_OK, resultValue)

        val intent = Intent(this, FetchWidgetDataService::class.java)
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId)
        // Every request here uses the same job id for this service.
        JobIntentService.enqueueWork(this, FetchWidgetDataService::class.java, 9999, intent)

        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        readAppWidgetId()
        finishWithResult()
    }
}
