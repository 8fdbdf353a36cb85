/*
 * A mutable schedule row tagged with a ShiftType. Its conversion methods turn it into an
 * OnCallSlot or a ShiftOverride according to that type, and the methods for the other types return
 * null.
 */
package calendar

import java.util.Date
import java.util.UUID

class ScheduleEntry {
    enum class ShiftType {
        Override,
        Shift,
        MyShift
    }

    /**
     * Only toOverride uses this value, passing it on as the override's sortId.
     */
    var sortId: Long? = null

    /**
     * start and end are set only by the three-argument constructor and stay null after the empty
     * one.
     */
    var start: Date? = null
        private set
    var end: Date? = null
        private set
    /**
     * If the empty constructor was used and type is still unassigned, any conversion method throws
     * UninitializedPropertyAccessException.
     */
    lateinit var type: ShiftType
    var teamSlug: String? = null
    var teamName: String? = null
    var policySlug: String? = null
    var policyName: String? = null
    var shiftId: Int? = null
    var shiftName: String? = null
    var rotationId: Int? = null
    var rotationName: String? = null
    var userId: String? = null
    var overriddenUserId: String? = null
    var take: Boolean = false
    val typeSet = HashSet<CalendarBar>()
    /**
     * Only the three-argument constructor assigns a random UUID here.
     */
    lateinit var uuid: String

    constructor()

    constructor(type: ShiftType, start: Date, end: Date) : this() {
        this.type = type
        this.start = start
        this.end = end
        uuid = UUID.randomUUID().toString()
    }

    fun toMyShift(): OnCallSlot? {
        return when (type) {
            ShiftType.MyShift -> OnCallSlot(teamSlug, teamName, policySlug, policyName,
                    shiftId, shiftName, rotationId, rotationName, userId)
            else -> null
        }
    }

    fun toShift(): OnCallSlot? {
        return when (type) {
            ShiftType.Shift -> OnCallSlot(teamSlug, teamName, policySlug, policyName,
                    shiftId, shiftName, rotationId, rotationName, userId)
            else -> null
        }
    }

    fun toOverride(): ShiftOverride? {
        return when (type) {
            // The entry's userId fills both the userId and userName parameters of the override.
            ShiftType.Override -> ShiftOverride(teamSlug, teamName, policySlug, policyName,
                    userId, overriddenUserId, sortId, userId, take)
            else -> null
        }
    }

    companion object
}
