package com.quabero.androidclient.widgets

import adapter.OnCallEventAdapter
import android.content.Context
import androidx.core.view.doOnPreDraw
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import calendar.UserCalendarLoader
import calendar.view.WeekAdapter
import com.quabero.androidclient.QuabeRoApplication
import com.quabero.androidclient.R
import com.quabero.androidclient.widgets.agenda.AgendaListView
import com.quabero.androidclient.widgets.calendar.weekslist.WeekListView
import decorations.CalendarManager
import models.CalendarWeek
import java.util.Calendar

/**
 * The month calendar: a list of month headers and week rows (the WeekListView with id list_week
 * inside this layout) and the agenda list (id agenda_listview, made here when the layout has
 * none). The day cell colours are shared by all cells and set by initialize.
 */
class AgendaCalendarView : LinearLayout {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * The month list and the rows it shows.
     */
    class CalendarView(val listView: WeekListView) {

        private fun rows(): List<CalendarWeek> = (listView.adapter as? WeekAdapter)?.getWeeks() ?: emptyList()

        private fun firstVisible(): Int {
            val layoutManager = listView.layoutManager as? LinearLayoutManager ?: return -1
            return layoutManager.findFirstVisibleItemPosition()
        }

        /** The first two week rows (headers skipped) from the top of the visible list; null while it shows none. */
        val firstTwoWeeks: List<CalendarWeek>?
            get() {
                val rows = rows()
                val first = firstVisible()
                if (first < 0) return null
                return rows.drop(first).filter { !it.isMonthStart }.take(2)
            }

        /** The first week row at the top of the visible list. */
        val topWeek: CalendarWeek?
            get() {
                val first = firstVisible()
                if (first < 0) return null
                return rows().drop(first).firstOrNull { !it.isMonthStart }
            }
    }

    var mCalendarView: CalendarView? = null
        private set

    lateinit var agendaView: AgendaListView
        private set

    val selectedWeek: CalendarWeek?
        get() = mCalendarView?.topWeek

    override fun onFinishInflate() {
        super.onFinishInflate()
        findViewById<WeekListView>(R.id.list_week)?.let { list ->
            list.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            list.setSnapEnabled(true)
            mCalendarView = CalendarView(list)
        }
        agendaView = findViewById(R.id.agenda_listview) ?: AgendaListView(context)
    }

    /** Shows the month rows of manager; called by the presenter once the range is built. */
    fun init(manager: CalendarManager, renderer: OnCallEventAdapter) {
        val list = mCalendarView?.listView ?: return
        list.adapter = WeekAdapter(context, manager.today)
        scrollToToday(manager)
        // once more when the list first shows: a layout pass before it has a height drops the pending scroll
        list.doOnPreDraw { scrollToToday(manager) }
    }

    fun setOnScrolled(callback: () -> Unit) {
        mCalendarView?.listView?.onScrolled = callback
    }

    /** Day cells ask loader for their bars; refresh redraws the cells already shown. */
    fun setUserCalendar(loader: UserCalendarLoader, refresh: Boolean = false) {
        val adapter = mCalendarView?.listView?.adapter as? WeekAdapter ?: return
        adapter.setListener(loader)
        if (refresh) adapter.notifyDataSetChanged()
    }

    /** Brings the week row holding date to the top of the list. */
    fun scrollToDate(date: Calendar, manager: CalendarManager) {
        val list = mCalendarView?.listView ?: return
        val index = manager.indexOfWeek(date)
        if (index < 0) return
        val layoutManager = list.layoutManager as? LinearLayoutManager
        if (layoutManager != null) {
            layoutManager.scrollToPositionWithOffset(index, 0)
        } else {
            list.scrollToPosition(index)
        }
    }

    /** Like scrollToDate, with a smooth scroll when the row is close. */
    fun scrollToOffset(date: Calendar, manager: CalendarManager) {
        val list = mCalendarView?.listView ?: return
        val index = manager.indexOfWeek(date)
        if (index < 0) return
        list.smoothScrollToPosition(index)
    }

    fun scrollToToday(manager: CalendarManager) {
        scrollToDate(Calendar.getInstance(manager.locale), manager)
    }

    companion object {
        private var monthTextColor = 0
        private var todayTextColor = 0
        private var regularTextColor = 0
        private var barDayTextColor = 0
        private var dayBackgroundColor = 0
        private var selectedDayColor = 0

        /** Reads the cell colours for the current theme. */
        @JvmStatic
        fun initialize(context: Context) {
            val dark = QuabeRoApplication.getInstance().isDarkThemeActive
            monthTextColor = ContextCompat.getColor(context, R.color.grayMain)
            todayTextColor = ContextCompat.getColor(context, R.color.tealMain)
            regularTextColor = ContextCompat.getColor(context, if (dark) R.color.grayLighter else R.color.quabero_black)
            barDayTextColor = ContextCompat.getColor(context, if (dark) R.color.whiteMain else R.color.grayDark)
            dayBackgroundColor = ContextCompat.getColor(context, if (dark) R.color.quabero_black else R.color.whiteMain)
            selectedDayColor = ContextCompat.getColor(context, R.color.tealLighter)
        }

        @JvmStatic
        fun monthTextColor(): Int = monthTextColor

        @JvmStatic
        fun todayTextColor(): Int = todayTextColor

        @JvmStatic
        fun regularTextColor(): Int = regularTextColor

        @JvmStatic
        fun barDayTextColor(): Int = barDayTextColor

        @JvmStatic
        fun dayBackgroundColor(): Int = dayBackgroundColor

        /** A new circle each time, since a drawable can back only one view. */
        @JvmStatic
        fun selectedDayBackground(): Drawable {
            val circle = GradientDrawable()
            circle.shape = GradientDrawable.OVAL
            circle.setColor(selectedDayColor)
            return circle
        }
    }
}
