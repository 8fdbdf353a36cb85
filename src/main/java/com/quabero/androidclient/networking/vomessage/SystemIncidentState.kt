/*
 * Holds five incident lists read from a JSON node, each built by VOMessage.buildList with a
 * factory chosen for its key. The two full incident lists use the plain entity factory, and the
 * triggered, acknowledged and resolved name lists each use their own digest factory. The factories
 * sit in the companion object, so every instance shares one set. toString prints the lists in a
 * fixed order, and a null list shows as empty brackets.
 */
package com.quabero.androidclient.networking.vomessage

import com.fasterxml.jackson.databind.JsonNode

class SystemIncidentState {
    companion object {
        private val voEntityFactory = VOEntity.Factory()
        private val voEntityAckDigestFactory = VOEntity.AckDigestFactory()
        private val voEntityTrigDigestFactory = VOEntity.TrigDigestFactory()
        private val voEntityResDigestFactory = VOEntity.ResDigestFactory()
    }

    var TRIGGERED_INCIDENTS: ArrayList<VOEntity>? = null              // 0..*
    var TRIGGERED_INCIDENT_NAMES: ArrayList<VOEntity>? = null         // 0..*
    var ACKNOWLEDGED_INCIDENTS: ArrayList<VOEntity>? = null           // 0..*
    var ACKNOWLEDGED_INCIDENT_NAMES: ArrayList<VOEntity>? = null      // 0..*
    var RESOLVED_INCIDENT_NAMES: ArrayList<VOEntity>? = null

    /**
     * Leaves all five lists null rather than empty, so readers of an instance built this way must
     * handle null.
     */
    constructor() {
    }

    constructor(node: JsonNode) {
        this.TRIGGERED_INCIDENTS = VOMessage.buildList(node, "TRIGGERED_INCIDENTS", voEntityFactory)
        // The name lists use digest factories, so their elements are built differently from the
        // full entities even though both are typed VOEntity.
        this.TRIGGERED_INCIDENT_NAMES = VOMessage.buildList(node, "TRIGGERED_INCIDENT_NAMES", voEntityTrigDigestFactory)
        this.ACKNOWLEDGED_INCIDENTS = VOMessage.buildList(node, "ACKNOWLEDGED_INCIDENTS", voEntityFactory)
        this.ACKNOWLEDGED_INCIDENT_NAMES = VOMessage.buildList(node, "ACKNOWLEDGED_INCIDENT_NAMES", voEntityAckDigestFactory)
        this.RESOLVED_INCIDENT_NAMES = VOMessage.buildList(node, "RESOLVED_INCIDENT_NAMES", voEntityResDigestFactory)
    }

    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("SYSTEM_INCIDENT_STATE ")
            .append("{")
            .append("TRIGGERED_INCIDENTS ")
            .append("[")

        // Elements are appended by their own toString with no separator; a null list yields
        // "TRIGGERED_INCIDENTS [] ".
        this.TRIGGERED_INCIDENTS?.let {
            for (alert in it) {
                sb.append(alert)
            }
        }

        sb.append("] ")
            .append(", ")
            .append("TRIGGERED_INCIDENT_NAMES ")
            .append("[")

        this.TRIGGERED_INCIDENT_NAMES?.let {
            for (nsm in it) {
                sb.append(nsm)
            }
        }

        sb.append("] ")
            .append(", ")
            .append("ACKNOWLEDGED_INCIDENTS ")
            .append("[")

        this.ACKNOWLEDGED_INCIDENTS?.let {
            for (iac in it) {
                sb.append(iac)
            }
        }

        sb.append("] ")
            .append(", ")
            .append("ACKNOWLEDGED_INCIDENT_NAMES ")
            .append("[")

        this.ACKNOWLEDGED_INCIDENT_NAMES?.let {
            for (orac in it) {
                sb.append(orac)
            }
        }

        sb.append("] ")
            .append(", ")
            .append("RESOLVED_INCIDENT_NAMES ")
            .append("[")

        this.RESOLVED_INCIDENT_NAMES?.let {
            for (orac in it) {
                sb.append(orac)
            }
        }

        sb.append("] ")
            .append("}")

        return sb.toString()
    }

    class Factory: VOMessage.VOObjectFactory<SystemIncidentState> {
        override fun create(node: JsonNode): SystemIncidentState {
            return SystemIncidentState(node)
        }
    }
}
