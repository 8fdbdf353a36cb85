/*
 * Holds the Gson request body for starting maintenance mode: a target type that defaults to
 * "RoutingKeys", an optional purpose and the names it covers.
 */
package com.quabero.androidclient.networking.rest

import com.google.gson.annotations.Expose as a_2

data class MMTarget(
    @field:a_2
    val type: String? = "RoutingKeys",
    @field:a_2
    val purpose: String? = null,
    @field:a_2
    val names: Array<String>
) {
    // Arrays are compared by content, not by reference
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as MMTarget
        if (type != other.type) return false
        if (purpose != other.purpose) return false
        if (!names.contentEquals(other.names)) return false
        return true
    }

    override fun hashCode(): Int {
        // Combines type, purpose and names with the usual multiply-by-31 scheme, with a null
        // counting as 0. It uses contentHashCode so that targets equal by content also hash alike.
        var result = type?.hashCode() ?: 0
        result = 31 * result + (purpose?.hashCode() ?: 0)
        result = 31 * result + names.contentHashCode()
        return result
    }
}
