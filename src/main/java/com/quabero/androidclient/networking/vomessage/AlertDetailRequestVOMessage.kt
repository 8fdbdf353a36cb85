/*
 * Builds the request for one alert's details: init wraps the UUID in PAYLOAD and sets MESSAGE to
 * the request type.
 */
package com.quabero.androidclient.networking.vomessage

import com.fasterxml.jackson.annotation.JsonProperty
import app.session.RequestType

class AlertDetailRequestVOMessage(voUUID: String) : VOMessage() {

	@JsonProperty("PAYLOAD")
	var PAYLOAD: Payload

	class Payload(voUUID: String) {
		@JsonProperty("VO_UUID")
		var VO_UUID: String = voUUID
	}

	init {
		PAYLOAD = Payload(voUUID)
		MESSAGE = RequestType.ALERT_DETAIL_REQUEST_MESSAGE.name
	}
}
