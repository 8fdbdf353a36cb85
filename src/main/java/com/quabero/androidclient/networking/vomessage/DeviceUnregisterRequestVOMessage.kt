/*
 * Builds the outgoing device unregister request. The constructor wraps the device type and ID in a
 * Payload and sets the inherited MESSAGE to a request type name.
 */
package com.quabero.androidclient.networking.vomessage

import com.fasterxml.jackson.annotation.JsonProperty
import app.session.RequestType

class DeviceUnregisterRequestVOMessage constructor(deviceType: String, deviceID: String) : VOMessage() {

    @JsonProperty("PAYLOAD")
    var PAYLOAD: Payload

    init {
        this.PAYLOAD = Payload(deviceType, deviceID)
        // Uses the enum constant's name as the message string, so renaming the constant changes
        // what is sent.
        super.MESSAGE = RequestType.DEVICE_UNREGISTER_REQUEST_MESSAGE.name
    }

    class Payload constructor(deviceType: String, deviceID: String) {
        @JsonProperty("DEVICE_TYPE")
        var DEVICE_TYPE: String = deviceType
        @JsonProperty("DEVICE_ID")
        var DEVICE_ID: String = deviceID
    }
}
