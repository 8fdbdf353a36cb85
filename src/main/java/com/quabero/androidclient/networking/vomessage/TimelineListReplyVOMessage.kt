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

    /**
     * Only the node constructor sets this. Reading it after the no-arg constructor throws
     * UninitializedPropertyAccessException.
     */
    lateinit var PAYLOAD: Payload

    constructor(): super()

    constructor(node: JsonNode): super(node) {
        this.PAYLOAD = Payload()

        // Without a PAYLOAD node the Payload stays empty, and all of its fields, TIMELINE_LIST
        // included, remain null.
        val payload = node.o("PAYLOAD")

        payload?.let { load->
            PAYLOAD.apply {
                // ROOM_ID defaults to the "*" wildcard that SystemMessage also uses, and STATUS
                // and DESCRIPTION default to "".
                ROOM_ID = getStringValue(load, "ROOM_ID", "*")

                STATUS = getStringValue(load, "STATUS", "")

                DESCRIPTION = getStringValue(load, "DESCRIPTION", "")

                // Build the timeline list
                TIMELINE_LIST = ArrayList()
                // The list already exists at this point, so a present payload always yields a
                // non-null list, possibly empty.
                val timeLineList = load.z("TIMELINE_LIST")
                timeLineList?.let { list->
                    if (list.u()) {
                        // Inside this loop, node is the list entry and shadows the whole message
                        // node.
                        for (node in list) {
                            var timelineEntity: TimelineMessage? = null

                            // Keys are tested in this fixed order and only the first match is
                            // built. An entry carrying several keys takes the earliest one.
                            if (node.o("ALERT") != null) {
                                val alert = node.z("ALERT")
                                timelineEntity = Alert(alert)
                            } else if (node.o("CHAT") != null) {
                                val chat = node.z("CHAT")
                                timelineEntity = Chat(chat)
                            } else if (node.o("STAKEHOLDER_MESSAGE") != null) {
                                val sm = node.z("STAKEHOLDER_MESSAGE")
                                timelineEntity = Stakeholder(sm)
                            } else if (node.o("ONCALL") != null) {
                                val oncall = node.z("ONCALL")
                                timelineEntity = OnCall(oncall)
                            } else if (node.o("INCIDENT") != null) {
                                val incident = node.z("INCIDENT")
                                timelineEntity = Incident(incident)
                            } else if (node.o("PAGE") != null) {
                                val page = node.z("PAGE")
                                timelineEntity = Page(page)
                            } else if (node.o("SYSTEM_ALERT_SUSPENDED") != null) {
                                val susp = node.z("SYSTEM_ALERT_SUSPENDED")
                                // Suspended and resumed entries both become Suspension.
                                timelineEntity = Suspension(susp)
                            } else if (node.o("SYSTEM_ALERT_RESUMED") != null) {
                                val resumed = node.z("SYSTEM_ALERT_RESUMED")
                                timelineEntity = Suspension(resumed)
                            } else if (node.o("CONF_CALL") != null) {
                                val confCall = node.z("CONF_CALL")
                                timelineEntity = ConfCall(confCall)
                            } else if (node.o("THIRD_PARTY_MESSAGE") != null) {
                                val tpm = node.z("THIRD_PARTY_MESSAGE")
                                val provider = getStringValue(tpm, "PROVIDER")

                                // Switch on provider
                                if (!provider.equals("STATUS_PAGE_IO_PROVIDER", true)) {
                                    timelineEntity = DevEndpointMessage(tpm)
                                } else {
                                    timelineEntity = StatusPageMessage(tpm)
                                }

                            }

                            // Entries that match no key leave timelineEntity null and are dropped.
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
