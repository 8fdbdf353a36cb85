/*
 * Gson-mapped schedule for one team, keyed by camelCase JSON names, holding its list of
 * TeamScheduleResource entries.
 */
package com.quabero.androidclient.networking.rest.json.calendar

import com.google.gson.annotations.Expose as a_2
import com.google.gson.annotations.SerializedName as c_2

class FullTeamScheduleResource {

    @c_2("teamResources")
    @a_2
    var teamResources: List<TeamScheduleResource>? = null

    @c_2("teamName")
    @a_2
    var teamName: String? = null

    @c_2("teamSlug")
    @a_2
    var teamSlug: String? = null
}
