package com.quabero.androidclient.networking.rest.json.calendar

import p9.a_2
import p9.c_2

/**
 * Both arrays default to null and need a check before use.
 */
class TeamNextOnCalls {

    @c_2("current_takes")
    @a_2
    var currentTakes: Array<OnCallTake>? = null

    @c_2("team_shifts")
    @a_2
    var teamShifts: Array<TeamShifts>? = null
}
