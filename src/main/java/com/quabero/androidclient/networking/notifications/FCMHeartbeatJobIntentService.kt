/*
 * A WorkManager worker that, when run, sends two heartbeat broadcast intents and then reports
 * success. scheduleHeartbeat registers it through WorkScheduler, using the refresh interval in
 * seconds from FilterPrefs.
 */
package com.quabero.androidclient.networking.notifications

import app.activation.WorkScheduler
import android.content.Context
import android.content.Intent
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture
import com.quabero.androidclient.QuabeRoApplication
import app.settings.FilterPrefs
import java.util.concurrent.TimeUnit

class FCMHeartbeatJobIntentService(appContext: Context, params: WorkerParameters) : ListenableWorker(appContext, params) {

    companion object {
        /**
         * Schedules the interval based heartbeat job.
         */
        fun scheduleHeartbeat() {
            // The interval is read once when this is called, so a changed refresh setting only
            // takes effect after scheduling again.
            WorkScheduler.scheduleWork(
                FCMHeartbeatJobIntentService::class.java.name,
                FCMHeartbeatJobIntentService::class.java,
                FilterPrefs.getRefreshIntervalSeconds(QuabeRoApplication.appContext),
                TimeUnit.SECONDS
            )
        }
    }

    override fun startWork(): ListenableFuture<Result> {

        // The resolver runs on the calling thread and completes the future before it returns; its
        // own return value only serves as the future's debug label.
        return CallbackToFutureAdapter.getFuture(CallbackToFutureAdapter.Resolver<Result> { completer: CallbackToFutureAdapter.Completer<Result> ->
            applicationContext.sendBroadcast(Intent("com.google.android.intent.action.GTALK_HEARTBEAT"))
            applicationContext.sendBroadcast(Intent("com.google.android.intent.action.MCS_HEARTBEAT"))
            // Success is reported as soon as both broadcasts are sent, whether or not anything
            // handles them.
            completer.set(Result.success())
            Result.success()
        })



    }
}
