package event

/**
 * An entry of the agenda list: a day with or without an event; data is what the renderer shows.
 */
interface CalendarEvent {
    val data: Any?

    fun hasEvent(): Boolean
}
