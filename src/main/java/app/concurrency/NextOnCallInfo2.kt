package app.concurrency

/**
 * The upcoming on-calls of every user, one entry per user, as handed to next-on-call listeners.
 */
data class NextOnCallInfo2(val userInfos: MutableList<UserNextOnCallInfo>)
