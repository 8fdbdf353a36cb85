/*
 * Token login request whose init sets MESSAGE to the token-login type; its PAYLOAD pairs
 * caller-set COMPANY_ID, AUTH_TOKEN and optional EXTERNAL_TYPE with fixed protocol, role and
 * device strings and device-read version and zone values.
 */
package com.quabero.androidclient.networking.vomessage

import android.os.Build
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import app.session.RequestType
import app.common.IncidentUiHelper
import org.joda.time.DateTimeZone

class TokenLoginRequestVOMessage : VOMessage() {
    @JsonProperty("PAYLOAD")
    var PAYLOAD = Payload()

    init {
        MESSAGE = RequestType.TOKEN_LOGIN_REQUEST_MESSAGE.name
    }

    class Payload {
        @JsonProperty("COMPANY_ID")
        var COMPANY_ID: String? = null

        @JsonProperty("AUTH_TOKEN")
        var AUTH_TOKEN: String? = null

        /**
         * NON_EMPTY drops EXTERNAL_TYPE from the JSON when it is null or an empty string.
         */
        @JsonInclude(JsonInclude.Include.NON_EMPTY)
        @JsonProperty("EXTERNAL_TYPE")
        var EXTERNAL_TYPE: String? = null

        @JsonProperty("PROTOCOL")
        var PROTOCOL = "1.0"

        @JsonProperty("ROLE")
        var ROLE = "USER"

        @JsonProperty("DEVICE_NAME")
        var DEVICE_NAME = "Android"

        /**
         * These three values are read once, when Payload is built, so a Payload kept across a
         * time-zone change still sends the old zone ID.
         */
        @JsonProperty("APP_VERSION")
        var APP_VERSION: String? = IncidentUiHelper.getVersionNameWithCode()

        @JsonProperty("OS_VERSION")
        var OS_VERSION: String = Build.VERSION.RELEASE

        @JsonProperty("TZ")
        var TZ: String = DateTimeZone.getDefault().getID()
    }
}
