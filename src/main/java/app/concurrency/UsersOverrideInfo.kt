/*
 * Sums the counts of a list of per-user override entries into totals.
 */
package app.concurrency

data class UsersOverrideInfo(val userOverrides: ArrayList<UserOverrideInfo>) {
    val totalFirstCount: Int
        get() = userOverrides.sumBy { it.firstCount }

    /**
     * Counts users with an empty override list, whose first and second sums are then both zero.
     */
    val redundantCount: Int
        get() = userOverrides.count { it.overrides.isEmpty() && it.firstCount == it.secondCount }

    val totalSecondCount: Int
        get() = userOverrides.sumBy { it.secondCount }

    val totalOverrideCount: Int
        get() = userOverrides.sumBy { it.overrides.size }
}
