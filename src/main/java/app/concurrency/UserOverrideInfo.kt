package app.concurrency

import com.quabero.androidclient.networking.rest.json.calendar.User

data class UserOverrideInfo(val user: User?, val overrides: ArrayList<OverrideEntry> = ArrayList()) {
    /** Tells this entry apart when the user has no username to key it by. */
    val id: String = java.util.UUID.randomUUID().toString()

    /**
     * Sums over this user's tag filters; no overrides gives 0.
     */
    val firstCount: Int
        get() = overrides.sumBy { it.firstCount }

    val secondCount: Int
        get() = overrides.sumBy { it.secondCount }

    /**
     * A null user gives a single space.
     */
    val displayName: String
        get() = "${user?.firstname ?: ""} ${user?.lastname ?: ""}"
}
