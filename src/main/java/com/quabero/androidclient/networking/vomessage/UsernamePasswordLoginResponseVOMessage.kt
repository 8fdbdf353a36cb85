/*
 * Login response whose PAYLOAD is bound to a Payload subclass that adds no fields to the base
 * login payload.
 */
package com.quabero.androidclient.networking.vomessage

import com.fasterxml.jackson.annotation.JsonProperty

class UsernamePasswordLoginResponseVOMessage : LoginResponseVOMessage() {
    @JsonProperty("PAYLOAD")
    override var payload: Payload? = null

    class Payload : LoginResponseVOMessage.Payload()
}
