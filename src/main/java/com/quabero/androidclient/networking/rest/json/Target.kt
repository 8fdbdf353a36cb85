/*
 * Holds a team and policy pair, each by name and slug, as an immutable value exposed to Gson.
 */
package com.quabero.androidclient.networking.rest.json

import com.google.gson.annotations.Expose

data class Target(
        @Expose val teamName: String,
        @Expose val teamSlug: String,
        @Expose val policyName: String,
        @Expose val policySlug: String
)
