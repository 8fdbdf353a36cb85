/*
 * Holds one maintenance (suspension) record and turns it into localized display strings. Each
 * description loads a string resource through the application context and fills it with the
 * suspending user's resolved name, the stored purpose, or the suspension time. The suspension time
 * is formatted through IncidentUiHelper and followed by the device's short time-zone name. A null
 * or non-positive suspendedAt becomes empty text rather than an error.
 */
package app.roster

import app.common.IncidentUiHelper
import com.quabero.androidclient.R
import com.quabero.androidclient.QuabeRoApplication
import java.util.Date

data class MaintenanceModeInfo(val maintenanceId: String,
                               val suspendedAt: Long?,
                               val suspendedBy: String?,
                               val suspendedFor: ArrayList<String>,
                               val isGlobal: Boolean = false,
                               val purpose: String? = null) {

    val endDescription: String get() {
        val desc : String

        // A null suspendedBy gives an empty name instead of a lookup, so the template still gets
        // two arguments.
        val usersFullName = if (suspendedBy != null) IncidentUiHelper.resolveFullNameById(suspendedBy) else ""

        // The isGlobal flag alone picks the template; both templates receive purpose first and the
        // full name second.
        if (isGlobal) {
            desc = String.format(QuabeRoApplication.appContext.getString(R.string.mm_details_end_description), purpose, usersFullName)
        } else {
            desc = String.format(QuabeRoApplication.appContext.getString(R.string.gmm_details_end_description), purpose, usersFullName)
        }

        return desc
    }

    val startedAtDescription: String get() {

        // Stays empty when there is no usable timestamp, so the template is filled with empty
        // text.
        var createdAtString = ""

        // start date string
        if (suspendedAt != null && suspendedAt > 0) {
            createdAtString =
                    "${IncidentUiHelper.formatDate(suspendedAt, "MM/dd/yyyy @ h:mm a")}"

            //time zone string
            val zone = java.util.TimeZone.getDefault()
            if (zone != null) {
                // Date(suspendedAt) reads the value as epoch milliseconds, and the zone's daylight
                // state at that instant picks the abbreviation, so a winter time gets the
                // standard-time short name.
                createdAtString += " ${zone.getDisplayName(zone.inDaylightTime(Date(suspendedAt)), java.util.TimeZone.SHORT)}"
            }
        }
        return String.format(QuabeRoApplication.appContext.getString(R.string.mm_started_at_desc),
                createdAtString)
    }

    /**
     * The parameter hides the isGlobal property and defaults to true, so callers who pass nothing
     * get the long template whatever the record says.
     */
    fun getActiveDescription(isGlobal: Boolean = true) : String {

        var createdAtTimeString = ""
        var createdAtDateString = ""

        // start date string
        if (suspendedAt != null && suspendedAt > 0) {
            // Time and date are formatted separately because the templates take them as two
            // arguments, time first.
            createdAtTimeString =
                    IncidentUiHelper.formatDate(suspendedAt, "h:mm a")

            createdAtDateString =
                    IncidentUiHelper.formatDate(suspendedAt, "MM/dd/yyyy")

            //time zone string
            val zone = java.util.TimeZone.getDefault()
            if (zone != null) {
                createdAtTimeString += " ${zone.getDisplayName(zone.inDaylightTime(Date(suspendedAt)), java.util.TimeZone.SHORT)}"
            }
        }
        var name = ""
        if (suspendedBy != null) {
            // The name carries an HTML font tag around the @handle, so the result holds markup
            // rather than plain text.
            name = IncidentUiHelper.resolveFullNameById(suspendedBy) + " (<font color='#0CB9A8'>@" + suspendedBy + "</font>)"
        }
        var retStr : String
        if (isGlobal) {
            retStr = String.format(QuabeRoApplication.appContext.getString(R.string.gmm_details_active_description_long),
                    createdAtTimeString,
                    createdAtDateString,
                    name)
        } else {
            retStr = String.format(QuabeRoApplication.appContext.getString(R.string.gmm_details_active_description),
                    createdAtTimeString,
                    createdAtDateString,
                    name)
        }
        return retStr
    }

    val enabledByDescription: String get() {
        // Passes the raw suspendedBy id, which may be null, rather than the resolved full name.
        return String.format(QuabeRoApplication.appContext.getString(R.string.mm_enabled_by_desc), suspendedBy)
    }
}
