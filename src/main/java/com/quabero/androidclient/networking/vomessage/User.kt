/*
 * User record that can be filled two ways: by Jackson through the annotated properties and the
 * no-arg constructor, or by hand from a JsonNode through the internal constructor, which Factory
 * exposes as a VOMessage.VOObjectFactory. The node path reads scalars with VOMessage helpers and
 * builds each PHONE_LIST, EMAIL_LIST and USER_ROLES entry through that nested type's own JsonNode
 * constructor. toString gives a single-line dump of every field.
 */
package com.quabero.androidclient.networking.vomessage

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.JsonNode
import java.util.ArrayList

class User() {

    @JsonProperty("USER_ID")
    var USER_ID: String = ""

    @JsonProperty("PHONE_LIST")
    var PHONE_LIST: ArrayList<PhoneNumber> = ArrayList()

    @JsonProperty("EMAIL_LIST")
    var EMAIL_LIST: ArrayList<Email> = ArrayList()

    @JsonProperty("USER_ROLES")
    var USER_ROLES: ArrayList<UserRole> = ArrayList()

    @JsonProperty("LAST_NAME")
    var LAST_NAME: String? = null

    @JsonProperty("FIRST_NAME")
    var FIRST_NAME: String? = null

    @JsonProperty("VERSION")
    var VERSION: Int = 0

    /**
     * ENGAGEMENT is nullable, while VERSION is a plain Int that defaults to 0.
     */
    @JsonProperty("ENGAGEMENT")
    var ENGAGEMENT: Int? = null

    @JsonProperty("STATUS")
    var STATUS: String? = null

    @JsonProperty("CONNECTED_DEVICES")
    var CONNECTED_DEVICES: ArrayList<String>? = null

    /**
     * Fields are read in a fixed order, and the three lists start empty, so a node missing any key
     * still yields a User rather than an exception from this code.
     */
    internal constructor(node: JsonNode) : this() {
        USER_ID = ""
        PHONE_LIST = ArrayList()
        EMAIL_LIST = ArrayList()
        USER_ROLES = ArrayList()

        LAST_NAME = VOMessage.getStringValue(node, "LAST_NAME")
        FIRST_NAME = VOMessage.getStringValue(node, "FIRST_NAME")
        USER_ID = VOMessage.getStringValue(node, "USER_ID")

        // A PHONE_LIST that is absent or not an array leaves the list empty; otherwise each
        // element becomes one PhoneNumber, in array order.
        val phone_list = node.get("PHONE_LIST")
        if (phone_list != null && phone_list.isArray()) {
            for (temp in phone_list) {
                val p = PhoneNumber(temp)
                PHONE_LIST.add(p)
            }
        }

        EMAIL_LIST = ArrayList()
        val email_list = node.get("EMAIL_LIST")
        if (email_list != null && email_list.isArray()) {
            for (temp in email_list) {
                val email = Email(temp)
                EMAIL_LIST.add(email)
            }
        }

        USER_ROLES = ArrayList()
        val role_list = node.get("USER_ROLES")
        // USER_ROLES follows the same rule: only an array is walked, and each element becomes one
        // UserRole.
        if (role_list != null && role_list.isArray()) {
            for (temp in role_list) {
                val role = UserRole(temp)
                USER_ROLES.add(role)
            }
        }

        VERSION = VOMessage.getIntegerValue(node, "VERSION")
        ENGAGEMENT = VOMessage.getIntegerValue(node, "ENGAGEMENT")
        STATUS = VOMessage.getStringValue(node, "STATUS")
        // CONNECTED_DEVICES is assigned whatever getStringArray returns, so it may be null, unlike
        // the other three lists.
        CONNECTED_DEVICES = VOMessage.getStringArray(node, "CONNECTED_DEVICES")
    }

    /**
     * Its JSON keys are lower camel case ("name", "teamSlug"), not the upper-case keys used
     * elsewhere in User.
     */
    class UserRole {
        @JsonProperty("name")
        var name: String? = null

        @JsonProperty("teamSlug")
        var teamSlug: String? = null

        /**
         * The empty constructor lets Jackson create the object and then set the annotated
         * properties.
         */
        constructor()

        internal constructor(nameParam: String?, teamSlugParam: String?) {
            this.name = nameParam
            this.teamSlug = teamSlugParam
        }

        internal constructor(node: JsonNode) {
            this.name = VOMessage.getStringValue(node, "name")
            this.teamSlug = VOMessage.getStringValue(node, "teamSlug")
        }

        override fun toString(): String {
            return "UserRole {name: $name, teamSlug: $teamSlug}"
        }
    }

    /**
     * Email and PhoneNumber have the same two fields and the same JsonNode constructor, and differ
     * only in their toString prefix.
     */
    class Email {
        @JsonProperty("LABEL")
        var LABEL: String? = null

        @JsonProperty("VALUE")
        var VALUE: String? = null

        constructor()

        internal constructor(node: JsonNode) {
            this.LABEL = VOMessage.getStringValue(node, "LABEL")
            this.VALUE = VOMessage.getStringValue(node, "VALUE")
        }

        override fun toString(): String {
            return "Email {LABEL: " + LABEL + ", VALUE: " + VALUE + "}"
        }
    }

    class PhoneNumber {
        @JsonProperty("LABEL")
        var LABEL: String? = null

        @JsonProperty("VALUE")
        var VALUE: String? = null

        constructor()

        internal constructor(node: JsonNode) {
            this.LABEL = VOMessage.getStringValue(node, "LABEL")
            this.VALUE = VOMessage.getStringValue(node, "VALUE")
        }

        override fun toString(): String {
            return "PhoneNumber {LABEL: " + LABEL + ", VALUE: " + VALUE + "}"
        }
    }

    /**
     * List entries are joined with no separator, so two phones print as "PHONE_LIST [PhoneNumber
     * {...}PhoneNumber {...}], ". A null CONNECTED_DEVICES prints as "CONNECTED_DEVICES []", the
     * same as an empty list.
     */
    override fun toString(): String {
        val builder = StringBuilder("User {")
        builder.append("LAST_NAME: ")
        builder.append(LAST_NAME)
        builder.append(", ")
        builder.append("FIRST_NAME: ")
        builder.append(FIRST_NAME)
        builder.append(", ")
        builder.append("USER_ID: ")
        builder.append(USER_ID)
        builder.append(", ")
        builder.append("VERSION: ")
        builder.append(VERSION)
        builder.append(", ")
        builder.append("ENGAGEMENT: ")
        builder.append(ENGAGEMENT)
        builder.append(", ")
        builder.append("STATUS: ")
        builder.append(STATUS)
        builder.append(", ")

        builder.append("PHONE_LIST [")
        for (phone in PHONE_LIST) {
            builder.append(phone.toString())
        }
        builder.append("], ")

        builder.append("EMAIL_LIST [")
        for (email in EMAIL_LIST) {
            builder.append(email.toString())
        }
        builder.append("], ")

        builder.append("USER_ROLES [")
        for (role in USER_ROLES) {
            builder.append(role.toString())
        }
        builder.append("], ")

        builder.append("CONNECTED_DEVICES [")
        if (CONNECTED_DEVICES != null) {
            for (str in CONNECTED_DEVICES!!) {
                builder.append(str)
            }
        }
        builder.append("]")

        builder.append("}")

        return builder.toString()
    }

    /**
     * Create maps one JsonNode to one User through the internal node constructor.
     */
    internal class Factory : VOMessage.VOObjectFactory<User> {
        override fun create(node: JsonNode): User {
            return User(node)
        }
    }
}
