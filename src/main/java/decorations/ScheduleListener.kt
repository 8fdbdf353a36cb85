package decorations

import agenda.day.MonthCellRect
import listeners.OverrideListener
import models.DayItem
import java.util.Calendar

/**
 * Callbacks of the schedule calendar: taps on day cells, the shown month and the override rows.
 */
interface ScheduleListener : OverrideListener {
    fun onMonthChanged(calendar: Calendar)

    fun onScheduleChanged(dayItem: DayItem, fromWeekToDay: Boolean, rect: MonthCellRect)
}
