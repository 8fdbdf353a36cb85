/*
 * Token login response whose PAYLOAD is bound to this file's Payload, which adds SESSION_TOKEN,
 * REDIR_URL and USER_ID to the base login payload fields; it stays null until set.
 */
package com.quabero.androidclient.networking.vomessage

import com.fasterxml.jackson.annotation.JsonProperty

class TokenLoginResponseVOMessage : LoginResponseVOMessage() {
    @JsonProperty("PAYLOAD")
    override var payload: Payload? = null

    class Payload : LoginResponseVOMessage.Payload() {
        @JsonProperty("SESSION_TOKEN")
        var SESSION_TOKEN: String? = null

        @JsonProperty("REDIR_URL")
        var REDIR_URL: String? = null

        @JsonProperty("USER_ID")
        var USER_ID: String? = null
    }
}
