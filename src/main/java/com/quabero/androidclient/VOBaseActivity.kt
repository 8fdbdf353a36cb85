/*
 * Base activity that applies the chosen theme, optional screenshot blocking and app-activity
 * tracking for its subclasses. onCreate sets FLAG_SECURE from FilterPrefs, registers two app-local
 * receivers and picks the light or dark theme, except in SplashActivity. The theme receiver
 * reapplies the theme and recreates the activity when the finish action arrives. The secure
 * receiver toggles FLAG_SECURE on each broadcast. Lifecycle callbacks report this activity's
 * random id to AppActiveManager as started or stopped, and onDestroy unregisters both receivers.
 */
package com.quabero.androidclient

import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import app.broadcast.AppActiveManager
import app.settings.FilterPrefs
import java.util.UUID

abstract class VOBaseActivity : AppCompatActivity() {

    private var themeReceiver: ThemeChangeReceiver? = null
    private var secureReceiver: SecureFlagReceiver? = null
    var isDarkTheme: Boolean = false
    /**
     * Tracks whether FLAG_SECURE is set. SecureFlagReceiver flips it on each broadcast instead of
     * reading a value from the intent.
     */
    var isSecure: Boolean = false
    /**
     * Random per-instance id that ties this activity's started and stopped reports together in
     * AppActiveManager.
     */
    private var activityId = UUID.randomUUID().toString()
    private var isActive = true

    protected val isOtherAppOnTop: Boolean
        get() {
            val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // Looks at this app's own process importance; when it is not in the foreground,
            // another app counts as on top.
            val info = ActivityManager.RunningAppProcessInfo()
            ActivityManager.getMyMemoryState(info)
            return info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (FilterPrefs.isSecureScreens) {
            isSecure = true
            window.setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
            )
        }
        themeReceiver = ThemeChangeReceiver().also {
            // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
            ContextCompat.registerReceiver(
                this, it, IntentFilter(finishAction), ContextCompat.RECEIVER_NOT_EXPORTED
            )
        }
        secureReceiver = SecureFlagReceiver().also {
            ContextCompat.registerReceiver(
                this, it, IntentFilter(secureAction), ContextCompat.RECEIVER_NOT_EXPORTED
            )
        }

        // SplashActivity keeps whatever theme it already has, and its isDarkTheme stays false.
        if (this !is SplashActivity) {
            isDarkTheme = QuabeRoApplication.getInstance().isDarkThemeActive

            if (isDarkTheme) {
                setTheme(R.style.AppThemeDark)
                // Applying the style with force true overrides attributes the current theme object
                // already holds, not only unset ones.
                theme.applyStyle(R.style.AppThemeDark, true)
            } else {
                setTheme(R.style.AppTheme)
                theme.applyStyle(R.style.AppTheme, true)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        AppActiveManager.getInstance().onActivityStopped(activityId)
        unregisterReceiver(themeReceiver)
        unregisterReceiver(secureReceiver)
    }

    override fun onPause() {
        super.onPause()
        // Started and stopped are each reported at two lifecycle points (onStart and onResume,
        // onPause and onStop), so AppActiveManager gets repeated calls for the same id.
        AppActiveManager.getInstance().onActivityStopped(activityId)
    }

    override fun onResume() {
        super.onResume()
        // An IllegalArgumentException from AppActiveManager is logged and swallowed here so
        // resuming continues; the same call in onStart has no guard.
        try {
            AppActiveManager.getInstance().onActivityStarted(activityId)
        } catch (e: IllegalArgumentException) {
            Log.d("MOB-2384:onResume Crash", e.getStackTrace().toString())
        }
    }

    override fun onStart() {
        super.onStart()
        AppActiveManager.getInstance().onActivityStarted(activityId)
    }

    override fun onStop() {
        super.onStop()
        AppActiveManager.getInstance().onActivityStopped(activityId)
    }

    private inner class ThemeChangeReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == finishAction) {
                Log.d("SETTINGS UPDATE THEME", "Activity: ${context.javaClass.simpleName}")

                isDarkTheme = QuabeRoApplication.getInstance().isDarkThemeActive

                if (isDarkTheme) {
                    setTheme(R.style.AppThemeDark)
                    theme.applyStyle(R.style.AppThemeDark, true)
                } else {
                    setTheme(R.style.AppTheme)
                    theme.applyStyle(R.style.AppTheme, true)
                }

                // recreate rebuilds the activity. Visible fragments are then detached and
                // reattached in immediate transactions so their views are rebuilt, and state loss
                // is allowed so the commit does not throw if state was already saved.
                recreate()

                val visible = supportFragmentManager.fragments
                    .filter { it?.isVisible == true }

                for (f in visible) {
                    val ft = supportFragmentManager.beginTransaction()
                    ft.detach(f)
                    ft.attach(f)
                    ft.commitNowAllowingStateLoss()
                }
            }
        }
    }

    private inner class SecureFlagReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            // The flag is flipped instead of set from the intent, so two broadcasts in a row
            // restore the starting state.
            isSecure = !isSecure
            if (isSecure) {
                window.setFlags(
                    WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE
                )
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
            }
        }
    }

    companion object {
        const val finishAction = "com.quabero.android.theme.ACTION_FINISH"
        const val secureAction = "com.quabero.android.ACTION_SECURE"
    }
}
