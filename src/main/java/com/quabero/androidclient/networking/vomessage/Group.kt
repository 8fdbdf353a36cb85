/*
 * Represents a group with its version, member user IDs, name, ID and default flag. It is filled
 * either by Jackson through the no-arg constructor or by hand from a JsonNode, which the nested
 * Factory exposes through the VOObjectFactory interface of VOMessage. toString renders every field
 * on one line.
 */
package com.quabero.androidclient.networking.vomessage

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.JsonNode

class Group {

    @JsonProperty("VERSION")
    var VERSION: Int? = null

    @JsonProperty("USER_ID_LIST")
    var USER_ID_LIST: ArrayList<String>? = null

    @JsonProperty("NAME")
    var NAME = ""

    @JsonProperty("GROUP_ID")
    var GROUP_ID = ""

    @JsonProperty("IS_DEFAULT")
    var IS_DEFAULT = false

    constructor()


    /**
     * Reads each key through the VOMessage helpers; only IS_DEFAULT is checked for presence first.
     */
    constructor(node: JsonNode) {
        VERSION = VOMessage.getIntegerValue(node, "VERSION")
        USER_ID_LIST = VOMessage.getStringArray(node, "USER_ID_LIST")
        NAME = VOMessage.getStringValue(node, "NAME")
        GROUP_ID = VOMessage.getStringValue(node, "GROUP_ID")
        // path gives a missing node rather than null for an absent key, so a group without
        // IS_DEFAULT gets false without calling getBooleanValue.
        if (node.path("IS_DEFAULT").isMissingNode()) IS_DEFAULT = false else IS_DEFAULT = VOMessage.getBooleanValue(node, "IS_DEFAULT")
    }

    override fun toString(): String {

        val sb = StringBuilder("Group {")

        sb.append("VERSION: ").append(VERSION)
        sb.append(", ")
        sb.append("USER_ID_LIST [")
        if (USER_ID_LIST != null) {
            for ((i, userId) in USER_ID_LIST!!.withIndex()) {
                // The separator goes before every element after the first, so a list of "a" and
                // "b" prints as a, b with no trailing comma.
                if (i > 0) sb.append(", ")
                sb.append(userId)
            }
        }
        sb.append("], ")
        sb.append("NAME: ").append(NAME)
        sb.append(", ")
        sb.append("GROUP_ID: ").append(GROUP_ID)
                .append(", ")
                .append("IS_DEFAULT: ")
                .append(IS_DEFAULT)
        sb.append("}")

        return sb.toString()
    }

    /**
     * Lets generic VOMessage code build Group instances from a JsonNode without knowing the
     * concrete type.
     */
    class Factory : VOMessage.VOObjectFactory<Group> {

        override fun create(node: JsonNode): Group {
            return Group(node)
        }
    }
}
