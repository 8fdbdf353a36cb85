/*
 * Gson-mapped schedule response bundling per-team schedules, current takes, upcoming on and off
 * calls, and overrides; each array is null when its key is missing.
 */
package com.quabero.androidclient.networking.rest.json.calendar

import com.google.gson.annotations.Expose as a_2
import com.google.gson.annotations.SerializedName as c_2

class FullScheduleResource {

    @c_2("team_schedules")
    @a_2
    var team_schedules: Array<FullTeamScheduleResource>? = null

    @c_2("current_takes")
    @a_2
    var currentTakes: Array<OnCallTake>? = null

    @c_2("next_on_call")
    @a_2
    var nextOnCall: Array<OnCall>? = null

    @c_2("next_off_call")
    @a_2
    var nextOffCall: Array<OnCall>? = null

    /**
     * Elements share the Overlay type read by Overlays.overrides.
     */
    @c_2("overrides")
    @a_2
    var overrides: Array<Overlay>? = null
}
