package com.quabero.androidclient.networking.rest.json.calendar

import p9.a_2
import p9.c_2

/**
 * Wraps only overrides; the array defaults to null.
 */
class Overlays {

    @c_2("overrides")
    @a_2
    var overrides: Array<Overlay>? = null
}
