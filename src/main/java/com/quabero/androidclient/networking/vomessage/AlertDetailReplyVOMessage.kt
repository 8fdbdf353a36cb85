/*
 * Jackson-mapped reply to an alert-detail request; each payload field stays null when its key is
 * absent, and both TreeMap detail maps iterate their keys in sorted order.
 */
package com.quabero.androidclient.networking.vomessage

import com.fasterxml.jackson.annotation.JsonProperty
import java.util.TreeMap

class AlertDetailReplyVOMessage : VOMessage() {

	@JsonProperty("PAYLOAD")
	var PAYLOAD: Payload? = null

	class Payload {
		@JsonProperty("DESCRIPTION")
		var DESCRIPTION: String? = null

		@JsonProperty("STATUS")
		var STATUS: String? = null

		@JsonProperty("ALERT_DETAILS")
		var ALERT_DETAILS: TreeMap<String, String>? = null

		@JsonProperty("VO_ALERT_DETAILS")
		var VO_ALERT_DETAILS: TreeMap<String, String>? = null

		@JsonProperty("VO_UUID")
		var VO_UUID: String? = null
	}
}
