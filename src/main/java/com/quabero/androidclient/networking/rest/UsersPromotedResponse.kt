/*
 * Response body for promoting users, which lists the names whose promotion succeeded and those
 * that failed.
 */
package com.quabero.androidclient.networking.rest

import com.google.gson.annotations.Expose as SerializedField
import java.util.ArrayList

data class UsersPromotedResponse(
        @field:SerializedField
        var succeeded: ArrayList<String>,
        @field:SerializedField
        var failed: ArrayList<String>
)
