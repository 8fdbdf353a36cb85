package decorations

import models.CalendarDay
import models.CalendarWeek
import java.util.Calendar
import java.util.Locale

/**
 * The rows of the month list for a date range, built once per range and shared by the calendar
 * views: for each month a header row, then its week rows.
 */
class CalendarManager private constructor(val locale: Locale) {

    val today: Calendar = Calendar.getInstance(locale)

    var weekItems: List<CalendarWeek> = emptyList()
        private set

    private fun build(min: Calendar, max: Calendar) {
        val rows = ArrayList<CalendarWeek>()
        val month = Calendar.getInstance(locale)
        month.time = min.time
        month.set(Calendar.DAY_OF_MONTH, 1)
        setMidnight(month)
        val last = Calendar.getInstance(locale)
        last.time = max.time
        val firstDayOfWeek = Calendar.getInstance(locale).firstDayOfWeek

        while (month.get(Calendar.YEAR) < last.get(Calendar.YEAR) ||
            (month.get(Calendar.YEAR) == last.get(Calendar.YEAR) && month.get(Calendar.MONTH) <= last.get(Calendar.MONTH))
        ) {
            val monthIndex = month.get(Calendar.MONTH)
            val year = month.get(Calendar.YEAR)
            // The week holding the first of the month, from the first day of the week.
            val weekStart = month.clone() as Calendar
            while (weekStart.get(Calendar.DAY_OF_WEEK) != firstDayOfWeek) {
                weekStart.add(Calendar.DATE, -1)
            }
            var first = true
            while (true) {
                val days = ArrayList<CalendarDay>(7)
                val day = weekStart.clone() as Calendar
                for (i in 0 until 7) {
                    days.add(CalendarDay.from(day, monthIndex, locale))
                    day.add(Calendar.DATE, 1)
                }
                if (first) {
                    rows.add(CalendarWeek(days, monthIndex, year, isMonthStart = true, isLastPart = false, isFirstPart = false))
                }
                val startsBefore = days.first().isOutOfMonth
                val endsAfter = days.last().isOutOfMonth
                rows.add(CalendarWeek(days, monthIndex, year, isMonthStart = false, isLastPart = endsAfter, isFirstPart = first && startsBefore))
                first = false
                weekStart.add(Calendar.DATE, 7)
                if (weekStart.get(Calendar.MONTH) != monthIndex) break
            }
            month.add(Calendar.MONTH, 1)
        }
        weekItems = rows
    }

    private fun setMidnight(calendar: Calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
    }

    /** Index of the week row (not a header) of date's month that holds date, or -1. */
    fun indexOfWeek(date: Calendar): Int {
        return weekItems.indexOfFirst {
            !it.isMonthStart && it.month == date.get(Calendar.MONTH) && it.year == date.get(Calendar.YEAR) && it.contains(date)
        }
    }

    companion object {
        private var instance: CalendarManager? = null

        /** Null until a presenter has loaded a range. */
        @JvmStatic
        fun getInstance(): CalendarManager? = instance

        @JvmStatic
        fun initialize(locale: Locale, min: Calendar, max: Calendar): CalendarManager {
            val manager = CalendarManager(locale)
            manager.build(min, max)
            instance = manager
            return manager
        }
    }
}
