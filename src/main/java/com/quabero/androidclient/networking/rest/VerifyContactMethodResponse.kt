/*
 * Reply that carries a code and attempt_id, both nullable and defaulting to null when absent.
 */
package com.quabero.androidclient.networking.rest

import com.google.gson.annotations.Expose as SerializedField

data class VerifyContactMethodResponse(
        @field:SerializedField
        var code: String? = null,
        @field:SerializedField
        var attempt_id: String? = null
)
