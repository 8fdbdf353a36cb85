/*
 * Response body for adding users, which splits the usernames into those added and those not added.
 */
package com.quabero.androidclient.networking.rest

import com.google.gson.annotations.Expose as SerializedField
import java.util.ArrayList

data class UsersAddedResponse(
        @field:SerializedField
        var added: ArrayList<String>,
        @field:SerializedField
        var notAdded: ArrayList<String>
)
