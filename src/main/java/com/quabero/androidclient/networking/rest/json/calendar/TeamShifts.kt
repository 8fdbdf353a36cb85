/*
 * Gson-mapped shifts of one team, with the team name and slug defaulting to empty strings.
 */
package com.quabero.androidclient.networking.rest.json.calendar

import com.google.gson.annotations.Expose as a_2
import com.google.gson.annotations.SerializedName as c_2

class TeamShifts {

    @c_2("shifts")
    @a_2
    var shifts: Array<OnCallShifts>? = null

    @c_2("teamName")
    @a_2
    var teamName: String = ""

    @c_2("teamSlug")
    @a_2
    var teamSlug: String = ""
}
