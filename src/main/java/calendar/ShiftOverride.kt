/*
 * Holds an override's team, policy, both user ids, sort order, display name and take flag,
 * together with a pipe-joined identifying key.
 */
package calendar

class ShiftOverride(val teamSlug: String?, val teamName: String?, val policySlug: String?, val policyName: String?,
                    val userId: String?, val overriddenUserId: String?, val sortId: Long?, val userName: String?,
                    val isTake: Boolean) {

    companion object {
        /**
         * sortId and userName are left out of the key; team "a", policy "p", user "u", null
         * overridden user and take give "a|p|u|_|Y".
         */
        fun buildKey(teamSlug: String?, policySlug: String?, userId: String?, overriddenUserId: String?, isTake: Boolean) =
                "${teamSlug ?: "_"}|${policySlug ?: "_"}|${userId ?: "_"}|${overriddenUserId ?: "_"}|${if (isTake) "Y" else "N"}"
    }

    val key = buildKey(teamSlug, policySlug, userId, overriddenUserId, isTake)
}
