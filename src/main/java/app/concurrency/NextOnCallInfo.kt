package app.concurrency

import com.quabero.androidclient.networking.rest.json.calendar.Policy
import com.quabero.androidclient.networking.rest.json.calendar.Team

/**
 * One upcoming on-call of a user: the team and policy and when it starts, in epoch milliseconds.
 */
data class NextOnCallInfo(
    var team: Team?,
    var policy: Policy?,
    var time: Long?
)
