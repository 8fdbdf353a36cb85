/*
 * Gson model of upcoming on-call changes, read from snake_case JSON keys.
 */
package com.quabero.androidclient.networking.rest.json

import com.quabero.androidclient.networking.rest.json.calendar.OnCall
import com.quabero.androidclient.networking.rest.json.calendar.OnCallTake
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class NextOnCall {
    /**
     * Each list starts empty, so a key missing from the JSON leaves an empty list rather than
     * null.
     */
    @Expose @SerializedName("next_off_call")
    var nextOffCall : List<OnCall> = arrayListOf()
    @Expose @SerializedName("next_on_call")
    var nextOnCall : List<OnCall> = arrayListOf()

    @Expose @SerializedName("current_takes")
    var currentTakes : List<OnCallTake> = arrayListOf()
}
