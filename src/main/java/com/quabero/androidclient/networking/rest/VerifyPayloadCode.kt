/*
 * Request body pairing an entered code with an attempt_id, the same fields
 * VerifyContactMethodResponse carries.
 */
package com.quabero.androidclient.networking.rest

import com.google.gson.annotations.Expose as SerializedField

data class VerifyPayloadCode(
        @field:SerializedField
        val code:String,
        @field:SerializedField
        val attempt_id:String
)
