/*
 * Gson-mapped wrapper holding a nullable array of Overlay overrides.
 */
package com.quabero.androidclient.networking.rest.json.calendar

import com.google.gson.annotations.Expose as a_2
import com.google.gson.annotations.SerializedName as c_2

class Overlays {

    @c_2("overrides")
    @a_2
    var overrides: Array<Overlay>? = null
}
