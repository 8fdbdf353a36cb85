package com.quabero.androidclient.networking.rest.json.calendar

import com.google.gson.annotations.Expose as a_2
import com.google.gson.annotations.SerializedName as c_2

/**
 * Gson-mapped team name and slug, both null when absent.
 */
class Team {

    @c_2("name")
    @a_2
    var name: String? = null

    @c_2("slug")
    @a_2
    var slug: String? = null
}
