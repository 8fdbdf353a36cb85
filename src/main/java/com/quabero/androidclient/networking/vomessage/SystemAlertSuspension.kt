/*
 * Reads one company suspension record from a Jackson JSON node into public fields, pulling each
 * key through VOMessage's static getters in the constructor, and renders the record back as one
 * bracketed text line. The nested Factory lets generic VOMessage helpers build instances from a
 * node without knowing the concrete type.
 */
package com.quabero.androidclient.networking.vomessage

import com.fasterxml.jackson.databind.JsonNode

class SystemAlertSuspension(node: JsonNode) {

    var COMPANY_ID: String
    var COMPANY_SUSPENDED: Boolean
    var COMPANY_SUSPENDED_UNTIL: Long
    var SUSPENDED_BY: String
    var SUSPENDED_AT: Long
    var SUSPENDED_TEAM_LIST: ArrayList<String>?

    init {
        this.COMPANY_ID = VOMessage.getStringValue(node,"COMPANY_ID")
        this.COMPANY_SUSPENDED = VOMessage.getBooleanValue(node,"COMPANY_SUSPENDED")
        this.COMPANY_SUSPENDED_UNTIL = VOMessage.getLongValue(node,"COMPANY_SUSPENDED_UNTIL")
        this.SUSPENDED_BY = VOMessage.getStringValue(node,"SUSPENDED_BY")
        this.SUSPENDED_AT = VOMessage.getLongValue(node,"SUSPENDED_AT")
        // Only this field is declared nullable, so toString checks it before iterating.
        this.SUSPENDED_TEAM_LIST =  VOMessage.getStringArray(node,"SUSPENDED_TEAM_LIST")
    }

    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("SYSTEM_ALERT_SUSPENSIONS ")
            .append("{")
            .append("COMPANY_ID: ").append(this.COMPANY_ID).append(", ")
            .append("COMPANY_SUSPENDED: ").append(this.COMPANY_SUSPENDED).append(", ")
            .append("COMPANY_SUSPENDED_UNTIL: ").append(this.COMPANY_SUSPENDED_UNTIL).append(", ")
            .append("SUSPENDED_BY: ").append(this.SUSPENDED_BY).append(", ")
            .append("SUSPENDED_AT: ").append(this.SUSPENDED_AT).append(", ")
            .append("SUSPENDED_TEAM_LIST ")
            .append("[")
        if (this.SUSPENDED_TEAM_LIST != null) {
            // Team names are appended with no separator, so a list of "a" and "b" prints as
            // "SUSPENDED_TEAM_LIST [ab] ".
            for (team in this.SUSPENDED_TEAM_LIST!!) {
                sb.append(team)
            }
        }
        sb.append("] ")
            .append("}")
        return sb.toString()
    }

    class Factory: VOMessage.VOObjectFactory<SystemAlertSuspension> {
        override fun create(node: JsonNode): SystemAlertSuspension {
            return SystemAlertSuspension(node)
        }
    }
}
