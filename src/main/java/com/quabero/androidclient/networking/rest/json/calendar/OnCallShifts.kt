/*
 * Gson-mapped pair of arrays splitting shifts into current ones and upcoming ones with change
 * times.
 */
package com.quabero.androidclient.networking.rest.json.calendar

import com.google.gson.annotations.Expose as a_2
import com.google.gson.annotations.SerializedName as c_2

class OnCallShifts {

    @c_2("current_on_call_shifts")
    @a_2
    var currentOnCallShifts: Array<CurrentOnCallShift>? = null

    @c_2("next_on_call_shifts")
    @a_2
    var nextOnCallShifts: Array<NextOnCallShift>? = null
}
