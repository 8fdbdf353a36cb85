/*
 * Filter kinds that EventSubscription compares by subclass only, not by instance.
 */
package app.concurrency

sealed class RegistrationFilter {
    object UnfilteredRegistration  : RegistrationFilter()
    class ByEventFilter(): RegistrationFilter()
    class ByUserFilter(): RegistrationFilter()
}
