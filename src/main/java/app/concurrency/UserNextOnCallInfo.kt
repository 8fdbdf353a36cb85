/*
 * Pairs a nullable user with their upcoming on-call entries; each missing name part becomes empty
 * text.
 */
package app.concurrency

import com.quabero.androidclient.networking.rest.json.calendar.User

data class UserNextOnCallInfo(override val user: User?, var nextOnCalls: ArrayList<NextOnCallInfo> = ArrayList()): UserOnCall {
    override val displayName: String
        get() = "${user?.firstname ?: ""} ${user?.lastname ?: ""}"

    /**
     * Uses the whole firstname but only the first character of lastname.
     */
    val shortDisplayName: String
        get() = "${user?.firstname ?: ""} ${user?.lastname?.firstOrNull()?.toString() ?: ""}"
}
