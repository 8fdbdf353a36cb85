package com.quabero.androidclient.networking.rest

import serialization.SerializedField
import java.util.ArrayList

/**
 * Holds only the usernames list; nothing in the type rejects an empty list.
 */
data class UsersToAdd(
    @field:SerializedField
    var usernames: ArrayList<String>
)
