package com.quabero.androidclient.networking.rest

import com.google.gson.annotations.Expose as SerializedField

/**
    Model for a linked service account
 */
data class Account(
    @field:SerializedField var serviceSlug: String = "",
    @field:SerializedField var serviceName: String = "",
    @field:SerializedField var linkedUsername: String = ""
)
