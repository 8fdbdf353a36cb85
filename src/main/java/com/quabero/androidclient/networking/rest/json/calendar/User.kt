package com.quabero.androidclient.networking.rest.json.calendar

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * The user of an override or assignment in the schedule responses. Any field may be missing, and
 * the on-call lists also build one by hand from the local users table.
 */
class User {

    @Expose @SerializedName("username")
    var username: String? = null

    @Expose @SerializedName("firstName")
    var firstname: String? = null

    @Expose @SerializedName("lastName")
    var lastname: String? = null

    /** First and last name joined by the separator; the username when neither is known. */
    fun getDisplayName(separator: String): String =
        listOfNotNull(firstname, lastname).filter { it.isNotEmpty() }.joinToString(separator).ifEmpty { username ?: "" }
}
