package bus

import agenda.day.MonthCellRect
import models.CalendarDay

/**
 * A calendar day cell was tapped. isWeekView is true for a cell of the month list, false for the
 * week strip of the day view; location is the cell's place on screen.
 */
class DayClickEvent(val day: CalendarDay, val isWeekView: Boolean, val location: MonthCellRect)
