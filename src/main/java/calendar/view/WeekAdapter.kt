/*
 * Lists calendar weeks in a RecyclerView, starting from the week items held by the CalendarManager
 * singleton and replaced wholesale through updateWeeks. Each row is one of two things. A week
 * flagged as a month start shows only a month header. Any other week fills its day containers
 * through DayCellRenderer.bindDay, using the week's part flags and the current listener. The view
 * holder collects its day containers once, in layout order, so day i of a week is always drawn
 * into the i-th child of the days container.
 */
package calendar.view

import agenda.day.DayCellRenderer
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import calendar.UserCalendarLoader
import com.quabero.androidclient.R
import decorations.CalendarManager
import models.CalendarDay
import models.CalendarWeek
import java.text.SimpleDateFormat
import java.util.Calendar

class WeekAdapter(
    private val mContext: Context,
    private val mToday: Calendar
) : RecyclerView.Adapter<WeekAdapter.WeekViewHolder>() {
    private var weeks: List<CalendarWeek>
    private var listener: UserCalendarLoader? = null
    private var selectionEnabled = false
    private var dragging = false

    init {
        // The !! means building the adapter before CalendarManager has an instance throws a
        // NullPointerException.
        weeks = CalendarManager.getInstance()!!.weekItems
    }

    override fun onBindViewHolder(weekViewHolder: WeekViewHolder, i: Int) {
        weekViewHolder.bind(weeks[i], mToday)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WeekViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.calendar_list_item_week, parent, false)
        return WeekViewHolder(view)
    }

    fun setDragging(dragging: Boolean) {
        // Comparing first skips a full-range change notification when the flag is set to its
        // current value; a real change notifies items from 0 for weeks.size items, e.g. 6 rows for
        // 6 weeks.
        if (dragging != this.dragging) {
            this.dragging = dragging
            notifyItemRangeChanged(0, weeks.size)
        }
    }

    fun getWeeks(): List<CalendarWeek> {
        return weeks
    }

    override fun getItemCount(): Int {
        return weeks.size
    }

    fun setSelectionEnabled(enabled: Boolean) {
        selectionEnabled = enabled
    }

    fun setListener(userCalendarLoader: UserCalendarLoader?) {
        listener = userCalendarLoader
    }

    /**
     * Keeps the given list reference as is and refreshes every row, since the new list may differ
     * in length as well as content.
     */
    fun updateWeeks(weekItems: List<CalendarWeek>) {
        weeks = weekItems
        notifyDataSetChanged()
    }

    inner class WeekViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val headerContainer: RelativeLayout
        private val monthBackground: FrameLayout
        private val monthLabel: TextView
        private val weekHeader: TextView
        private val weekDaysContainer: LinearLayout
        private val dayContainers: MutableList<LinearLayout>

        init {
            monthLabel = itemView.findViewById(R.id.month_label)
            weekHeader = itemView.findViewById(R.id.calendar_view_week_header)
            headerContainer = itemView.findViewById(R.id.header_container)
            monthBackground = itemView.findViewById(R.id.month_background)
            weekDaysContainer = itemView.findViewById(R.id.week_days_container)
            dayContainers = ArrayList()
            // Every direct child of the days container must be a LinearLayout, or the cast in
            // collectDayViews throws a ClassCastException.
            collectDayViews(weekDaysContainer)
        }

        private fun collectDayViews(linearLayout: LinearLayout) {
            for (i in 0 until linearLayout.childCount) {
                dayContainers.add(linearLayout.getChildAt(i) as LinearLayout)
            }
        }

        fun bind(weekItem: CalendarWeek, today: Calendar) {
            hideMonthLabel()
            val days: List<CalendarDay> = weekItem.days
            var title: String
            if (weekItem.isMonthStart) {
                headerContainer.visibility = View.VISIBLE
                weekDaysContainer.visibility = View.GONE
                // The month name comes from days[6], so a month-start week must hold at least
                // seven days or this throws an IndexOutOfBoundsException.
                val calendarDay: CalendarDay = days[6]
                // The pattern comes from the month_name_format string resource and the locale from
                // CalendarManager; capitalize() upper-cases only the first character of the
                // formatted text.
                title = SimpleDateFormat(
                    mContext.getString(R.string.month_name_format),
                    CalendarManager.getInstance()!!.locale
                ).format(calendarDay.date)
                    .capitalize()
                // The year is appended, after a space, only when the week's year differs from
                // today's year.
                if (today[Calendar.YEAR] != weekItem.year) {
                    title = title + String.format(" %d", weekItem.year)
                }
                weekHeader.text = title
                // Returning early skips the day binding, which is not needed because the days
                // container was just set to GONE.
                return
            }
            headerContainer.visibility = View.GONE
            weekDaysContainer.visibility = View.VISIBLE
            var dayIndex = 0
            // The loop follows days.size, so a week may not have more days than there are day
            // containers, or indexing dayContainers throws.
            while (dayIndex < days.size) {
                DayCellRenderer.bindDay(
                    mContext,
                    dayContainers[dayIndex],
                    days[dayIndex],
                    weekItem.isLastPart,
                    weekItem.isFirstPart,
                    true,
                    listener
                )
                dayIndex++
            }
        }

        private fun hideMonthLabel() {
            monthLabel.visibility = View.GONE
        }
    }

    companion object {
        private val ANIMATION_DURATION_MS: Long = 250
    }
}
