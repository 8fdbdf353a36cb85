/*
 * Gson-mapped schedule entry: a list of on-call rolls plus the on-call, override, policy, rotation
 * and shift details; every field is nullable.
 */
package com.quabero.androidclient.networking.rest.json.calendar

import com.google.gson.annotations.Expose as a_2
import com.google.gson.annotations.SerializedName as c_2

class TeamScheduleResource {

    /**
     * Each roll carries its own change and until times.
     */
    @c_2("rolls")
    @a_2
    var rolls: List<TeamScheduleRollResource>? = null

    @c_2("oncall")
    @a_2
    var oncall: String? = null

    @c_2("policy")
    @a_2
    var policy: TeamSchedulePolicy? = null

    @c_2("policyType")
    @a_2
    var policyType: String? = null

    @c_2("overrideoncall")
    @a_2
    var overrideoncall: String? = null

    /**
     * The snake_case JSON key maps onto a camelCase property ending in ID.
     */
    @c_2("rotation_id")
    @a_2
    var rotationID: Int? = null

    @c_2("rotation_name")
    @a_2
    var rotationName: String? = null

    @c_2("shift_id")
    @a_2
    var shiftID: Int? = null

    @c_2("shift_name")
    @a_2
    var shiftName: String? = null

    @c_2("shift_roll")
    @a_2
    var shiftRoll: Long? = null
}
