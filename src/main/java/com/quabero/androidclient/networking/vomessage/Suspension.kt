/*
 * Builds a maintenance mode system message from a JSON node, with all parsing done in init after
 * the SystemMessage constructor. It reads the optional maintenance mode instance and the company
 * flags. It then composes TEXT, starting from the started or ended prefix chosen by
 * COMPANY_SUSPENDED, appending the actor as tinted HTML and, for a non-global instance, its
 * purpose. Suspended and resumed team lists are copied as text.
 */
package com.quabero.androidclient.networking.vomessage

import android.text.TextUtils
import app.common.IncidentTags
import com.fasterxml.jackson.databind.JsonNode
import com.quabero.androidclient.networking.vomessage.VOMessage.Companion.getBooleanValue
import com.quabero.androidclient.networking.vomessage.VOMessage.Companion.getLongValue
import com.quabero.androidclient.networking.vomessage.VOMessage.Companion.getStringValue

class Suspension(node: JsonNode) : SystemMessage(node) {
    /**
     * Assigned only when COMPANY_SUSPENDED is true, and RESUMED_BY only when it is false, so
     * reading the other one throws UninitializedPropertyAccessException.
     */
    lateinit var SUSPENDED_BY: String

    var MAINTENANCE_MODE_INSTANCE: MaintenanceModeInstance? = null
    var COMPANY_SUSPENDED: Boolean = false
    var COMPANY_SUSPENDED_UNTIL: Long = 0

    var SUSPENDED_TEAM_LIST: ArrayList<String?>

    lateinit var RESUMED_BY: String
    var SUSPENDED_AT: Long = 0

    var COMPANY_RESUMED: Boolean = true

    var RESUMED_TEAM_LIST: ArrayList<String?>

    override val type: String
        get() = IncidentTags.FeedItemType.SYSTEM_MESSAGE.name

    init {
        val smi: JsonNode? = node["MAINTENANCE_MODE_INSTANCE"]
        if (smi != null) {
            MAINTENANCE_MODE_INSTANCE = MaintenanceModeInstance(smi)
        }
        COMPANY_SUSPENDED = getBooleanValue(node, "COMPANY_SUSPENDED", false)
        // init passes -1 as the fallback value for this field.
        COMPANY_SUSPENDED_UNTIL = getLongValue(node, "COMPANY_SUSPENDED_UNTIL", -1L)
        COMPANY_RESUMED = getBooleanValue(node, "COMPANY_RESUMED", true)

        // With SUSPENDED_BY "ops" and a non-global instance whose PURPOSE is "db upgrade", TEXT
        // becomes "Maintenance Mode started by <font color=#0CB9A8>@ops</font> for db upgrade".
        if (COMPANY_SUSPENDED) {
            TEXT = started
            SUSPENDED_BY = getStringValue(node, "SUSPENDED_BY")
            if (!TextUtils.isEmpty(SUSPENDED_BY)) {
                TEXT += " by <font color=#0CB9A8>@$SUSPENDED_BY</font>"
            }
            // A global instance adds no purpose suffix; the same rule applies in the ended branch.
            if (MAINTENANCE_MODE_INSTANCE != null && !MAINTENANCE_MODE_INSTANCE!!.IS_GLOBAL) {
                TEXT += " for " + MAINTENANCE_MODE_INSTANCE!!.PURPOSE
            }
        } else {
            TEXT = ended
            RESUMED_BY = getStringValue(node, "RESUMED_BY")
            if (!TextUtils.isEmpty(RESUMED_BY)) {
                TEXT += " by <font color=#0CB9A8>@$RESUMED_BY</font>"
            }
            if (MAINTENANCE_MODE_INSTANCE != null && !MAINTENANCE_MODE_INSTANCE!!.IS_GLOBAL) {
                TEXT += " for " + MAINTENANCE_MODE_INSTANCE!!.PURPOSE
            }
        }

        // Both lists start empty, stay empty when the node is missing or not an array, and take
        // each element through asText.
        SUSPENDED_TEAM_LIST = ArrayList()
        var nodes = node["SUSPENDED_TEAM_LIST"]
        if (nodes != null && nodes.isArray) {
            for (teamNode in nodes) {
                SUSPENDED_TEAM_LIST.add(teamNode.asText())
            }
        }

        RESUMED_TEAM_LIST = ArrayList<String?>()
        nodes = node["RESUMED_TEAM_LIST"]
        if (nodes != null && nodes.isArray) {
            for (teamNode in nodes) {
                RESUMED_TEAM_LIST.add(teamNode.asText())
            }
        }
    }

    override fun toCopyString(): String {
        return ""
    }

    /**
     * Fixed prefixes that every TEXT value begins with.
     */
    companion object {
        val started: String = "Maintenance Mode started"

        val ended: String = "Maintenance Mode ended"
    }
}
