package presenters

import adapter.OnCallEventAdapter
import bus.DayClickEvent
import bus.EventBus
import com.quabero.androidclient.widgets.AgendaCalendarView
import decorations.CalendarManager
import decorations.ScheduleListener
import java.lang.ref.WeakReference
import java.util.Calendar
import java.util.Locale

/**
 * Fills an AgendaCalendarView with the month rows of a date range and passes taps on its day
 * cells to the schedule listener. The listener is held weakly; once it is gone the presenter stops
 * listening to the event bus.
 */
class CalendarPresenter(
    listener: ScheduleListener,
    private val calendarView: AgendaCalendarView,
    private val renderer: OnCallEventAdapter
) {
    private val listenerRef = WeakReference(listener)
    private var locale: Locale = Locale.getDefault()
    private var minDate: Calendar = Calendar.getInstance()
    private var maxDate: Calendar = Calendar.getInstance()

    private val subscriber: (Any) -> Unit = { event -> onEvent(event) }

    fun setLocale(locale: Locale) {
        this.locale = locale
    }

    fun setDateRange(min: Calendar, max: Calendar) {
        minDate = min
        maxDate = max
    }

    fun load() {
        val manager = CalendarManager.initialize(locale, minDate, maxDate)
        calendarView.init(manager, renderer)
        EventBus.getInstance().register(subscriber)
    }

    private fun onEvent(event: Any) {
        val listener = listenerRef.get()
        if (listener == null) {
            EventBus.getInstance().unregister(subscriber)
            return
        }
        if (event is DayClickEvent) {
            listener.onScheduleChanged(event.day, event.isWeekView, event.location)
        }
    }
}
