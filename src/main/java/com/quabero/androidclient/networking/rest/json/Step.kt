/*
 * Describes one step as a Serializable object whose delay and notification list carry Expose,
 * while isLast and notDefaultPolicy are constructor properties without Expose; a new step starts
 * with a delay of 15 and no notifications.
 */
package com.quabero.androidclient.networking.rest.json

import java.io.Serializable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Step(var isLast: Boolean = false, var notDefaultPolicy: Boolean = true) : Serializable {
    @Expose @SerializedName("nextStepDelay") var nextStepDelay: Int = 15
    @Expose @SerializedName("notifications") var notifications: ArrayList<Notification> = ArrayList()

    data class Notification(@Expose var notificationType: String, @Expose var contactMethodId: Int? = null) : Serializable
}
