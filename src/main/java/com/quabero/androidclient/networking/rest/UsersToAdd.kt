/*
 * Request body that carries all the usernames to add in one call.
 */
package com.quabero.androidclient.networking.rest

import com.google.gson.annotations.Expose as SerializedField
import java.util.ArrayList

data class UsersToAdd(
    @field:SerializedField
    var usernames: ArrayList<String>
)
