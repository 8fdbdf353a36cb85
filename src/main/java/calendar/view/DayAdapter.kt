/*
 * Shows a fixed list of calendar days in a RecyclerView. Each cell is inflated at a seventh of the
 * parent's width and drawn by DayCellRenderer.bindDay with the listener given to setListener. The
 * listener is read each time a cell binds, so cells bound before setListener was called were drawn
 * with the earlier value.
 */
package calendar.view

import agenda.day.DayCellRenderer
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import calendar.UserCalendarLoader
import com.quabero.androidclient.R
import models.CalendarDay
import java.util.Calendar
import kotlin.math.ceil

class DayAdapter(
    private val mContext: Context,
    private val mToday: Calendar,
    private val dayList: List<CalendarDay>
) : RecyclerView.Adapter<DayAdapter.DayViewHolder>() {
    private var listener: UserCalendarLoader? = null

    override fun onBindViewHolder(dayViewHolder: DayViewHolder, i: Int) {
        dayViewHolder.bind(dayList[i], mToday)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DayViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.calendar_view_day_cell, parent, false)
        val layoutParams = view.layoutParams
        // Each day cell takes a seventh of the row width.
        layoutParams.width = ceil(parent.width * 0.1428571428).toInt()
        view.layoutParams = layoutParams
        return DayViewHolder(view)
    }

    val days: List<CalendarDay>
        get() = dayList

    override fun getItemCount(): Int {
        return dayList.size
    }

    fun setListener(userCalendarLoader: UserCalendarLoader?) {
        listener = userCalendarLoader
    }

    inner class DayViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(dayItem: CalendarDay, today: Calendar) {
            // The three flags are passed as false here, while WeekAdapter passes the week's
            // isLastPart, isFirstPart and true.
            DayCellRenderer.bindDay(mContext, itemView, dayItem, false, false, false, listener)
        }
    }
}
