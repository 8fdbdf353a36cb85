/*
 * Base type for websocket messages, holding the MESSAGE and TRANSACTION_ID fields shared by all of
 * them, plus JSON helpers for subclasses that parse a Jackson JsonNode. The node constructor reads
 * the shared fields. The companion's getters return a default when a field is absent, and
 * buildList turns a JSON array into typed objects through a VOObjectFactory.
 */
package com.quabero.androidclient.networking.vomessage

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.JsonNode

abstract class VOMessage {
    /**
     * Stays -1 until a receive time is assigned.
     */
    var receivedTime: Long = -1
    var originalMessageString = ""
    @JsonIgnore
    private var holisticMessageName = ""

    constructor()

    constructor(node: JsonNode) {
        MESSAGE = getStringValue(node, "MESSAGE")
        // TRANSACTION_ID stays null when the field is absent, while MESSAGE falls back to an empty
        // string.
        if (node.has("TRANSACTION_ID")){
            TRANSACTION_ID = getStringValue(node, "TRANSACTION_ID")
        }
    }

    @JsonProperty("MESSAGE")
    var MESSAGE: String? = null
    @JsonProperty("TRANSACTION_ID")
    var TRANSACTION_ID: String? = null


    /**
     * Picks the first non-empty of three: an explicitly set name, the MESSAGE field, or the
     * class's simple name.
     */
    open fun getHolisticMessageName(): String{
        return if (holisticMessageName.isNotEmpty()) {
            holisticMessageName
        } else if (MESSAGE.isNullOrEmpty()) {
            this::class.java.simpleName
        } else {
            MESSAGE!!
        }
    }


    open fun setHolisticMessageName(holisticMessageName: String) {
        this.holisticMessageName = holisticMessageName
    }

    interface VOObjectFactory<T> {
        fun create(node: JsonNode): T
    }

    companion object {

        /**
         * Looks up listKey and delegates; a null parent node yields null.
         */
        fun <T> buildList(node: JsonNode?, listKey: String, factory: VOObjectFactory<T>): ArrayList<T>? {
            return if (node != null)
                buildList(node.get(listKey), factory)
            else null
        }

        @JvmOverloads
        fun getBooleanValue(node: JsonNode, fieldName: String, defaultValue: Boolean = false): Boolean {
            val valNode = node.get(fieldName)
            return valNode?.asBoolean() ?: defaultValue
        }

        @JvmOverloads
        fun getIntegerValue(node: JsonNode, fieldName: String, defaultValue: Int = 0): Int {
            val valNode = node.get(fieldName)
            // Only a missing field gives defaultValue; a present field goes through Jackson's
            // conversion, so text "abc" gives 0 rather than the default.
            return valNode?.asInt() ?: defaultValue
        }

        @JvmOverloads
        fun getLongValue(node: JsonNode, fieldName: String, defaultValue: Long = 0): Long {
            val valNode = node.get(fieldName)
            return valNode?.asLong() ?: defaultValue
        }

        @JvmOverloads
        fun getStringArray(node: JsonNode, fieldName: String, defaultValue: String = ""): ArrayList<String> {
            val stringTags = ArrayList<String>()
            val valNode = node.get(fieldName)
            if (valNode != null && valNode.isArray) {
                for (temp in valNode) {
                    if (temp.isTextual) {
                        stringTags.add(temp.textValue())
                    }
                }
            }
            return stringTags
        }

        @JvmOverloads
        fun getStringValue(node: JsonNode, fieldName: String, defaultValue: String = ""): String {
            var outValue = defaultValue
            val valNode = node.get(fieldName)
            if (valNode != null) {
                // textValue() is null for non-text nodes, so a number or JSON null also falls back
                // to defaultValue.
                outValue = valNode.textValue() ?: defaultValue
            }
            return outValue
        }

        /**
         * Returns null rather than an empty list when the node is missing or not an array;
         * elements the factory returns as null are dropped.
         */
        fun <T> buildList(listNode: JsonNode?, factory: VOObjectFactory<T>): ArrayList<T>? {
            if (listNode != null && listNode.isArray) {
                val list = ArrayList<T>()

                for (temp in listNode) {
                    val currentObj = factory.create(temp)
                    if (currentObj != null)
                        list.add(currentObj)
                }
                return list
            }
            return null
        }
    }
}
