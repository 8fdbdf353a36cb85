/*
 * Holds a label and a value string, each marked with Gson's Expose annotation.
 */
package com.quabero.androidclient.networking.rest

import com.google.gson.annotations.Expose as a_2

data class Method(
    @field:a_2
    val label: String,
    @field:a_2
    val value: String
)
