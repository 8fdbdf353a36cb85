/*
 * Gson-mapped roll of a schedule, with change and until times, the on-call value and the policy.
 */
package com.quabero.androidclient.networking.rest.json.calendar

import com.google.gson.annotations.Expose as a_2
import com.google.gson.annotations.SerializedName as c_2

class TeamScheduleRollResource {

    /**
     * Nullable Long, so an absent key stays null instead of becoming 0.
     */
    @c_2("change")
    @a_2
    var change: Long? = null

    @c_2("until")
    @a_2
    var until: Long? = null

    @c_2("oncall")
    @a_2
    var oncall: String? = null

    @c_2("policy")
    @a_2
    var policy: TeamSchedulePolicy? = null

    @c_2("policyName")
    @a_2
    var policyName: String? = null
}
