/*
 * Gson model of a snooze result, with a string-to-string map under SNOOZE_ERRORS and a list of
 * integers under SNOOZE_INCIDENTS. Both are vals that default to null, so only Gson's reflection
 * fills them.
 */
package com.quabero.androidclient.networking.rest.json

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.google.gson.internal.LinkedTreeMap
import java.util.ArrayList

class SnoozeAction {
    @Expose @SerializedName("SNOOZE_ERRORS")
    val SNOOZE_ERRORS: LinkedTreeMap<String, String>? = null
    @Expose @SerializedName("SNOOZE_INCIDENTS")
    val SNOOZE_INCIDENTS: ArrayList<Int>? = null
}
