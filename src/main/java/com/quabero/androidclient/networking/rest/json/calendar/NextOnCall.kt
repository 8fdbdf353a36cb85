/*
 * Gson-mapped takes and upcoming on and off calls, the same three arrays FullScheduleResource
 * carries, without team schedules or overrides.
 */
package com.quabero.androidclient.networking.rest.json.calendar

import com.google.gson.annotations.Expose as a_2
import com.google.gson.annotations.SerializedName as c_2

class NextOnCall {

    @c_2("current_takes")
    @a_2
    var currentTakes: Array<OnCallTake>? = null

    @c_2("next_on_call")
    @a_2
    var nextOnCall: Array<OnCall>? = null

    @c_2("next_off_call")
    @a_2
    var nextOffCall: Array<OnCall>? = null
}
