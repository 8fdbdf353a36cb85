/*
 * Fixes EventAdapter's type argument to CalendarEvent, which getEventClass then resolves for
 * subclasses.
 */
package adapter

import event.CalendarEvent

abstract class OnCallEventAdapter : EventAdapter<CalendarEvent>() {

}
