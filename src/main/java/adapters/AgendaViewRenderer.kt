package adapters

import android.content.Context
import android.view.View
import android.widget.TextView
import android.widget.Toast
import adapter.OnCallEventAdapter
import app.dialogs.ToastHelper
import com.quabero.androidclient.R
import decorations.CalendarManager
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import event.CalendarEvent
import utils.DateComparator

class AgendaViewRenderer(private val context: Context) : OnCallEventAdapter() {

    /**
     * Day names are formatted in English whatever the device locale; the pattern comes from a
     * string resource.
     */
    private val headerDateFormat = SimpleDateFormat(context.getString(R.string.header_date), Locale.ENGLISH)

    /**
     * Binds data to the day of month TextView.
     */
    override fun bindDate(view: View, day: Calendar) {
        val dayOfMonth = view.findViewById<TextView>(R.id.view_agenda_day_of_month)
        // Throws if CalendarManager has no instance yet.
        val calendar = CalendarManager.getInstance()!!.today
        // Today is shown in teal and every other day in black; both branches set the colour so
        // neither is inherited.
        if (DateComparator.isSameDay(day, calendar)) {
            dayOfMonth.setTextColor(context.resources.getColor(R.color.tealMain))
        } else {
            dayOfMonth.setTextColor(context.resources.getColor(R.color.quabero_black))
        }

        dayOfMonth.text = headerDateFormat.format(day.time)
    }

    /**
     * Binds data to the event item view.
     */
    override fun bindEvent(view: View, event: CalendarEvent, position: Int) {
        // Throws ClassCastException if the event is not a CalendarEventItem.
        event as CalendarEventItem
        val eventData = event.data as AgendaEventData?
        if (event.hasEvent()) {
            val name = view.findViewById<TextView>(R.id.name)
            // Whenever hasEvent() is true the data must be non-null, or this throws.
            name.text = eventData!!.name

            val description = view.findViewById<TextView>(R.id.description)
            description.text = eventData.description
        }

        // Nice example of handling list item click
        view.setOnClickListener {
            showItemToast(view, position, it)
        }
    }

    private fun showItemToast(view: View, position: Int, it: View) {
        ToastHelper.makeToast(view.context, "Item: $position", Toast.LENGTH_SHORT).show()
    }

    /**
     * Returns the layout id based on the if an item actually has an event or not.
     */
    override fun getViewType(isEmptyEvent: Boolean) =
        if (isEmptyEvent) R.layout.calendar_view_agenda_empty_event else R.layout.calendar_view_agenda_event

    /**
     * Returns the desired layout id for the header .
     */
    override fun getLayoutId() = R.layout.calendar_view_agenda_header

}
