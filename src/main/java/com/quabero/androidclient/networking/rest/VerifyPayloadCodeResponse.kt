/*
 * Reply to a code verification, which carries only a status string.
 */
package com.quabero.androidclient.networking.rest

import com.google.gson.annotations.Expose as SerializedField

data class VerifyPayloadCodeResponse(
    @field:SerializedField
    val status:String
)
