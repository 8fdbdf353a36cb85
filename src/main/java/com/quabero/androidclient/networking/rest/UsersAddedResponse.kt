package com.quabero.androidclient.networking.rest

import serialization.SerializedField
import java.util.ArrayList

data class UsersAddedResponse(
        @field:SerializedField
        var added: ArrayList<String>,
        @field:SerializedField
        var notAdded: ArrayList<String>
)
