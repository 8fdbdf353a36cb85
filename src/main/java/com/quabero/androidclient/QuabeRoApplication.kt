/*
 * Boots the app process and owns the dark-theme schedule. onCreate runs a startup guard first,
 * then sets up activity tracking, app setup, crash reporting, the user session and a
 * notification-settings shortcut. On Android O and later it also rebuilds the notification
 * channels in the background from the user's sound, color and Do Not Disturb preferences.
 * Dark-theme state lives in a private preferences file: isDarkThemeActive and nextNightModeCheck
 * read its enabled flag, full-time flag and "HH:mm" start and end times. scheduleNightModeUpdate
 * and broadcastNightModeChange call each other through a Handler, so each broadcast at a boundary
 * schedules the next one.
 */
package com.quabero.androidclient

import android.annotation.TargetApi
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.Color
import android.graphics.drawable.Icon
import android.media.AudioAttributes
import android.os.Build
import android.os.Handler
import android.preference.PreferenceManager
import android.provider.Settings
import android.util.Log
import androidx.multidex.MultiDexApplication
import androidx.work.Configuration
import app.activity.ActivityTracker
import app.broadcast.RequestFactory
import app.common.Coroutine
import app.notifications.NotificationHandler
import app.settings.PrefKeys
import app.settings.ServerConfig
import settings.UserSession
import adapters.AlertRenderer
import guard.StartupGuardFactory
import setup.AppSetup
import androidx.multidex.MultiDex as ContextInstaller
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.quabero.androidclient.common.VOAnalytics
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Implements Configuration.Provider so WorkManager can take its settings from
 * workManagerConfiguration.
 */
class QuabeRoApplication : MultiDexApplication(), Configuration.Provider {
    init {
        // Assigned in the instance initializer, before attachBaseContext and onCreate, so INSTANCE
        // and the companion accessors work from construction on; reading INSTANCE before any
        // instance exists throws UninitializedPropertyAccessException.
        INSTANCE = this
    }

    /**
     * A no-argument Handler binds to the Looper of the thread that constructs it, which for an
     * Application is the main thread, so the night-mode broadcasts are posted there.
     */
    private val handler = Handler()
    private val lifecycleCallbacks = ActivityTracker()
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    val analytics: VOAnalytics
        /**
         * JvmName renames the generated getter so it does not clash on the JVM with the explicit
         * getAnalytics() below; each read calls VOAnalytics.getInstance() again rather than
         * caching it.
         */
        @JvmName("analyticsValue") get() = VOAnalytics.getInstance()

    fun getAnalytics(): VOAnalytics = analytics
    /**
     * In-memory flag behind isNightModeOverride; it is not written to preferences, so it starts
     * false in every new process.
     */
    private var nightMode = false

    /** Set by the launcher screen when the display has a cutout at the top. */
    var hasDisplayCutout = false

    private fun scheduleNightModeUpdate() {
        // A null token removes every pending callback and message on this handler, so at most one
        // scheduled broadcast exists at a time.
        handler.removeCallbacksAndMessages(null)
        // Returns for a full-time dark theme, and otherwise when night mode is off, so a timer is
        // posted only for an enabled, schedule-based dark theme.
        if (!isFullTimeDarkTheme()) {
            if (!isNightModeEnabled()) return
        } else {
            return
        }
        // The delay is clamped to zero by millisUntilNightModeChange, so a boundary already in the
        // past fires at once.
        handler.postDelayed({ broadcastNightModeChange() }, millisUntilNightModeChange)
    }

    @TargetApi(Build.VERSION_CODES.O)
    private fun createNotificationChannels() {
        val mNotificationManager = this.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Removes any channels registered under these three IDs before the new set is created.
        mNotificationManager.deleteNotificationChannel("QuabeRo")
        mNotificationManager.deleteNotificationChannel("Control Call Invites")
        mNotificationManager.deleteNotificationChannel("Private Chats")
        val mChannelList = kotlin.collections.ArrayList<NotificationChannel>()
        // Android reads this as alternating off and on durations in milliseconds, starting with a
        // delay, so seven 500 ms values give a 500 ms pause followed by three 500 ms pulses
        // separated by 500 ms gaps.
        val vibration = longArrayOf(500, 500, 500, 500, 500, 500, 500)
        val settings = PreferenceManager.getDefaultSharedPreferences(this)
        val triggeredSound = settings.getString(PrefKeys.triggeredSoundKey,
            "content://settings/system/notification_sound")
        // The elvis fallback covers the nullable String from getString; with nothing stored, both
        // paths pass the system default notification sound URI.
        val tSound = NotificationHandler.parseSoundUri(
            this,
            triggeredSound ?: "content://settings/system/notification_sound")
        val triggeredColor = settings.getInt(PrefKeys.triggeredColorKey, Color.RED)
        val triggeredBypass = settings.getBoolean(PrefKeys.triggeredBypassKey, false)
        val trigChannel = NotificationChannel("Triggered Incidents", "Triggered Incidents",
            NotificationManager.IMPORTANCE_HIGH)
        trigChannel.description = ""
        trigChannel.enableLights(true)
        trigChannel.enableVibration(true)
        trigChannel.lightColor = triggeredColor
        trigChannel.vibrationPattern = vibration
        trigChannel.setBypassDnd(triggeredBypass)
        // With the bypass preference set, the channel gets no sound at all; otherwise it plays the
        // chosen sound with notification usage. The resolved, mentions and stakeholder channels
        // follow the same rule.
        if (triggeredBypass) {
            trigChannel.setSound(null, null)
        } else {
            trigChannel.setSound(tSound, AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN).build())
        }
        mChannelList.add(trigChannel)
        val resolvedSound = settings.getString(PrefKeys.resolvedSoundKey,
            "content://settings/system/notification_sound")
        val rSound = NotificationHandler.parseSoundUri(
            this,
            resolvedSound ?: "content://settings/system/notification_sound")
        val resolvedColor = settings.getInt(PrefKeys.resolvedColorKey, Color.RED)
        val resolvedBypass = settings.getBoolean(PrefKeys.resolvedBypassKey, false)
        val resolveChannel = NotificationChannel("Resolved Incidents", "Resolved Incidents",
            NotificationManager.IMPORTANCE_HIGH)
        resolveChannel.description = ""
        resolveChannel.enableLights(true)
        resolveChannel.enableVibration(true)
        resolveChannel.lightColor = resolvedColor
        resolveChannel.vibrationPattern = vibration
        resolveChannel.setBypassDnd(resolvedBypass)
        if (resolvedBypass) {
            resolveChannel.setSound(null, null)
        } else {
            resolveChannel.setSound(rSound, AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN).build())
        }
        mChannelList.add(resolveChannel)
        val mentionsEnabled = settings.getBoolean(PrefKeys.mentionsEnabledKey, true)
        // A disabled preference gives IMPORTANCE_NONE, so the mentions channel still exists but
        // its notifications are not shown; the on-call, off-call and stakeholder channels use the
        // same switch.
        val mentionsImportance = if (mentionsEnabled) NotificationManager.IMPORTANCE_HIGH else
            NotificationManager.IMPORTANCE_NONE
        val mentionsSound = settings.getString(PrefKeys.mentionsSoundKey,
            "content://settings/system/notification_sound")
        val mSound = NotificationHandler.parseSoundUri(
            this,
            mentionsSound ?: "content://settings/system/notification_sound")
        val mentionsColor = settings.getInt(PrefKeys.mentionsColorKey, Color.RED)
        val mentionsBypass = settings.getBoolean(PrefKeys.mentionsBypassKey, false)
        val mentionsChannel = NotificationChannel("@Mentions", "@Mentions", mentionsImportance)
        mentionsChannel.description = ""
        mentionsChannel.enableLights(true)
        mentionsChannel.enableVibration(true)
        mentionsChannel.lightColor = mentionsColor
        mentionsChannel.vibrationPattern = vibration
        mentionsChannel.setBypassDnd(mentionsBypass)
        if (mentionsBypass) {
            mentionsChannel.setSound(null, null)
        } else {
            mentionsChannel.setSound(mSound, AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN).build())
        }
        mChannelList.add(mentionsChannel)
        val oncallEnabled = settings.getBoolean(PrefKeys.onCallEnabledKey, true)
        val oncallImportance = if (oncallEnabled) NotificationManager.IMPORTANCE_HIGH else
            NotificationManager.IMPORTANCE_NONE
        val onCallSound = settings.getString(PrefKeys.onCallSoundKey,
            "content://settings/system/notification_sound")
        val ocSound = NotificationHandler.parseSoundUri(
            this,
            onCallSound ?: "content://settings/system/notification_sound")
        val onCallColor = settings.getInt(PrefKeys.onCallColorKey, Color.RED)
        val onCallChannel = NotificationChannel("On-Call Changes", "On-Call Changes", oncallImportance)
        onCallChannel.description = ""
        onCallChannel.enableLights(true)
        onCallChannel.enableVibration(true)
        onCallChannel.lightColor = onCallColor
        onCallChannel.vibrationPattern = vibration
        // The on-call and off-call channels have no bypass preference: DND bypass is fixed off and
        // the chosen sound is attached unconditionally.
        onCallChannel.setBypassDnd(false)
        onCallChannel.setSound(ocSound, AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN).build())
        mChannelList.add(onCallChannel)
        val offcallEnabled = settings.getBoolean(PrefKeys.offCallEnabledKey, true)
        val offcallImportance = if (offcallEnabled) NotificationManager.IMPORTANCE_HIGH else
            NotificationManager.IMPORTANCE_NONE
        val offCallSound = settings.getString(PrefKeys.offCallSoundKey,
            "content://settings/system/notification_sound")
        val ofcSound = NotificationHandler.parseSoundUri(
            this,
            offCallSound ?: "content://settings/system/notification_sound")
        val offCallColor = settings.getInt(PrefKeys.offCallColorKey, Color.RED)
        val offCallChannel = NotificationChannel("Off-Call Changes", "Off-Call Changes", offcallImportance)
        offCallChannel.description = ""
        offCallChannel.enableLights(true)
        offCallChannel.enableVibration(true)
        offCallChannel.lightColor = offCallColor
        offCallChannel.vibrationPattern = vibration
        offCallChannel.setBypassDnd(false)
        offCallChannel.setSound(ofcSound, AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN).build())
        mChannelList.add(offCallChannel)
        val stakeholderEnabled = settings.getBoolean(PrefKeys.stakeholderEnabledKey, true)
        val stakeholderImportance = if (stakeholderEnabled) NotificationManager.IMPORTANCE_HIGH else
            NotificationManager.IMPORTANCE_NONE
        val stakeholderSound = settings.getString(PrefKeys.stakeholderSoundKey,
            "content://settings/system/notification_sound")
        val sSound = NotificationHandler.parseSoundUri(
            this,
            stakeholderSound ?: "content://settings/system/notification_sound")
        val stakeholderColor = settings.getInt(PrefKeys.stakeholderColorKey, Color.RED)
        val stakeholderBypass = settings.getBoolean(PrefKeys.stakeholderBypassKey, false)
        val stakeholdersChannel = NotificationChannel("Stakeholder Messages", "Stakeholder Messages",
            stakeholderImportance)
        stakeholdersChannel.description = ""
        stakeholdersChannel.enableLights(true)
        stakeholdersChannel.enableVibration(true)
        stakeholdersChannel.lightColor = stakeholderColor
        stakeholdersChannel.vibrationPattern = vibration
        stakeholdersChannel.setBypassDnd(stakeholderBypass)
        if (stakeholderBypass) {
            stakeholdersChannel.setSound(null, null)
        } else {
            stakeholdersChannel.setSound(sSound, AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN).build())
        }
        mChannelList.add(stakeholdersChannel)
        val successChannel = NotificationChannel("Action Success", "Action Success",
            NotificationManager.IMPORTANCE_HIGH)
        successChannel.description = ""
        val failChannel = NotificationChannel("Action Failure", "Action Failure",
            NotificationManager.IMPORTANCE_HIGH)
        failChannel.description = ""
        // If a channel with ID "Action Updates" is registered, its lights, vibration, color, DND
        // bypass, importance and sound are copied into both the success and failure channels, so
        // the user's choices carry over. Otherwise both channels get the same defaults as the
        // other channels.
        if (mNotificationManager.getNotificationChannel("Action Updates") != null) {
            val sourceChannel = mNotificationManager.getNotificationChannel("Action Updates")
            successChannel.enableLights(sourceChannel.shouldShowLights())
            successChannel.enableVibration(sourceChannel.shouldVibrate())
            successChannel.lightColor = sourceChannel.lightColor
            successChannel.vibrationPattern = sourceChannel.vibrationPattern
            successChannel.setBypassDnd(sourceChannel.canBypassDnd())
            successChannel.importance = sourceChannel.importance
            successChannel.setSound(sourceChannel.sound, AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN).build())
            failChannel.enableLights(sourceChannel.shouldShowLights())
            failChannel.enableVibration(sourceChannel.shouldVibrate())
            failChannel.lightColor = sourceChannel.lightColor
            failChannel.vibrationPattern = sourceChannel.vibrationPattern
            failChannel.setBypassDnd(sourceChannel.canBypassDnd())
            failChannel.importance = sourceChannel.importance
            failChannel.setSound(sourceChannel.sound, AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN).build())
            // Deleted only after both new channels have copied their settings from it.
            mNotificationManager.deleteNotificationChannel("Action Updates")
        } else {
            val defaultSound = "content://settings/system/notification_sound"
            val successDefaultSound = NotificationHandler.parseSoundUri(this, defaultSound)
            successChannel.enableLights(true)
            successChannel.enableVibration(true)
            successChannel.lightColor = Color.RED
            successChannel.vibrationPattern = vibration
            successChannel.setBypassDnd(false)
            successChannel.setSound(successDefaultSound,
                AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN).build())
            val failDefaultSound = NotificationHandler.parseSoundUri(this, defaultSound)
            failChannel.enableLights(true)
            failChannel.enableVibration(true)
            failChannel.lightColor = Color.RED
            failChannel.vibrationPattern = vibration
            failChannel.setBypassDnd(false)
            failChannel.setSound(failDefaultSound,
                AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN).build())
        }
        mChannelList.add(successChannel)
        mChannelList.add(failChannel)
        // system messages
        val systemUri = NotificationHandler.parseSoundUri(this,
            "content://settings/system/notification_sound")
        // The system-messages channel reuses the mentions light-color preference and is fixed to
        // the default sound with no DND bypass.
        val systemMessageColor = settings.getInt(PrefKeys.mentionsColorKey, Color.RED)
        val systemMessageChannel = NotificationChannel("System Messages", "System Messages",
            NotificationManager.IMPORTANCE_HIGH)
        systemMessageChannel.description = ""
        systemMessageChannel.enableLights(true)
        systemMessageChannel.enableVibration(true)
        systemMessageChannel.lightColor = systemMessageColor
        systemMessageChannel.vibrationPattern = vibration
        systemMessageChannel.setBypassDnd(false)
        systemMessageChannel.setSound(systemUri, AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN).build())
        mChannelList.add(systemMessageChannel)
        // An exception from registration is logged at debug level and swallowed, so the coroutine
        // started in onCreate does not fail.
        try {
            mNotificationManager.createNotificationChannels(mChannelList)
        } catch (e: Exception) {
            Log.d("CREATE_CHANNELS", "Error Creating Channels ${e.message}")
        }
    }

    /**
     * Returns the moment of the next dark-theme boundary (start or end). It returns a date 900
     * days ahead when there is no schedule: night mode off, full-time dark theme, or equal start
     * and end. Times are parsed in GMT, so each parsed Date's millis equal the offset from
     * midnight; for example "22:00" gives 79,200,000 ms. Adding that offset to local midnight from
     * startOfToday or startOfTomorrow yields the local clock time.
     */
    private val nextNightModeCheck: Date
        get() {
            val defaultDate = Calendar.getInstance()
            defaultDate.add(Calendar.DATE, 900)
            val default = defaultDate.time
            if (!isNightModeEnabled() || isFullTimeDarkTheme()) {
                return default
            }
            val now = Calendar.getInstance()
            val nowHr = now.get(Calendar.HOUR_OF_DAY)
            val nowMin = now.get(Calendar.MINUTE)
            // The stored strings must parse with "HH:mm"; a malformed value makes parse throw
            // ParseException, here and in isDarkThemeActive.
            val sdf = SimpleDateFormat("HH:mm")
            sdf.timeZone = TimeZone.getTimeZone("GMT")
            val start = sdf.parse(darkThemeStartTime)
            val end = sdf.parse(darkThemeEndTime)
            // The current time is rebuilt as "HH:mm" so it compares with the same formatter at
            // minute precision; seconds are dropped.
            val currStr = String.format("%02d", nowHr) + ":" + String.format("%02d", nowMin)
            val current = sdf.parse(currStr)
            val today = startOfToday
            val tomorrow = startOfTomorrow
            if (start == end) {
                return default
            }
            // Same-day window, for example 09:00 to 17:00: at 08:00 the next boundary is today
            // 09:00, at 12:00 it is today 17:00, and at 18:00 it is tomorrow 09:00.
            if (start < end) {
                if (start > current) {
                    return Date(today.time + start.time)
                } else if (end > current) {
                    return Date(today.time + end.time)
                }
                return Date(tomorrow.time + start.time)
            } else if (start > end) {
                if (end > current) {
                    return Date(today.time + end.time)
                } else if (start > current) {
                    return Date(today.time + start.time)
                }
                return Date(tomorrow.time + end.time)
            }
            return default
        }
    /**
     * Night mode must be enabled before anything else is checked, so a full-time dark theme alone
     * does not activate it while the enabled flag is false. These parses use the default time zone
     * for all three values, which keeps the comparisons consistent with each other.
     */
    val isDarkThemeActive: Boolean
        get() {
            if (!isNightModeEnabled()) {
                return false
            }
            if (isFullTimeDarkTheme()) {
                return true
            }
            val now = Calendar.getInstance()
            val nowHr = now.get(Calendar.HOUR_OF_DAY)
            val nowMin = now.get(Calendar.MINUTE)
            val start = SimpleDateFormat("HH:mm").parse(darkThemeStartTime)
            val end = SimpleDateFormat("HH:mm").parse(darkThemeEndTime)
            val sdf = SimpleDateFormat("HH:mm")
            var currStr = ""
            currStr += String.format("%02d", nowHr)
            currStr += ":"
            currStr += String.format("%02d", nowMin)
            val current = sdf.parse(currStr)
            if (start == end) {
                return false
            }
            // The same-day window is half-open, with start included and end excluded: for 09:00 to
            // 17:00, 09:00 is dark and 17:00 is not.
            if (start < end) {
                if (current == end) {
                    return false
                }
                return (current >= start) && (current < end)
            } else if (start > end) {
                return if (current > start) {
                    true
                } else if (current < end) {
                    true
                } else {
                    return current == start
                }
            }
            return false
        }

    /**
     * Local midnight of the given date in the default time zone, with seconds and milliseconds
     * cleared.
     */
    fun startOfDay(date: Date): Date {
        val cal = Calendar.getInstance()
        cal.time = date
        cal[Calendar.HOUR_OF_DAY] = 0
        cal[Calendar.MINUTE] = 0
        cal[Calendar.SECOND] = 0
        cal[Calendar.MILLISECOND] = 0
        return cal.time
    }

    /**
     * Adds a day before zeroing the fields, so the result is local midnight of the following day;
     * Calendar rolls over month and year ends, so 31 December gives 1 January.
     */
    fun startOfNextDay(date: Date): Date {
        val cal = Calendar.getInstance()
        cal.time = date
        cal.add(Calendar.DATE, 1)
        cal[Calendar.HOUR_OF_DAY] = 0
        cal[Calendar.MINUTE] = 0
        cal[Calendar.SECOND] = 0
        cal[Calendar.MILLISECOND] = 0
        return cal.time
    }

    val startOfToday: Date
        get() = startOfDay(Calendar.getInstance().time)

    val startOfTomorrow: Date
        get() = startOfNextDay(Calendar.getInstance().time)

    /**
     * Local midnight of the day before today.
     */
    val startOfYesterday: Date
        get() {
            val cal = Calendar.getInstance()
            cal.add(Calendar.DATE, -1)
            cal[Calendar.HOUR_OF_DAY] = 0
            cal[Calendar.MINUTE] = 0
            cal[Calendar.SECOND] = 0
            cal[Calendar.MILLISECOND] = 0
            return cal.time
        }

    /**
     * Read from the named private preferences file, not the default one used for notification
     * channels; it defaults to true when never set.
     */
    fun isNightModeEnabled(): Boolean {
        val prefs = INSTANCE.getSharedPreferences(PrefKeys.prefsFileName, MODE_PRIVATE)
        return prefs.getBoolean(PrefKeys.nightModeKey, true)
    }

    /**
     * On API 29 and later (SDK above P), a system night UI mode counts as a full-time dark theme
     * regardless of the stored preference; otherwise the override preference decides, defaulting
     * to false.
     */
    fun isFullTimeDarkTheme(): Boolean {
        // do check on api 29
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            val nightModeFlags =
                resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK
            if (nightModeFlags == android.content.res.Configuration.UI_MODE_NIGHT_YES) {
                return true
            }
        }
        val prefs = INSTANCE.getSharedPreferences(PrefKeys.prefsFileName, MODE_PRIVATE)
        return prefs.getBoolean(PrefKeys.overrideKey, false)
    }

    /**
     * Builds a new configuration on each read; WorkManager logs at INFO level and above.
     */
    override val workManagerConfiguration: Configuration get() {
        return Configuration.Builder()
            .setMinimumLoggingLevel(Log.INFO)
            .build()
    }

    override fun attachBaseContext(context: Context) {
        super.attachBaseContext(context)
        // MultiDex, imported as ContextInstaller, installs the secondary dex files right after the
        // base context is attached and before onCreate runs.
        ContextInstaller.install(this)
    }

    override fun onCreate() {
        // When the guard says to abort, this returns before super.onCreate(), so none of the setup
        // below runs in that process.
        if (StartupGuardFactory.create(this).shouldAbortStartup()) {
            return
        }
        super.onCreate()
        // Registered before AppSetup so the tracker sees each activity created afterwards, which
        // currentActivity relies on.
        registerActivityLifecycleCallbacks(lifecycleCallbacks)
        Log.d("QuabeRoApplication", "onCreate")
        AppSetup.initialize(this)
        if (ServerConfig.getThemeForBuild() == ServerConfig.ThemeColor.ORANGE) {
            Log.d("QuabeRoApplication", "Configuration: Orange")
        }
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true)
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        val currentVersion = android.os.Build.VERSION.SDK_INT
        if (currentVersion >= android.os.Build.VERSION_CODES.O) {
            // The channel rebuild runs on the IO dispatcher inside a MainScope coroutine, so it
            // overlaps the rest of onCreate and is not awaited.
            MainScope().launch {
                withContext(Dispatchers.IO) {
                    createNotificationChannels()
                }
            }
        }

        AlertRenderer.getRenderer()

        // Initialize User Session
        UserSession.initSharedPreferences(applicationContext)
        // The session preferences are initialized first so this check can read them; when the data
        // is reported invalid, it is cleared through RequestFactory.
        if (UserSession.isAppDataInvalid(applicationContext)) {
            RequestFactory.clearAppData(applicationContext, false)
        }
        if (currentVersion >= android.os.Build.VERSION_CODES.O) {
            val shortcutManager = getSystemService(ShortcutManager::class.java)
            Coroutine.launch {
                // Opens the system notification settings page for this app; the intent carries
                // both the "app_package"/"app_uid" extras and the documented EXTRA_APP_PACKAGE.
                val notificationSettingsIntent = Intent()
                notificationSettingsIntent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
                notificationSettingsIntent.putExtra("app_package", this.packageName)
                notificationSettingsIntent.putExtra("app_uid", this.applicationInfo.uid)
                notificationSettingsIntent.putExtra(Settings.EXTRA_APP_PACKAGE, this.packageName)
                val settingsShortcut = ShortcutInfo.Builder(this.applicationContext, "settings_shortcut")
                        .setShortLabel("Notification Settings")
                        .setLongLabel("Notification Settings")
                        .setIcon(Icon.createWithResource(this.applicationContext, R.drawable.ic_notification_settings_24dp))
                        .setIntent(notificationSettingsIntent)
                        .build()
                // Assigning the list replaces all dynamic shortcuts, so repeated starts keep
                // exactly one "settings_shortcut".
                shortcutManager.dynamicShortcuts = listOf(settingsShortcut)
            }
        }
    }

    /**
     * Stored as an "H:mm" string in the private preferences file, defaulting to "8:00"; commit()
     * writes synchronously on the calling thread before returning.
     */
    var darkThemeEndTime: String
        get() {
            val prefs = INSTANCE.getSharedPreferences(PrefKeys.prefsFileName, MODE_PRIVATE)
            return prefs.getString(PrefKeys.darkThemeEndKey, "8:00") ?: "8:00"
        }
        set(darkThemeEndTime) {
            val editor = INSTANCE.getSharedPreferences(PrefKeys.prefsFileName, MODE_PRIVATE).edit()
            editor.putString(PrefKeys.darkThemeEndKey, darkThemeEndTime)
            editor.commit()
        }
    /**
     * Defaults to "22:00", which together with the "8:00" end default forms an overnight window.
     */
    var darkThemeStartTime: String
        get() {
            val prefs = INSTANCE.getSharedPreferences(PrefKeys.prefsFileName, MODE_PRIVATE)
            return prefs.getString(PrefKeys.darkThemeStartKey, "22:00") ?: "22:00"
        }
        set(darkThemeStartTime) {
            val editor = INSTANCE.getSharedPreferences(PrefKeys.prefsFileName, MODE_PRIVATE).edit()
            editor.putString(PrefKeys.darkThemeStartKey, darkThemeStartTime)
            editor.commit()
        }

    /**
     * Sends the VOBaseActivity.finishAction broadcast and then schedules the next boundary, which
     * keeps the timer loop running once it has started.
     */
    fun broadcastNightModeChange() {
        sendBroadcast(Intent(VOBaseActivity.finishAction))
        scheduleNightModeUpdate()
    }

    /**
     * Persists the enabled flag and reports an analytics event: enabling reports
     * NIGHTMODE_FULLTIME or NIGHTMODE_PARTTIME depending on isFullTimeDarkTheme, which includes
     * the system dark mode, and disabling reports NIGHTMODE_OFF.
     */
    fun setNightModeEnabled(enabled: Boolean) {
        val editor = INSTANCE.getSharedPreferences(PrefKeys.prefsFileName, MODE_PRIVATE).edit()
        editor.putBoolean(PrefKeys.nightModeKey, enabled)
        editor.commit()
        val analytics = this.analytics
        if (enabled) {
            if (isFullTimeDarkTheme()) {
                analytics.sendEvent("NIGHTMODE", "NIGHTMODE_FULLTIME", "OK")
            } else {
                analytics.sendEvent("NIGHTMODE", "NIGHTMODE_PARTTIME", "OK")
            }
        } else {
            analytics.sendEvent("NIGHTMODE", "NIGHTMODE_OFF", "OK")
        }
    }

    /**
     * Persists the override flag; false reports NIGHTMODE_PARTTIME whether or not night mode
     * itself is enabled.
     */
    fun setFullTimeDarkTheme(enabled: Boolean) {
        val editor = INSTANCE.getSharedPreferences(PrefKeys.prefsFileName, MODE_PRIVATE).edit()
        editor.putBoolean(PrefKeys.overrideKey, enabled)
        editor.commit()
        val analytics = this.analytics
        if (enabled) {
            analytics.sendEvent("NIGHTMODE", "NIGHTMODE_FULLTIME", "OK")
        } else {
            analytics.sendEvent("NIGHTMODE", "NIGHTMODE_PARTTIME", "OK")
        }
    }

    /**
     * Milliseconds from now until nextNightModeCheck, clamped at zero; with no schedule this is
     * roughly 900 days.
     */
    private val millisUntilNightModeChange: Long
        get() {
            val now = nextNightModeCheck.time - Calendar.getInstance().timeInMillis
            return if (now < 0) 0L else now
        }
    val isNightModeOverride: Boolean
        get() = nightMode

    /**
     * Only changes the in-memory flag; nothing is persisted or broadcast.
     */
    fun setNightModeOverride(value: Boolean) {
        nightMode = value
    }

    /**
     * Sends VOBaseActivity.secureAction as a broadcast.
     */
    fun broadcastThemeUpdate() {
        sendBroadcast(Intent(VOBaseActivity.secureAction))
    }

    companion object {
        /**
         * Assignable only inside this class, by the instance initializer.
         */
        lateinit var INSTANCE: QuabeRoApplication
            private set

        /**
         * Delegates to the ActivityTracker registered in onCreate; the result is nullable, so
         * callers must handle the case where no activity is available.
         */
        val currentActivity: Activity?
            get() = INSTANCE.lifecycleCallbacks.getCurrentActivity()

        /**
         * JvmStatic gives Java callers a static getter for the application context.
         */
        @JvmStatic
        val appContext: Context
            get() = INSTANCE.applicationContext

        @JvmStatic
        fun getInstance(): QuabeRoApplication = INSTANCE
    }
}
