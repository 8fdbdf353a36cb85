package com.quabero.androidclient.networking.rest

import android.text.TextUtils
import android.util.Base64
import app.settings.ServerConfig
import settings.UserSession

object RestUtil {
    /**
     * A non-empty token gives "Opentoken <token>". Otherwise "user:pass" is Base64-encoded for
     * Basic, so "a:b" becomes "Basic YTpi". NO_WRAP keeps newlines out of the header.
     */
    fun getUserAuthenticationCredentials(): String {
        val session = UserSession
        val token = session.authToken
        return "Opentoken $token".takeIf {
            !TextUtils.isEmpty(token)
        }
                ?: "Basic ${
                    Base64.encodeToString(("${session.username}:${session.password}").toByteArray(), Base64.NO_WRAP)
                }"
    }

    fun getEndPoint(): String = ServerConfig.getPortalUrl()

    fun getEndPointDelivery(): String = ServerConfig.getDeliveryUrl()

    fun getSsoEndPoint(): String = ServerConfig.getAuthUrl()
}
