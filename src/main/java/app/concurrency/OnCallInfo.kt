package app.concurrency

import com.quabero.androidclient.networking.rest.json.calendar.Policy
import com.quabero.androidclient.networking.rest.json.calendar.Team

/**
 * One current on-call of a user: the team and policy, the user who took it over (null when there
 * is no take) and when it ends, in epoch milliseconds (null when it has no end).
 */
data class OnCallInfo(
    var team: Team?,
    var policy: Policy?,
    var takeUserId: String?,
    var endTime: Long?
)
