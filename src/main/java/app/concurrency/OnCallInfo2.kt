package app.concurrency

/**
 * The current on-calls of every user, one row per user, as handed to on-call listeners.
 */
data class OnCallInfo2(val userRows: MutableList<UserOnCallInfo>)
