/*
 * Reads one maintenance target, a type string and its names, from the node at construction. The
 * Factory lets buildList create one target per array element.
 */
package com.quabero.androidclient.networking.vomessage

import com.fasterxml.jackson.databind.JsonNode

import java.util.ArrayList

class MaintenanceModeInstanceTarget(node: JsonNode) {

    var TYPE = ""
    var NAMES: ArrayList<String> = ArrayList()

    init {
        TYPE = VOMessage.getStringValue(node, "TYPE");
        NAMES = VOMessage.getStringArray(node, "NAMES");
    }

    class Factory : VOMessage.VOObjectFactory<MaintenanceModeInstanceTarget> {
        override fun create(node: JsonNode): MaintenanceModeInstanceTarget {
            return MaintenanceModeInstanceTarget(node);
        }
    }
}
