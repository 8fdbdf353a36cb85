/*
 * A person's first and last name, each defaulting to an empty string.
 */
package com.quabero.androidclient.networking.rest

import com.google.gson.annotations.Expose as SerializedField

data class VOName(
    @field:SerializedField
    var first: String = "",
    @field:SerializedField
    var last: String = ""
)
