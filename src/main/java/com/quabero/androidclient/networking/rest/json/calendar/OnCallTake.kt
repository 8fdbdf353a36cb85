/*
 * Gson-mapped take of an on-call slot, naming the original and override users with its policy and
 * end time.
 */
package com.quabero.androidclient.networking.rest.json.calendar

import com.google.gson.annotations.Expose as a_2
import com.google.gson.annotations.SerializedName as c_2

class OnCallTake {

    @c_2("end_time")
    @a_2
    var endTime: Long = 0

    @c_2("sortId")
    @a_2
    var sortId: Long = 0

    @c_2("name")
    @a_2
    var name: String = ""

    @c_2("slug")
    @a_2
    var slug: String = ""

    @c_2("policySlug")
    @a_2
    var policySlug: String = ""

    @c_2("policyName")
    @a_2
    var policyName: String = ""

    /**
     * Absent user keys leave the empty-string defaults rather than null.
     */
    @c_2("original_user")
    @a_2
    var originalUser: String = ""

    @c_2("override_user")
    @a_2
    var overrideUser: String = ""
}
