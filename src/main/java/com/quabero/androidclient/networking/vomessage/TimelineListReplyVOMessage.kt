/*
 * Parses a TIMELINE_LIST_REPLY node into a Payload holding room, status and description strings,
 * then a list of timeline items. Each TIMELINE_LIST element is a wrapper object whose key names
 * the item kind. The constructor checks those keys in a fixed order and hands the inner node to
 * the matching TimelineMessage subclass, dropping wrappers it does not recognise. The no-arg
 * constructor leaves PAYLOAD uninitialised.
 */
package com.quabero.androidclient.networking.vomessage

import com.fasterxml.jackson.databind.JsonNode

/**
 * The TIMELINE_LIST_REPLY message response from the VO server.
 */
class TimelineListReplyVOMessage: VOMessage {

    class Payload {
        var ROOM_ID: String? = null
        var STATUS: String? = null
        var DESCRIPTION: String? = null
        var TIMELINE_LIST: ArrayList<TimelineMessage>? = null
    }

    lateinit var PAYLOAD: Payload

    constructor(): super()

    constructor(node: JsonNode): super(node) {
        this.PAYLOAD = Payload()

        // get returns null when the key is absent, so the block below is skipped and PAYLOAD stays
        // an empty Payload with every field null, TIMELINE_LIST included.
        val payload = node.get("PAYLOAD")

        payload?.let { load->
            PAYLOAD.apply {
                // "*" is passed as the fallback here, the same wildcard SystemMessage uses for a
                // room; STATUS and DESCRIPTION pass an empty string.
                ROOM_ID = getStringValue(load, "ROOM_ID", "*")

                STATUS = getStringValue(load, "STATUS", "")

                DESCRIPTION = getStringValue(load, "DESCRIPTION", "")

                // Build the timeline list
                TIMELINE_LIST = ArrayList()
                // path never returns null (a missing key gives a MissingNode), so the let always
                // runs; the isArray check is what turns a missing or non-array value into an empty
                // list.
                val timeLineList = load.path("TIMELINE_LIST")
                timeLineList?.let { list->
                    if (list.isArray()) {
                        for (node in list) {
                            var timelineEntity: TimelineMessage? = null

                            // The first matching key wins, so a wrapper holding both ALERT and
                            // CHAT becomes an Alert. A key present with a JSON null value yields a
                            // NullNode, not null, so it still matches.
                            if (node.get("ALERT") != null) {
                                val alert = node.path("ALERT")
                                timelineEntity = Alert(alert)
                            } else if (node.get("CHAT") != null) {
                                val chat = node.path("CHAT")
                                timelineEntity = Chat(chat)
                            } else if (node.get("STAKEHOLDER_MESSAGE") != null) {
                                val sm = node.path("STAKEHOLDER_MESSAGE")
                                timelineEntity = Stakeholder(sm)
                            } else if (node.get("ONCALL") != null) {
                                val oncall = node.path("ONCALL")
                                timelineEntity = OnCall(oncall)
                            } else if (node.get("INCIDENT") != null) {
                                val incident = node.path("INCIDENT")
                                timelineEntity = Incident(incident)
                            } else if (node.get("PAGE") != null) {
                                val page = node.path("PAGE")
                                timelineEntity = Page(page)
                            } else if (node.get("SYSTEM_ALERT_SUSPENDED") != null) {
                                // Suspended and resumed wrappers both produce a Suspension built
                                // from the inner node only.
                                val susp = node.path("SYSTEM_ALERT_SUSPENDED")
                                timelineEntity = Suspension(susp)
                            } else if (node.get("SYSTEM_ALERT_RESUMED") != null) {
                                val resumed = node.path("SYSTEM_ALERT_RESUMED")
                                timelineEntity = Suspension(resumed)
                            } else if (node.get("CONF_CALL") != null) {
                                val confCall = node.path("CONF_CALL")
                                timelineEntity = ConfCall(confCall)
                            } else if (node.get("THIRD_PARTY_MESSAGE") != null) {
                                val tpm = node.path("THIRD_PARTY_MESSAGE")
                                val provider = getStringValue(tpm, "PROVIDER")

                                // Switch on provider
                                if (!provider.equals("STATUS_PAGE_IO_PROVIDER", true)) {
                                    timelineEntity = DevEndpointMessage(tpm)
                                } else {
                                    timelineEntity = StatusPageMessage(tpm)
                                }

                            }

                            // TIMELINE_LIST was assigned just above, so the !! cannot fail; only
                            // recognised wrappers reach the list.
                            timelineEntity?.run {
                                TIMELINE_LIST!!.add(this)
                            }
                        }
                    }
                }
            }
        }
    }
}
