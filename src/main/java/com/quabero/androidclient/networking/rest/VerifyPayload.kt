/*
 * Request body naming the phone confirmation type to use for verification.
 */
package com.quabero.androidclient.networking.rest

import com.google.gson.annotations.Expose as SerializedField

data class VerifyPayload(
        @field:SerializedField
        val phone_confirmation_type:String
)
