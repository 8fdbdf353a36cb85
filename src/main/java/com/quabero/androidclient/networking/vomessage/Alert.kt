/*
 * Parses an alert feed item from a JSON node and can later turn it into a copyable text summary.
 * The node constructor prefers VO_-prefixed keys and falls back to unprefixed ones. It then keeps
 * the whole node as JSON text in ALERT_WITH_TEMPLATES and hands the node to the renderer's cache.
 * toCopyString re-reads that stored JSON, so it depends on the node constructor having run.
 */
package com.quabero.androidclient.networking.vomessage

import android.text.TextUtils
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import adapters.AlertRenderer
import app.common.IncidentTags
import app.common.IncidentUiHelper
import app.broadcast.RequestFactory
import java.io.IOException

class Alert : TimelineMessage {

	/**
	 * These lateinit fields are assigned only by the node constructor; reading one on an instance
	 * built with the no-argument constructor throws.
	 */
	lateinit var ROOM_ID: String
	lateinit var VO_UUID: String
	lateinit var MONITOR_TYPE: String
	lateinit var VO_ALERT_TYPE: String
	lateinit var VO_DISPLAY_ALERT_TYPE: String
	lateinit var VO_ALERT_RCV_TIME: String
	lateinit var VO_ORGANIZATION_ID: String
	lateinit var VO_ENTITY_SLUG: String
	var ALERT_SERVICE_OUTPUT: String? = ""
	var ALERT_NAMESPACE: String? = ""
	var ALERT_REGION: String? = ""
	var ALERT_HOST: String? = ""
	var ALERT_HOST_STATE: String? = ""
	var ALERT_HOST_OUTPUT: String? = ""
	var TIMESTAMP: Long = 0
	var VO_ENTITY_DISPLAY_NAME: String? = null
	var SERVICEOUTPUT: String? = null
	var VO_INCIDENT_NAME: String? = null
	var VO_TAGS: String? = null
	var ANNOTATION_COUNT: Int = 0
	var ALERT_WITH_TEMPLATES: String? = null

	constructor() : super()

	/**
	 * Always reports the ALERT feed item type, whatever the node holds.
	 */
	override val type: String get() {
		return IncidentTags.FeedItemType.ALERT.name
	}

	override fun toCopyString(): String {

		val mapper = RequestFactory.getMapper()
		try {
			val node = mapper.readTree(this.ALERT_WITH_TEMPLATES)

			var copyString = ""
			// Each EXTENDED_DISPLAY entry is an array of title, field name and format code; the
			// value is looked up by that field name at the top level of the same stored node.
			val extendedDisplayNode = node.get("EXTENDED_DISPLAY") as ArrayNode
			for (definition in extendedDisplayNode) {
				val title = definition.get(0).textValue()
				val field = definition.get(1).textValue()
				var value = ""

				// An absent field leaves value empty, so the entry still prints as "title: " and
				// skips time formatting.
				if (node.get(field) != null) {
					value = node.get(field).textValue()
				}

				// Format code tme treats the value as epoch milliseconds; a time from today shows
				// only "h:mm a", any other day also gets the date in MM/dd/yy.
				if (value.isNotEmpty() && definition.get(2).textValue().equals("tme", ignoreCase = true)) {
					val time = java.lang.Long.valueOf(value)
					if (IncidentUiHelper.isToday(time)) {
						value = IncidentUiHelper.formatDate(time, "h:mm a")
					} else {
						value = IncidentUiHelper.formatDate(time, "h:mm a (MM/dd/yy)")
					}
				} else if (value.isNotEmpty() && definition.get(2).textValue().equals("tse", ignoreCase = true)) {
					// value is in seconds
					val timestamp = java.lang.Long.valueOf(value) * 1000
					// Seconds are scaled to milliseconds first, e.g. 1700 becomes 1700000, so the
					// same today check and patterns apply as for tme.
					if (IncidentUiHelper.isToday(timestamp)) {
						value = IncidentUiHelper.formatDate(timestamp, "h:mm a")
					} else {
						value = IncidentUiHelper.formatDate(timestamp, "h:mm a (MM/dd/yy)")
					}
				}

				val newLine = "$title: $value, "
				copyString += newLine
			}

			// Strips the final ", ", e.g. "Host: db1, State: UP, " becomes "Host: db1, State: UP";
			// an empty EXTENDED_DISPLAY gives an empty string.
			if (copyString.isNotEmpty() && copyString[copyString.length - 2] == ',') {
				copyString = copyString.substring(0, copyString.length - 2)
			}
			return copyString

		} catch (e: IOException) {
			// Only a JSON read failure is caught, and it returns the raw stored JSON instead of a
			// summary; other exceptions from the loop propagate.
			e.printStackTrace()
			return ALERT_WITH_TEMPLATES!!
		}

	}

	constructor(node: JsonNode) : super(node) {
		TIMESTAMP = VOMessage.getLongValue(node, "TIMESTAMP")

		// A missing or empty ROOM_ID is stored as "*" rather than as an empty string.
		ROOM_ID = if (node.path("ROOM_ID").isMissingNode || TextUtils.isEmpty(node.path("ROOM_ID").textValue())) {
			"*"
		} else {
			VOMessage.getStringValue(node, "ROOM_ID")
		}
		VO_UUID = VOMessage.getStringValue(node, "VO_UUID")

		VO_ALERT_TYPE = VOMessage.getStringValue(node, "VO_ALERT_TYPE")
		VO_ALERT_RCV_TIME = VOMessage.getStringValue(node, "VO_ALERT_RCV_TIME")
		VO_ORGANIZATION_ID = VOMessage.getStringValue(node, "VO_ORGANIZATION_ID")
		VO_ENTITY_DISPLAY_NAME = VOMessage.getStringValue(node, "details.entity_display_name")
		SERVICEOUTPUT = VOMessage.getStringValue(node, "SERVICEOUTPUT")

		// Takes VO_INCIDENT_NAME if non-empty, else INCIDENT_NAME if non-empty, else whatever
		// getStringValue returns for VO_INCIDENT_NAME; display alert type, tags and entity slug
		// repeat this three-step fallback.
		VO_INCIDENT_NAME = if (node.path("VO_INCIDENT_NAME").isMissingNode || TextUtils.isEmpty(node.path("VO_INCIDENT_NAME").textValue())) {
			if (TextUtils.isEmpty(node.path("INCIDENT_NAME").textValue())) {
				VOMessage.getStringValue(node, "VO_INCIDENT_NAME")
			} else {
				node.path("INCIDENT_NAME").textValue()
			}
		} else {
			VOMessage.getStringValue(node, "VO_INCIDENT_NAME")
		}

		VO_DISPLAY_ALERT_TYPE = if (node.path("VO_DISPLAY_ALERT_TYPE").isMissingNode || TextUtils.isEmpty(node.path("VO_DISPLAY_ALERT_TYPE").textValue())) {
			if (TextUtils.isEmpty(node.path("DISPLAY_ALERT_TYPE").textValue())) {
				VOMessage.getStringValue(node, "VO_DISPLAY_ALERT_TYPE")
			} else {
				VOMessage.getStringValue(node, "DISPLAY_ALERT_TYPE")
			}
		} else {
			VOMessage.getStringValue(node, "VO_DISPLAY_ALERT_TYPE")
		}

		//tags
		VO_TAGS = if (node.path("VO_TAGS").isMissingNode || TextUtils.isEmpty(node.path("VO_TAGS").textValue())) {
			if (TextUtils.isEmpty(node.path("TAGS").textValue())) {
				VOMessage.getStringValue(node, "VO_TAGS")
			} else {
				VOMessage.getStringValue(node, "TAGS")
			}
		} else {
			VOMessage.getStringValue(node, "VO_TAGS")
		}

		VO_ENTITY_SLUG = if (node.path("VO_ENTITY_SLUG").isMissingNode || TextUtils.isEmpty(node.path("VO_ENTITY_SLUG").textValue())) {
			if (TextUtils.isEmpty(node.path("ENTITY_SLUG").textValue())) {
				VOMessage.getStringValue(node, "VO_ENTITY_SLUG")
			} else {
				VOMessage.getStringValue(node, "ENTITY_SLUG")
			}
		} else {
			VOMessage.getStringValue(node, "VO_ENTITY_SLUG")
		}

		// Without a non-empty MONITOR_TYPE, the value is read from the NAGIOS key instead.
		MONITOR_TYPE = if (node.path("MONITOR_TYPE").isMissingNode || TextUtils.isEmpty(node.path("MONITOR_TYPE").textValue())) {
			VOMessage.getStringValue(node, "NAGIOS")
		} else {
			VOMessage.getStringValue(node, "MONITOR_TYPE")
		}

		// Counts the elements of ANNOTATIONS; for a node that is present but not an array or
		// object, Jackson's size() gives 0.
		ANNOTATION_COUNT = if (!node.path("ANNOTATIONS").isMissingNode) {
			node.path("ANNOTATIONS").size()
		} else {
			0
		}

		if (node.path("XFORMS") != null && node.path("XFORMS").size() > 0) {
			for (xform in node.path("XFORMS")) {
				if (xform.isArray) {
					xform.get(0).textValue()
				}
			}
		}

		// Reads the same SERVICEOUTPUT key as SERVICEOUTPUT above, so the two fields hold the same
		// value.
		ALERT_SERVICE_OUTPUT = VOMessage.getStringValue(node, "SERVICEOUTPUT")
		ALERT_HOST = VOMessage.getStringValue(node, "HOSTDISPLAYNAME")
		ALERT_HOST_STATE = VOMessage.getStringValue(node, "HOSTSTATE")
		ALERT_HOST_OUTPUT = VOMessage.getStringValue(node, "HOSTOUTPUT")

		ALERT_NAMESPACE = VOMessage.getStringValue(node, "details.Trigger.Namespace")
		ALERT_REGION = VOMessage.getStringValue(node, "details.Region")

		// The cast requires the node to be a JSON object; its text keeps every key, including
		// EXTENDED_DISPLAY, for toCopyString.
		ALERT_WITH_TEMPLATES = (node as ObjectNode).toString()
		// Caching comes last, after every field has been read, so an exception above means the
		// node is never cached.
		AlertRenderer.getRenderer().cacheAlert(node)
	}

	/**
	 * Builds an Alert through the node constructor for code that works against VOObjectFactory.
	 */
	class Factory : VOMessage.VOObjectFactory<Alert> {
		override fun create(node: JsonNode): Alert {
			return Alert(node)
		}
	}
}
