/*
 * Gson-mapped JSON record linking an id to a team, user and policy; any absent key leaves its
 * field null.
 */
package com.quabero.androidclient.networking.rest.json.calendar

import com.google.gson.annotations.Expose as a_2
import com.google.gson.annotations.SerializedName as c_2

class Assignment {

    @c_2("id")
    @a_2
    var id: String? = null

    @c_2("team")
    @a_2
    var team: Team? = null

    /**
     * Overlay's fill checks look only at whether this field is null.
     */
    @c_2("user")
    @a_2
    var user: User? = null

    @c_2("policy")
    @a_2
    var policy: Policy? = null
}
