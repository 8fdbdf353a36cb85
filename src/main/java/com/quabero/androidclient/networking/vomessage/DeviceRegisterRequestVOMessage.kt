/*
 * Builds a device-registration request. The init block sets MESSAGE to the register-request type
 * name and wraps the four constructor arguments in a Payload, whose annotations give the JSON
 * names Jackson writes.
 */
package com.quabero.androidclient.networking.vomessage

import com.fasterxml.jackson.annotation.JsonProperty

import app.session.RequestType

class DeviceRegisterRequestVOMessage(deviceLabel: String, deviceType: String, regID: String, oldRegID: String) : VOMessage() {

    @JsonProperty("PAYLOAD")
    var PAYLOAD: Payload

    init {
        MESSAGE = RequestType.DEVICE_REGISTER_REQUEST_MESSAGE.name
        PAYLOAD = Payload(deviceLabel, deviceType, regID, oldRegID)
    }

    class Payload(deviceLabel: String, deviceType: String, regID: String, oldRegID: String) {
        @JsonProperty("DEVICE_LABEL")
        var DEVICE_LABEL = deviceLabel

        /**
         * The constructor never sets this, so it stays null unless a caller assigns it.
         */
        @JsonProperty("APP_VERSION")
        var APP_VERSION: String? = null
        @JsonProperty("DEVICE_TYPE")
        var DEVICE_TYPE = deviceType
        /**
         * The registration id is sent as DEVICE_ID and the previous one as OLD_DEVICE_ID.
         */
        @JsonProperty("DEVICE_ID")
        var DEVICE_ID = regID
        @JsonProperty("OLD_DEVICE_ID")
        var OLD_DEVICE_ID = oldRegID
    }
}
