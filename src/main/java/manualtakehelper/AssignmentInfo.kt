package manualtakehelper

import com.quabero.androidclient.networking.rest.json.calendar.Policy
import com.quabero.androidclient.networking.rest.json.calendar.Team
import com.quabero.androidclient.networking.rest.json.calendar.User

/**
 * One assignment of an override: the team and policy it covers and the user who covers it (null
 * while nobody does).
 */
data class AssignmentInfo(
    val id: String?,
    val team: Team?,
    val policy: Policy?,
    val user: User?
)
