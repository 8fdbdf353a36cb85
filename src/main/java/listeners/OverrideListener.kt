/*
 * These actions pass a MonthOverrideDetail with no separate user or policy slug; delete takes only
 * the override id and a dialog title.
 */
package listeners

import calendar.UserCalendarLoader.MonthOverrideDetail

/**
 * Actions on one scheduled override row.
 */
interface OverrideListener {
    fun onAssignOverride(override: MonthOverrideDetail)

    fun onDeleteOverride(overrideId: Int?, dialogTitle: String)

    fun onTakeOverride(override: MonthOverrideDetail, startString: String, endString: String)

    fun onClearOverride(override: MonthOverrideDetail, startString: String, endString: String)
}
