/*
 * Identifies a team by name and slug, with a version number that defaults to 1.
 */
package com.quabero.androidclient.networking.rest

import com.google.gson.annotations.Expose as SerializedField

data class VOTeam(
    @field:SerializedField
    var name: String = "",
    @field:SerializedField
    var slug: String = "",
    @field:SerializedField
    var version: Int = 1
)
