package com.quabero.androidclient.networking.rest.json.calendar

import com.google.gson.annotations.Expose as a_2
import com.google.gson.annotations.SerializedName as c_2

/**
 * Gson-mapped current takes alongside the upcoming shifts grouped per team.
 */
class TeamNextOnCalls {

    @c_2("current_takes")
    @a_2
    var currentTakes: Array<OnCallTake>? = null

    @c_2("team_shifts")
    @a_2
    var teamShifts: Array<TeamShifts>? = null
}
