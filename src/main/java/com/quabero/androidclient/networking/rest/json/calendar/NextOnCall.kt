package com.quabero.androidclient.networking.rest.json.calendar

import p9.a_2
import p9.c_2

/**
 * Same three arrays as FullScheduleResource, without team schedules or overrides.
 */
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
