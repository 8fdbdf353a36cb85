/*
 * Pairs a nullable user with their current on-call entries; missing name parts become empty text,
 * so a null user displays as a single space.
 */
package app.concurrency

import com.quabero.androidclient.networking.rest.json.calendar.User

data class UserOnCallInfo(override val user: User?, var onCalls: ArrayList<OnCallInfo> = ArrayList()): UserOnCall {
    override val displayName: String
       get() = "${user?.firstname ?: ""} ${user?.lastname ?: ""}"

    val shortDisplayName: String
        get() = "${user?.firstname ?: ""} ${user?.lastname?.firstOrNull()?.toString() ?: ""}"
}
