/*
 * Holds one on-call assignment's team, policy, shift, rotation and user, together with a
 * pipe-joined key built from the identifying fields.
 */
package calendar

class OnCallSlot(val teamSlug: String?, val teamName: String?, val policySlug: String?, val policyName: String?,
                 val shiftId: Int?, val shiftName: String?, val rotationId: Int?, val rotationName: String?, val onCallUserId: String?) {

    companion object {
        /**
         * Nulls become "_" and rotationId comes before shiftId; team "a", null policy, shift 3,
         * rotation 7 and user "u" give "a|_|7|3|u".
         */
        fun buildKey(teamSlug: String?, policySlug: String?, shiftId: Int?, rotationId: Int?, onCallUserId: String?) =
                "${teamSlug ?: "_"}|${policySlug ?: "_"}|${rotationId ?: "_"}|${shiftId ?: "_"}|${onCallUserId ?: "_"}"
    }

    val key = buildKey(teamSlug, policySlug, shiftId, rotationId, onCallUserId)
}
