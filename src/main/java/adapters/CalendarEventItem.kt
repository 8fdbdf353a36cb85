package adapters

import event.CalendarEvent
import java.util.Calendar

/**
 * Agenda entry of one day; it has an event when it carries AgendaEventData.
 */
class CalendarEventItem(val day: Calendar, override val data: AgendaEventData?) : CalendarEvent {

    override fun hasEvent(): Boolean {
        return data != null
    }
}
