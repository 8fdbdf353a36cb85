/*
 * Reads one maintenance-mode instance from a JSON tree node, field by field, through VOMessage
 * helpers. The nested Factory lets list builders create one instance for each array element, which
 * is how MaintenanceModeState fills its list.
 */
package com.quabero.androidclient.networking.vomessage

import com.fasterxml.jackson.databind.JsonNode

import java.util.ArrayList

class MaintenanceModeInstance(node: JsonNode) {

    /**
     * These initial values are replaced in init, so they only matter for reads made before init
     * runs.
     */
    var INSTANCE_ID = ""
    var STARTED_BY = ""
    var PURPOSE = ""
    var TARGETS: ArrayList<MaintenanceModeInstanceTarget> = ArrayList()
    var IS_GLOBAL = false
    var STARTED_AT: Long = 0

    init {
        INSTANCE_ID = VOMessage.getStringValue(node, "INSTANCE_ID");
        IS_GLOBAL = VOMessage.getBooleanValue(node, "IS_GLOBAL")
        STARTED_AT = VOMessage.getLongValue(node, "STARTED_AT")
        STARTED_BY = VOMessage.getStringValue(node, "STARTED_BY");
        PURPOSE = VOMessage.getStringValue(node, "PURPOSE");
        // Each TARGETS element goes through the target Factory. A null result from buildList
        // becomes an empty list, so TARGETS is never null.
        TARGETS = VOMessage.buildList(node, "TARGETS", MaintenanceModeInstanceTarget.Factory())
                ?: java.util.ArrayList()
    }

    class Factory : VOMessage.VOObjectFactory<MaintenanceModeInstance> {
        override fun create(node: JsonNode): MaintenanceModeInstance {
            return MaintenanceModeInstance(node)
        }
    }
}
