/*
 * Declares the shape of the login reply, which Jackson maps from its JSON keys onto the payload
 * fields. Each subclass supplies the concrete payload through the abstract property. Any key
 * absent from the reply leaves its field at the default: null for most fields, 0 for
 * TRIAL_EXPIRE_TIME, and empty strings inside MobileValidation.
 */
package com.quabero.androidclient.networking.vomessage

import com.fasterxml.jackson.annotation.JsonProperty

import java.util.ArrayList

abstract class LoginResponseVOMessage : VOMessage() {

    /**
     * The property is nullable and left to subclasses, so callers must handle a reply that carries
     * no payload.
     */
    abstract val payload: LoginResponseVOMessage.Payload?

    abstract class Payload {
        @JsonProperty("MOBILE_TOKEN")
        var MOBILE_TOKEN: String? = null

        @JsonProperty("ACCOUNT_TYPE")
        var ACCOUNT_TYPE: String? = null

        @JsonProperty("COMPANY_ID")
        var COMPANY_ID: String? = null

        @JsonProperty("AUTH_OPTIONS")
        var AUTH_OPTIONS: Auth_options? = null

        @JsonProperty("ROLES")
        var ROLES: ArrayList<User.UserRole>? = null

        @JsonProperty("STATUS")
        var STATUS: String? = null

        @JsonProperty("DESCRIPTION")
        var DESCRIPTION: String? = null

        @JsonProperty("ENABLED_FEATURES")
        var ENABLED_FEATURES: ArrayList<String>? = null

        @JsonProperty("MOBILE_VALIDATION")
        var MOBILE_VALIDATION: MobileValidation? = null

        // This is a primitive Long, so an absent key reads as 0 rather than null.
        @JsonProperty("TRIAL_EXPIRE_TIME")
        var TRIAL_EXPIRE_TIME: Long = 0

        // Wraps only the list of companies offered as login options.
        class Auth_options {
            @JsonProperty("COMPANY_LIST")
            var COMPANY_LIST: ArrayList<Company>? = null
        }

        // STATE and MESSAGE start as empty strings, never null, so readers can compare them
        // directly.
        class MobileValidation {
            @JsonProperty("STATE")
            var STATE: String = ""
            @JsonProperty("MESSAGE")
            var MESSAGE: String = ""
        }
    }
}
