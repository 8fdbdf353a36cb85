/*
 * JSON body carrying one mutable replacement string for Gson to serialize.
 */
package com.quabero.androidclient.networking.rest

import com.google.gson.annotations.Expose

data class ReplacementUser(@Expose var replacement: String)
