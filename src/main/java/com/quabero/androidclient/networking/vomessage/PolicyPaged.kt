/*
 * Describes the policy and team that paged, either parsed from a node or left at empty strings and
 * false flags. Policy name and slug stay blank for generated direct-user policies unless the
 * caller marks the page as multi-responder.
 */
package com.quabero.androidclient.networking.vomessage

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonIgnore as o_2
import com.fasterxml.jackson.annotation.JsonProperty as w
import com.fasterxml.jackson.databind.JsonNode
import java.util.Locale

class PolicyPaged {
    @w("POLICY")
    var POLICY = Policy()
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @w("TEAM")
    var TEAM = Team()
    /**
     * Defaults to false and is overwritten only when the key exists. Jackson's booleanValue gives
     * false for a non-boolean node.
     */
    @w("REQUIRES_ACK")
    var REQUIRES_ACK: Boolean? = false
    @w("IS_DISPLAYABLE")
    var IS_DISPLAYABLE = false

    class Policy {
        @w("NAME")
        var NAME = ""
        @w("SLUG")
        var SLUG = ""

        constructor() {

        }

        /**
         * The match is a case-insensitive substring test. "Generated Direct User Policy for X"
         * with isMultiResponder false leaves NAME and SLUG empty. Any other name, or
         * isMultiResponder true, keeps both.
         */
        constructor(node: JsonNode?, isMultiResponder: Boolean) {
            if (node != null) {
                val rawName = VOMessage.getStringValue(node, "NAME")
                val name = rawName.lowercase(Locale.US)
                if (!name.contains(DIRECT_POLICY.lowercase(Locale.US)) || isMultiResponder) {
                    NAME = rawName
                    SLUG = VOMessage.getStringValue(node, "SLUG")
                }
            }
        }
    }

    class Team {
        @w("NAME")
        var NAME = ""
        @w("SLUG")
        var SLUG = ""

        constructor() {

        }

        constructor(node: JsonNode?) {
            if (node != null) {
                NAME = VOMessage.getStringValue(node, "NAME")
                SLUG = VOMessage.getStringValue(node, "SLUG")
            }
        }

    }

    constructor() {

    }

    constructor(node: JsonNode, isMultiResponder: Boolean) {
        // A missing POLICY or TEAM key passes null, so that part keeps its empty defaults.
        POLICY = Policy(node.get("POLICY"), isMultiResponder)
        TEAM = Team(node.get("TEAM"))
        if (node.get("REQUIRES_ACK") != null) {
            REQUIRES_ACK = node.get("REQUIRES_ACK").booleanValue()
        }
        if (node.get("IS_DISPLAYABLE") != null) {
            IS_DISPLAYABLE = node.get("IS_DISPLAYABLE").booleanValue()
        }
    }

    companion object {
        /**
         * Compared only after lowercasing on both sides, so the casing here does not affect
         * matching.
         */
        @o_2
        val DIRECT_POLICY = "Generated Direct User Policy for"
    }
}
