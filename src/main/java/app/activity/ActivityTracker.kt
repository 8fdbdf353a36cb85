/*
 * Keeps the last activity handed to the created, started or paused lifecycle callbacks and returns
 * it from getCurrentActivity. The resumed, stopped, save-state and destroyed callbacks leave the
 * stored reference unchanged.
 */
package app.activity

import android.app.Activity
import android.app.Application
import android.os.Bundle

class ActivityTracker : Application.ActivityLifecycleCallbacks {

    /**
     * Null until the first created, started or paused callback arrives, and replaced on each of
     * those afterwards.
     */
    private var currentActivity: Activity? = null

    fun getCurrentActivity(): Activity? {
        return currentActivity
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        currentActivity = activity
    }

    override fun onActivityDestroyed(activity: Activity) {
        // not needed
    }

    override fun onActivityPaused(activity: Activity) {
        currentActivity = activity
    }

    override fun onActivityResumed(activity: Activity) {
        // not needed
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        // not needed
    }

    override fun onActivityStarted(activity: Activity) {
        currentActivity = activity
    }

    override fun onActivityStopped(activity: Activity) {
        // not needed
    }
}
