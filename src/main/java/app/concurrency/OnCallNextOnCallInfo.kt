package app.concurrency

/**
 * The signed-in user's own summary. onCallUntil is null when not on call, 0 when the on-call has
 * no end, -1 when on call with an unknown end, else the end in epoch milliseconds. nextOnCallTime
 * is the start of the next on-call, or null when none is known.
 */
data class OnCallNextOnCallInfo(
    var onCallUntil: Long?,
    var nextOnCallTime: Long?
)
