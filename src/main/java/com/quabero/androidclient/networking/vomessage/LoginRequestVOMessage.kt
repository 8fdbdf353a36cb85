/*
 * Builds the login request body that Jackson serializes. The init block tags every instance with
 * the login request type name. The nested payload holds the credentials the caller fills in, plus
 * device facts read when the payload object is created.
 */
package com.quabero.androidclient.networking.vomessage

import android.os.Build

import com.fasterxml.jackson.annotation.JsonProperty

import app.session.RequestType

import app.common.IncidentUiHelper

import org.joda.time.DateTimeZone

class LoginRequestVOMessage : VOMessage() {
    init {
        // The tag is set in init, so callers never have to set MESSAGE themselves before sending.
        MESSAGE = RequestType.LOGIN_REQUEST_MESSAGE.name
    }

    @JsonProperty("PAYLOAD")
    var PAYLOAD: Payload = LoginRequestVOMessage.Payload()

    class Payload {

        // COMPANY_ID, PASSWORD and USER_ID stay null until the caller assigns them.
        @JsonProperty("COMPANY_ID")
        var COMPANY_ID: String? = null

        @JsonProperty("PASSWORD")
        var PASSWORD: String? = null

        @JsonProperty("USER_ID")
        var USER_ID: String? = null

        @JsonProperty("PROTOCOL")
        var PROTOCOL: String = "1.0"

        @JsonProperty("ROLE")
        var ROLE: String = "USER"

        @JsonProperty("DEVICE_NAME")
        var DEVICE_NAME: String = "Android"

        // These defaults are evaluated once for each Payload, when it is constructed. TZ holds the
        // zone ID string, such as "Europe/Berlin", not an offset.
        @JsonProperty("APP_VERSION")
        var APP_VERSION: String? = IncidentUiHelper.getVersionNameWithCode()

        @JsonProperty("OS_VERSION")
        var OS_VERSION: String = Build.VERSION.RELEASE

        @JsonProperty("TZ")
        var TZ: String = DateTimeZone.getDefault().id

        @JsonProperty("USE_MOBILE_TOKEN")
        var USE_MOBILE_TOKEN = true

    }
}
