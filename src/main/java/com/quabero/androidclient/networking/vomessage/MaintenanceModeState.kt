/*
 * Holds a company's maintenance-mode state, built from a JSON node. Its ACTIVE_INSTANCES list is
 * built through MaintenanceModeInstance.Factory, and each instance builds its own targets, so one
 * constructor call parses the whole tree. toString renders the state as one line for logs.
 */
package com.quabero.androidclient.networking.vomessage

import com.fasterxml.jackson.databind.JsonNode

import java.util.ArrayList

class MaintenanceModeState(node: JsonNode) {

    var COMPANY_ID = ""
    var ACTIVE_INSTANCES: ArrayList<MaintenanceModeInstance> = ArrayList()

    init {
        COMPANY_ID = VOMessage.getStringValue(node, "COMPANY_ID");
        // A null result from buildList is replaced by an empty list, so toString and other callers
        // can iterate without a null check.
        ACTIVE_INSTANCES = VOMessage.buildList(node, "ACTIVE_INSTANCES", MaintenanceModeInstance.Factory())
                ?: java.util.ArrayList();
    }

    override fun toString(): String {
        val str = StringBuilder("MAINTENANCE_MODE_STATE {");
        str.append("COMPANY_ID: ").append(COMPANY_ID).append(", ")
        str.append("ACTIVE_INSTANCES: [")
        // With no instances, the output is "MAINTENANCE_MODE_STATE {COMPANY_ID: X,
        // ACTIVE_INSTANCES: [] }".
        if (!ACTIVE_INSTANCES.isEmpty()) {
            for (instance in ACTIVE_INSTANCES) {
                str.append("{")
                // Each label is appended directly before its value, and every instance block ends
                // with "},", the last one included.
                str.append("INSTANCE_ID").append(instance.INSTANCE_ID).append(", ")
                str.append("STARTED_BY").append(instance.STARTED_BY).append(", ")
                str.append("PURPOSE").append(instance.PURPOSE).append(", ")
                str.append("STARTED_AT").append(instance.STARTED_AT).append(", ")
                str.append("IS_GLOBAL").append(instance.IS_GLOBAL).append(", ")
                // TARGETS is printed through the list's own toString, one entry per target.
                str.append("TARGETS").append(instance.TARGETS)
                str.append("},")
            }
        }
        str.append("] ").append("}")
        return str.toString()
    }

    class Factory : VOMessage.VOObjectFactory<MaintenanceModeState> {
        override fun create(node: JsonNode): MaintenanceModeState {
            return MaintenanceModeState(node);
        }
    }
}
