/*
 * Holds a callback with the change types and registration filter it was subscribed under, and
 * matches decides whether an event reaches it. Each handler field is the callback cast to one
 * interface, or null if the callback doesn't implement that interface.
 */
package app.concurrency

import app.activation.OnCallManager

class EventSubscription(
    val registrationFilter: RegistrationFilter,
    eventTypes: Set<OnCallManager.ChangeType>,
    private val callback: Any,
) : Comparable<EventSubscription> {

    private val eventTypes: Set<OnCallManager.ChangeType> = eventTypes

    val onCallsUpdateHandler = callback as? OnCallsUpdate
    val legacyOnCallsUpdateHandler = callback as? OnCallsUpdateOldStuff
    val refreshJsonResponseHandler = callback as? OnRefreshJsonResponse
    val overridesUpdateHandler = callback as? OnOverridesUpdate

    /**
     * Each null argument skips its check, so a call with no arguments returns true.
     */
    fun matches(eventType: OnCallManager.ChangeType? = null, eventTypesToFilter: Set<OnCallManager.ChangeType>? = null, registrationFilter: RegistrationFilter? = null): Boolean {
        if(eventType != null && !eventTypes.contains(eventType)) return false
        if(eventTypesToFilter != null && !(eventTypes.containsAll(eventTypesToFilter))) return false
        // Only the filter subclasses are compared, so any two ByUserFilter instances match.
        if(registrationFilter != null && this.registrationFilter::class != registrationFilter::class) return false
        return true
    }

    override fun compareTo(other: EventSubscription) = if(this === other) 0 else 1
}
