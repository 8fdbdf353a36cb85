package models

/**
 * The calendar views call a day cell DayItem as well as CalendarDay; both name the same class.
 */
typealias DayItem = CalendarDay
