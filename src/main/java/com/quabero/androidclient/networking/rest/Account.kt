package com.quabero.androidclient.networking.rest

/**
    Model for a linked service account
 */
data class Account(
    var serviceSlug: String = "",
    var serviceName: String = "",
    var linkedUsername: String = ""
)
