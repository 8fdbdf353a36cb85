/*
 * Gson-mapped single on-call change: a time, a name and slug, and the policy name and slug.
 */
package com.quabero.androidclient.networking.rest.json.calendar

import com.google.gson.annotations.Expose as a_2
import com.google.gson.annotations.SerializedName as c_2

class OnCall {

    /**
     * Backticks are needed because when is a Kotlin keyword; it stays 0 if the key is absent.
     */
    @c_2("when")
    @a_2
    var `when`: Long = 0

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
}
