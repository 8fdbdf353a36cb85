/*
 * Reads and writes the cached user and team lists in default shared preferences and exposes the
 * current login identity. The identity comes from a fresh logout request that SocketManager builds
 * on every access, and is empty when none is available. Both lists are stored as single strings
 * joined with ", " and are split on that exact separator when read back, so a stored entry that
 * contains ", " comes back as several entries.
 */
package app.roster

import android.preference.PreferenceManager
import android.text.TextUtils
import app.common.IncidentUiHelper
import app.session.SocketManager
import app.settings.PrefKeys
import com.quabero.androidclient.QuabeRoApplication
import java.util.Locale

/**
 * Allows for data access to user identification data.
 *
 */
object UserPrefs {
    private val prefs = PreferenceManager.getDefaultSharedPreferences(QuabeRoApplication.appContext)

    val companyId: String
        get() = SocketManager.getInstance().newLogoutRequest()?.company ?: ""

    val username: String
        get() = SocketManager.getInstance().newLogoutRequest()?.username ?: ""

    fun getTeams(): Array<String> {
        val commaSeperatedTeams = prefs.getString(PrefKeys.teamsKey(), "")
        // Trims characters at or below space, then splits. An empty preference gives [""], which
        // the next step drops, so the result is an empty array.
        val userList = commaSeperatedTeams!!.trim { it <= ' ' }.split(", ".toRegex())
        val list = userList.dropLastWhile { it.length == 0 }
        val userListArray = list.toTypedArray()

        // Example: "beta, Alpha" reads as [beta, Alpha] and sorts to [Alpha, beta].
        if (userListArray.size > 1) {
            userListArray.sortWith(CaseInsensitiveComparator())
        }

        return userListArray
    }

    fun getUsers(): Array<String> {
        val commaSeperatedUsers = prefs.getString(PrefKeys.usersKey(), "")
        val userList = commaSeperatedUsers!!.trim { it <= ' ' }.split(", ".toRegex())
        val list = userList.dropLastWhile { it.length == 0 }
        val userListArray = list.toTypedArray()
        return userListArray
    }

    /**
     * Keys become the user list and values the team list, both written together; apply() commits
     * the change in the background.
     */
    fun saveUsersTeams(usersTeams: HashMap<String, String>) {
        val commaSeperatedUsers = TextUtils.join(", ", usersTeams.keys)
        val commaSeperatedTeams = TextUtils.join(", ", usersTeams.values)
        val editor = prefs.edit()
        editor.putString(PrefKeys.usersKey(), commaSeperatedUsers)
        editor.putString(PrefKeys.teamsKey(), commaSeperatedTeams)
        editor.apply()
    }

    fun getUserInitials(): String {
        // Returns the resolved full name for the current username, not initials.
        var myInitials = IncidentUiHelper.resolveFullNameById(username)

        return myInitials
    }

    fun getUsernameLabel(): String {
        val username =  this.username

        return IncidentUiHelper.resolveUserNameById(username)
    }

    private class CaseInsensitiveComparator : Comparator<String> {

        override fun compare(o1: String, o2: String): Int {
            // Lowercases with the default locale so ordering ignores case.
            return o1.lowercase(Locale.getDefault()).compareTo(o2.lowercase(Locale.getDefault()))
        }
    }
}
