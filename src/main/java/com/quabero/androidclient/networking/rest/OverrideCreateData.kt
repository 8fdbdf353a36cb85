/*
 * Holds the Gson fields for creating an override: start and end as strings, their timezone and the
 * username.
 */
package com.quabero.androidclient.networking.rest

import com.google.gson.annotations.Expose as a_2

data class OverrideCreateData(
    @field:a_2
    val start: String,
    @field:a_2
    val end: String,
    @field:a_2
    val timezone: String,
    @field:a_2
    val username: String
)
