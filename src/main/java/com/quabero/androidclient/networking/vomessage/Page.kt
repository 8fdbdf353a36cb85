/*
 * Builds a paging timeline entry from a JSON node. The node constructor reads the scalar fields
 * and fills the TAGS and METHODS lists. It then caches their joined forms in FLAT_METHODS and
 * FLAT_TAGS, which toCopyString uses for its one-line text. The flattened strings are computed
 * only once, so later edits to TAGS or METHODS are not reflected unless the flatten methods are
 * called again.
 */
package com.quabero.androidclient.networking.vomessage

import android.text.TextUtils
import com.fasterxml.jackson.annotation.JsonIgnore as o_2
import com.fasterxml.jackson.databind.JsonNode
import app.common.IncidentTags
import app.common.IncidentUiHelper
import java.util.ArrayList

class Page : TimelineMessage {
    lateinit var ID: String
    lateinit var USER_ID: String
    lateinit var ROOM_ID: String
    var STARTED: Long = 0
    var ATTEMPT_NUMBER: Long = 0
    var CANCELLATION: Boolean = false
    /**
     * The node constructor always replaces this and METHODS with lists, which are empty when the
     * key is absent or not an array. The no-arg constructor leaves both null.
     */
    var TAGS: ArrayList<String>? = null
    var METHODS: ArrayList<Method>? = null
    /**
     * Derived from METHODS and TAGS at construction, and kept out of Jackson serialization by the
     * JsonIgnore alias.
     */
    @o_2
    var FLAT_METHODS: String? = null
    @o_2
    var FLAT_TAGS: String? = null

    /**
     * Leaves the lateinit ID, USER_ID and ROOM_ID unset, so reading them before assignment throws
     * UninitializedPropertyAccessException.
     */
    constructor()

    class Factory : VOMessage.VOObjectFactory<Page> {
        override fun create(node: JsonNode): Page {
            return Page(node)
        }
    }

    override val type: String
        get() = IncidentTags.FeedItemType.PAGE.name

    // Joins the paging methods as "TYPE:DETAIL" entries separated by ", "
    fun flattenMethods(): String? {
        // A null or empty list returns null, not "". For example, entries SMS/"555" and EMAIL/""
        // give "SMS:555, EMAIL". An accumulator that is still empty counts as unset, so an empty
        // first entry is absorbed by the next one.
        var methods: String? = null
        val rules = METHODS
        if (rules != null) {
            if (rules.size > 0) {
                rules.forEach {
                    val detail = if (!TextUtils.isEmpty(it.DETAIL)) ":" + it.DETAIL else ""
                    methods = if (TextUtils.isEmpty(methods)) {
                        it.TYPE + detail
                    } else {
                        "$methods, ${it.TYPE}$detail"
                    }
                }
            }
        }
        return methods
    }

    // Joins the tags separated by ";"
    fun flattenTags(): String? {
        // For example, ["a","b"] gives "a;b", and a null or empty list gives null. A leading ""
        // tag is dropped because an empty accumulator is treated as unset.
        var tags: String? = null
        val array = TAGS
        if (array != null) {
            if (array.size > 0) {
                array.forEach {
                    tags = if (TextUtils.isEmpty(tags)) {
                        it
                    } else {
                        "$tags;$it"
                    }
                }
            }
        }
        return tags
    }

    override fun toCopyString(): String {
        // Picks one of three formats: a cancellation line, an incident line when ID contains "#"
        // (with a comma before "via"), or a plain "for <ID>" line. All three use FLAT_METHODS as
        // cached at construction.
        return if (CANCELLATION)
            "(" + IncidentUiHelper.formatDate(SEQUENCING.SERVICE_TIME, "h:mm a (MM/dd/yy)") + ") PAGING: (" + USER_ID + ") cancelled for incident " + ID
        else if (ID.contains("#"))
            "(" + IncidentUiHelper.formatDate(SEQUENCING.SERVICE_TIME, "h:mm a (MM/dd/yy)") + ") PAGING: (" + USER_ID + ") for incident " + ID + "; attempt (" + ATTEMPT_NUMBER + "), via (" + FLAT_METHODS + ")"
        else
            "(" + IncidentUiHelper.formatDate(SEQUENCING.SERVICE_TIME, "h:mm a (MM/dd/yy)") + ") PAGING: (" + USER_ID + ") for " + ID + "; attempt (" + ATTEMPT_NUMBER + ") via (" + FLAT_METHODS + ")"
    }

    constructor(node: JsonNode) : super(node) {
        USER_ID = VOMessage.getStringValue(node, "USER_ID")
        // Falls back to "*" when ROOM_ID is missing or its textValue is null or empty, which
        // includes non-text nodes.
        ROOM_ID = if (node.path("ROOM_ID").isMissingNode() || TextUtils.isEmpty(node.path("ROOM_ID").textValue())) {
            "*"
        } else {
            VOMessage.getStringValue(node, "ROOM_ID")
        }
        ID = VOMessage.getStringValue(node, "ID")
        STARTED = VOMessage.getLongValue(node, "STARTED")
        ATTEMPT_NUMBER = VOMessage.getLongValue(node, "ATTEMPT_NUMBER")
        CANCELLATION = VOMessage.getBooleanValue(node, "CANCELLATION")

        TAGS = ArrayList()
        val tagNode = node.get("TAGS")
        if (tagNode != null && tagNode.isArray()) {
            for (node in tagNode) {
                TAGS?.add(node.textValue())
            }
        }

        METHODS = ArrayList()
        val methodNode = node.get("METHODS")
        if (methodNode != null && methodNode.isArray()) {
            for (node in methodNode) {
                val method = Method(node)
                METHODS?.add(method)
            }
        }

        // Must run after both lists are filled, or the cached strings would be null.
        FLAT_METHODS = flattenMethods()
        FLAT_TAGS = flattenTags()
    }

    /**
     * One paging channel. TYPE and DETAIL feed flattenMethods, and LABEL is only stored.
     */
    class Method {
        var TYPE: String? = null
        var LABEL: String? = null
        var DETAIL: String? = null

        //Constructor
        constructor()

        //Constructor
        constructor(node: JsonNode) {
            TYPE = VOMessage.getStringValue(node, "TYPE")
            LABEL = VOMessage.getStringValue(node, "LABEL")
            DETAIL = VOMessage.getStringValue(node, "DETAIL")
        }
    }
}
