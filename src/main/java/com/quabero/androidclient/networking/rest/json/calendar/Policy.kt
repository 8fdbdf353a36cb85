package com.quabero.androidclient.networking.rest.json.calendar

import p9.a_2
import p9.c_2

/**
 * Both fields are nullable and default to null.
 */
class Policy {

    @c_2("name")
    @a_2
    var name: String? = null

    @c_2("slug")
    @a_2
    var slug: String? = null
}
