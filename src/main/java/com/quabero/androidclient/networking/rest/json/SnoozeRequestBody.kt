/*
 * Wraps a snooze end time so that Gson serializes it under the single exposed key snoozeUntil.
 */
package com.quabero.androidclient.networking.rest.json

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class SnoozeRequestBody(until: Long) {

    @Expose @SerializedName("snoozeUntil") var snoozeUntil: Long? = until
}
