package models

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * One day cell of the calendar. value is the day of the month; isOutOfMonth marks a day shown in a
 * week row of another month; monthName is the short month name shown on the first of a month.
 */
class CalendarDay(
    val date: Date,
    val value: Int,
    val isToday: Boolean,
    val isOutOfMonth: Boolean,
    val monthName: String
) {

    /** The first day of a month carries the month's name in its cell. */
    fun hasMonthLabel(): Boolean {
        return value == 1
    }

    companion object {

        /** The day of calendar, taken as part of its own month. */
        @JvmStatic
        fun from(calendar: Calendar): CalendarDay {
            return from(calendar, calendar.get(Calendar.MONTH), Locale.getDefault())
        }

        /** The day of calendar as shown in a row of the given month (0-11). */
        @JvmStatic
        fun from(calendar: Calendar, month: Int, locale: Locale): CalendarDay {
            val today = Calendar.getInstance()
            val isToday = today.get(Calendar.YEAR) == calendar.get(Calendar.YEAR) &&
                    today.get(Calendar.DAY_OF_YEAR) == calendar.get(Calendar.DAY_OF_YEAR)
            return CalendarDay(
                calendar.time,
                calendar.get(Calendar.DAY_OF_MONTH),
                isToday,
                calendar.get(Calendar.MONTH) != month,
                SimpleDateFormat("MMM", locale).format(calendar.time)
            )
        }
    }
}
