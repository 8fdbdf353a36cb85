/*
 * Holds the Gson fields for updating an override: a policy slug and a username that may be null.
 */
package com.quabero.androidclient.networking.rest

import com.google.gson.annotations.Expose as a_2

data class OverrideUpdateData(
    @field:a_2
    val policySlug: String,
    @field:a_2
    val username: String?
)
