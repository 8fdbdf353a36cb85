/*
 * Gson-mapped current on-call shift: the end time as a raw Long plus the user's names and
 * escalation policy.
 */
package com.quabero.androidclient.networking.rest.json.calendar

import org.joda.time.DateTime as b_2
import com.google.gson.annotations.Expose as a_2
import com.google.gson.annotations.SerializedName as c_2

class CurrentOnCallShift {

    @c_2("until")
    @a_2
    var until: Long = 0

    /**
     * Has no backing field, so Gson skips it; read as epoch milliseconds, so until 0 or below
     * gives null.
     */
    var untilDate: b_2?
        get() = if (until > 0) b_2(until) else null
        private set(value) {}

    @c_2("username")
    @a_2
    var username: String = ""

    @c_2("first_name")
    @a_2
    var firstName: String = ""

    @c_2("last_name")
    @a_2
    var lastName: String = ""

    @c_2("escalation_policy")
    @a_2
    var policy: Policy? = null
}
