package settings

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.os.Build
import android.preference.PreferenceManager
import app.session.CredentialStore
import app.settings.FilterPrefs

/**
 * The signed-in account: the stored credentials (CredentialStore) that every REST call sends, the
 * company id and the current user.
 */
object UserSession {
    private const val APP_DATA_VERSION_KEY = "PREF_KEY_APP_DATA_VERSION"

    private var previousDataVersion: Long = -1L
    private var currentDataVersion: Long = -1L

    private fun credentials(): CredentialStore = CredentialStore().apply { load() }

    val authToken: String?
        get() = credentials().authToken

    val username: String
        get() = credentials().username ?: ""

    val password: String?
        get() = credentials().password

    val companyId: String
        get() = credentials().company ?: ""

    /** Identifies the user within the company; settings kept per account use it. */
    val accountKey: String
        get() = username + "_" + companyId

    fun currentUserId(): String = username

    fun isFeatureEnabled(flag: String): Boolean = FilterPrefs.isFeatureEnabled(flag)

    /**
     * Records the app version that now owns the stored data and remembers the version that wrote
     * it before, for isAppDataInvalid.
     */
    fun initSharedPreferences(context: Context) {
        val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        previousDataVersion = prefs.getLong(APP_DATA_VERSION_KEY, -1L)
        currentDataVersion = versionCode(context)
        prefs.edit().putLong(APP_DATA_VERSION_KEY, currentDataVersion).apply()
    }

    /**
     * True when the stored data was written by another version of the app. A first install has
     * no data and is not invalid.
     */
    fun isAppDataInvalid(context: Context): Boolean {
        if (currentDataVersion < 0) currentDataVersion = versionCode(context)
        return previousDataVersion >= 0 && previousDataVersion != currentDataVersion
    }

    @Suppress("DEPRECATION")
    private fun versionCode(context: Context): Long {
        val info: PackageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()
    }
}
