/*
 * Shared shape of per-user on-call entries: nullable user plus display name.
 */
package app.concurrency

import com.quabero.androidclient.networking.rest.json.calendar.User

interface UserOnCall {
    val user: User?

    val displayName: String
}
