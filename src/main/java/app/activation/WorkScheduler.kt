package app.activation

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.quabero.androidclient.QuabeRoApplication
import java.util.UUID
import java.util.concurrent.TimeUnit

object WorkScheduler {
    private val workManager by lazy { WorkManager.getInstance(QuabeRoApplication.appContext) }

    /**
     * Schedules a periodic worker under the given unique name, replacing any worker
     * already scheduled under that name.
     * Runs without constraints and retries with exponential backoff.
     */
    fun scheduleWork(name: String, clazz: Class<out ListenableWorker>, triggerTime: Long, timeUnit: TimeUnit): UUID {
        val workRequestBuilder = PeriodicWorkRequest.Builder(clazz, triggerTime, timeUnit)
        // The backoff delay equals the period, e.g. 15 minutes gives a first retry after 15
        // minutes, then doubling. WorkManager clamps backoff to between 10 seconds and 5 hours.
        workRequestBuilder.setBackoffCriteria(BackoffPolicy.EXPONENTIAL, triggerTime, timeUnit)
        val constraints = Constraints.NONE
        workRequestBuilder.setConstraints(constraints)
        val work = workRequestBuilder.build()
        // REPLACE cancels any existing work under this name, including a running instance, before
        // enqueuing this one.
        workManager.enqueueUniquePeriodicWork(name, ExistingPeriodicWorkPolicy.REPLACE, work)
        return work.id
    }

    fun cancelWork(name: String) {
        workManager.cancelUniqueWork(name)
    }
}
