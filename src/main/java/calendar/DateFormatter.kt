/*
 * Turns epoch milliseconds, Dates and Joda DateTimes into display strings for schedule times. The
 * time parts follow the device's 24-hour setting, read through QuabeRoApplication.appContext.
 * formatRange builds its pieces from formatTime and formatDateWithOrdinal, and
 * formatDateWithOrdinal gets its day suffix from ordinalSuffix. formatRange decides what counts as
 * today with DateUtils.isToday, while formatTimeStamp uses the application's startOfToday and
 * startOfNextDay. Each call creates its own SimpleDateFormat, so the object holds no formatter
 * state between calls.
 */
package calendar

import android.text.format.DateFormat
import android.text.format.DateUtils
import com.quabero.androidclient.QuabeRoApplication
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object DateFormatter {

    /**
     * Picks one of four shapes depending on which ends fall today. A time today is shown with
     * formatTime and a "Today" tag, and an end on another day is shown with its ordinal date. For
     * example, a start today at 9:00 with an end on a later day gives "9:00 AM Today - " followed
     * by the end's ordinal date and time.
     */
    fun formatRange(startTime: Long, endTime: Long): String {
        val time = StringBuilder("")
        if (DateUtils.isToday(startTime) && DateUtils.isToday(endTime)) {
            time.append(formatTime(startTime))
            time.append(" - " + formatTime(endTime) + " Today")

        } else if (DateUtils.isToday(startTime)) {
            time.append(formatTime(startTime) + " Today")
            time.append(" - " + formatDateWithOrdinal(endTime))

        } else if (DateUtils.isToday(endTime)) {
            time.append(formatDateWithOrdinal(startTime))
            time.append(" - " + formatTime(endTime) + " Today")

        } else {
            time.append(formatDateWithOrdinal(startTime))
            time.append(" - " + formatDateWithOrdinal(endTime))
        }
        return time.toString()
    }

    /**
     * Today's timestamps show only the time, and other days show "MMM dd @ time". On a 12-hour
     * clock, zero minutes are dropped, so 3:00 PM gives "3 PM" and 3:15 PM gives "3:15 PM". The
     * no-argument SimpleDateFormat uses the default locale.
     */
    fun formatTimeStamp(timeStamp: Date): String {

        val today = QuabeRoApplication.getInstance().startOfToday
        val tomorrow = QuabeRoApplication.getInstance().startOfNextDay(today)
        val dateFormat = SimpleDateFormat()
        val timeFormat = SimpleDateFormat()
        // This pattern is only tested for "a" to choose between the 12-hour and 24-hour branches
        // and is never applied to a formatter.
        val defaultHHPattern = if (DateFormat.is24HourFormat(QuabeRoApplication.appContext)) "H" else "h a"

        // The upper bound is exclusive, so a timestamp exactly at the start of the next day is
        // formatted with its date.
        if (timeStamp >= today && timeStamp < tomorrow) {
            // If date is today

            if (defaultHHPattern.contains("a")) {
                // 12 hour user

                val calendar = Calendar.getInstance()
                calendar.time = timeStamp
                if (calendar.get(Calendar.MINUTE) == 0) {
                    dateFormat.applyPattern("h a")
                    return "" + dateFormat.format(timeStamp)
                } else {
                    dateFormat.applyPattern("h:mm a")
                    return "" + dateFormat.format(timeStamp)
                }
            } else {
                // 24 hour user

                dateFormat.applyPattern("HH:mm")
                return "" + dateFormat.format(timeStamp)
            }
        } else if (defaultHHPattern.contains("a")) {
            // 12 hour user

            val calendar = Calendar.getInstance()
            calendar.time = timeStamp
            if (calendar.get(Calendar.MINUTE) == 0) {
                dateFormat.applyPattern("MMM dd")
                timeFormat.applyPattern("h a")
                return "" + dateFormat.format(timeStamp) + " @ " + timeFormat.format(timeStamp)
            } else {
                dateFormat.applyPattern("MMM dd")
                timeFormat.applyPattern("h:mm a")
                return "" + dateFormat.format(timeStamp) + " @ " + timeFormat.format(timeStamp)
            }
        } else {
            // 24 hour user

            dateFormat.applyPattern("MMM dd")
            timeFormat.applyPattern("HH:mm")
            return "" + dateFormat.format(timeStamp) + " @ " + timeFormat.format(timeStamp)
        }
    }

    /**
     * A null date gives an empty string. Otherwise the pattern prints a US-locale weekday,
     * abbreviated month with a period, day and 12-hour time.
     */
    fun formatJodaDate(date: org.joda.time.DateTime?): String {
        return if (date != null) {
            val dayOfWeek = SimpleDateFormat("EEE, MMM. d, h:mm a", Locale.US)
            dayOfWeek.format(date.toDate())
        } else ""
    }

    //    "Apr 23rd at 2:36 AM"
    fun formatDateWithOrdinal(timeStamp: Long): String {

        // The day of month is read in the default time zone, the same zone the formatter uses, so
        // the suffix matches the printed day.
        val c = Calendar.getInstance()

        c.time = Date(timeStamp)
        val dayOfMonth = c.get(Calendar.DAY_OF_MONTH)


        // The suffix is put inside single quotes so SimpleDateFormat copies it literally; for
        // example, day 22 gives "MMM d'nd' 'at' h:mm a".
        val dayOfWeek = SimpleDateFormat("MMM d'" + ordinalSuffix(dayOfMonth) + "' 'at' h:mm a", Locale.US)
        return dayOfWeek.format(timeStamp)
    }

    private fun ordinalSuffix(n: Int): String {
        // The range 11 to 13 is checked before the last digit, so 11, 12 and 13 get "th" while 21,
        // 22 and 23 get "st", "nd" and "rd".
        return if (n in 11..13) {
            "th"
        } else when (n % 10) {
            1 -> "st"
            2 -> "nd"
            3 -> "rd"
            else -> "th"
        }
    }

    /**
     * Formats the time of day, taking into account whether
     * 24 hour time is set
     */
    fun formatTime(timeStamp: Long): String {
        // date formatting utils
        val timeFormat = SimpleDateFormat("H", Locale.US)
        var formattedTime: String

        // The formatter always uses Locale.US, and its starting "H" pattern is replaced in both
        // branches; 14:05 gives "14:05" or "2:05 PM".
        formattedTime = if (DateFormat.is24HourFormat(QuabeRoApplication.appContext)) {
            timeFormat.applyPattern("HH:mm")
            timeFormat.format(timeStamp)
        } else {
            timeFormat.applyPattern("h:mm a")
            timeFormat.format(timeStamp)
        }

        return formattedTime
    }

    /**
     * A null input gives an empty string. Otherwise the result is a comma-separated list of the
     * month's short name, full name and 1-based number.
     */
    fun monthAliases(epochTiempo: Long?): String {

        if (epochTiempo == null) {
            return ""
        }

        val month = Date(epochTiempo).month
        var monthText = ""

        // Date.month is zero-based in the default time zone. May lists only two entries because
        // its short and full names are the same.
        when (month) {
            0 -> monthText = "Jan, January, 1"
            1 -> monthText = "Feb, February, 2"
            2 -> monthText = "Mar, March, 3"
            3 -> monthText = "Apr, April, 4"
            4 -> monthText = "May, 5"
            5 -> monthText = "Jun, June, 6"
            6 -> monthText = "Jul, July, 7"
            7 -> monthText = "Aug, August, 8"
            8 -> monthText = "Sep, September, 9"
            9 -> monthText = "Oct, October, 10"
            10 -> monthText = "Nov, November, 11"
            11 -> monthText = "Dec, December, 12"
        }

        return monthText
    }
}
