package models

import java.util.Calendar
import java.util.Date

/**
 * One row of the month list: seven days starting on the first day of the week, shown under the
 * header of month (0-11) of year. A month-start row is that header; it carries the month's first
 * week so the title can be taken from it. A week that runs over the end of a month is shown twice:
 * as the last part of the earlier month, where the days of the next month are hidden, and as the
 * first part of the next month, where the days of the earlier month are hidden.
 */
class CalendarWeek(
    val days: List<CalendarDay>,
    val month: Int,
    val year: Int,
    val isMonthStart: Boolean,
    val isLastPart: Boolean,
    val isFirstPart: Boolean
) {

    private fun inMonth(day: CalendarDay): Boolean {
        val calendar = Calendar.getInstance()
        calendar.time = day.date
        return calendar.get(Calendar.MONTH) == month && calendar.get(Calendar.YEAR) == year
    }

    fun hasStartInMonth(): Boolean = inMonth(days.first())

    fun hasEndInMonth(): Boolean = inMonth(days.last())

    /** First day of the row that belongs to the row's month. */
    fun startDate(): Date = (days.firstOrNull { inMonth(it) } ?: days.first()).date

    /** Last day of the row that belongs to the row's month. */
    fun endDate(): Date = (days.lastOrNull { inMonth(it) } ?: days.last()).date

    fun contains(calendar: Calendar): Boolean {
        return days.any { utils.DateComparator.isSameDay(calendar, it) }
    }
}
