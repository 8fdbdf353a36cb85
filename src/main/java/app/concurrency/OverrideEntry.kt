package app.concurrency

import com.quabero.androidclient.networking.rest.json.calendar.Team
import manualtakehelper.AssignmentInfo

/**
 * One schedule override: its id, start and end (epoch milliseconds) and its assignments.
 */
data class OverrideEntry(
    val id: Int?,
    val start: Long?,
    val end: Long?,
    val assignments: ArrayList<AssignmentInfo>
) {
    /** The distinct teams the assignments cover, by slug. */
    val teams: List<Team>
        get() = assignments.mapNotNull { it.team }.distinctBy { it.slug }

    /** Assignments that someone covers. */
    val firstCount: Int
        get() = assignments.count { it.user != null }

    /** All assignments. */
    val secondCount: Int
        get() = assignments.size

    /** 0 when no assignment is covered, 1 when some are, 2 when all are. */
    val status: Int
        get() = when {
            firstCount == 0 -> 0
            firstCount < secondCount -> 1
            else -> 2
        }
}
