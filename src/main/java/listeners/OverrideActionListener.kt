/*
 * Each action names the override entry it concerns; take and clear also carry the policy slug and
 * the start and end strings of the period.
 */
package listeners

import app.concurrency.OverrideEntry
import com.quabero.androidclient.networking.rest.json.calendar.User

/**
 * Actions on the overrides of a team.
 */
interface OverrideActionListener {
    fun onSelectUserForOverride(user: User, override: OverrideEntry, position: Int)

    fun onDeleteOverride(overrideId: Int?, dialogTitle: String)

    fun onTakeOverride(user: User, override: OverrideEntry, policySlug: String, startString: String, endString: String)

    fun onClearOverride(user: User, override: OverrideEntry, policySlug: String, startString: String, endString: String)
}
