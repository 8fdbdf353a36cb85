package app.concurrency

/*
 * The callbacks an EventSubscription can hold, one per kind of update. OnCallManager registers
 * them as plain lambdas; which one a subscription gets is decided by its event types and filter.
 */

/** Current on-calls per user (ByUserFilter, OnCallsChanged). */
typealias OnCallsUpdate = (OnCallInfo2) -> Unit

/** The signed-in user's own on-call end and next on-call (ByEventFilter). */
typealias OnCallsUpdateOldStuff = (OnCallNextOnCallInfo) -> Unit

/** Next on-calls per user, built from the team shifts response (ByUserFilter, NextOnCallsChanged). */
typealias OnRefreshJsonResponse = (NextOnCallInfo2) -> Unit

/** Schedule overrides grouped per user (OverridesChanged). */
typealias OnOverridesUpdate = (UsersOverrideInfo) -> Unit
