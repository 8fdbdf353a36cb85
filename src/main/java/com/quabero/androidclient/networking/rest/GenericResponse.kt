/*
 * Carries one result string that Gson reads from or writes to JSON.
 */
package com.quabero.androidclient.networking.rest

import com.google.gson.annotations.Expose

data class GenericResponse(
    @Expose
    var result: String
)
