/*
 * Represents a home tile that counts the active incidents involving the current user. Its loader
 * selects unacked or acked entities where the user was paged, is among the multi-responder ackers,
 * or is the ack user. The incident count and team/policy set drive the subtitle, color, label and
 * count text. updateFrom refreshes those two fields from a newer tile, and that tile must also be
 * an ActiveIncidentTile.
 */
package app.home.tiles

import com.quabero.androidclient.R
import com.quabero.androidclient.QuabeRoApplication
import com.quabero.androidclient.data.DataContract
import androidx.loader.content.CursorLoader
import app.session.AckState
import app.settings.FilterPrefs

data class ActiveIncidentTile(
        override val name: String,
        val id: String,
        var teamsPolicies: Set<String>,
        var incidentCount: Int = 0,
        val menuId: Int? = null
) : BaseTile() {
    companion object {
        enum class ActiveTileType {
            CARD
        }

        fun buildLoader(): CursorLoader {
            val userName = FilterPrefs.username
            val selection = " ( current_alert_phase Like ? OR current_alert_phase Like ? ) AND " +
                    "( users_paged LIKE ? OR multi_responder_acked_by LIKE ? OR ack_user = ? ) "
            // The five arguments fill the five placeholders in order. users_paged matches the
            // username wrapped in # delimiters, while multi_responder_acked_by matches it anywhere
            // as a substring.
            val selectionArgs: Array<String> = arrayOf(AckState.UNACKED.name, AckState.ACKED.name, "%#$userName#%", "%$userName%", userName)
            return CursorLoader(QuabeRoApplication.appContext, DataContract.EntitiesColumns.CONTENT_URI, null, selection, selectionArgs, null)
        }
    }

    override fun onTap(tileType: Int) {
        when (tileType) {
            ActiveTileType.CARD.ordinal -> {
                TileNavigator.openTile(this)
            }
        }
    }

    fun subtitle(): String {
        val policies = teamsPolicies.toList()

        // Branch order matters: a zero count wins even when policies exist. For example, a count
        // of 3 with policies {A, B} yields many_teams formatted with 2.
        return when {
            incidentCount == 0 -> QuabeRoApplication.getInstance().getString(R.string.no_active_subtitle)
            policies.isEmpty() -> QuabeRoApplication.getInstance().getString(R.string.manual_incident_subtitle)
            policies.count() > 1 -> QuabeRoApplication.getInstance().getString(R.string.many_teams).format(policies.count())
            else -> QuabeRoApplication.getInstance().getString(R.string.single_team)
                    .format(policies.firstOrNull() ?: QuabeRoApplication.getInstance().getString(R.string.unknown))
        }
    }

    fun countColor() = when (incidentCount) {
        0 -> greenColor
        else -> redColor
    }

    fun statusLabel(): String = when (incidentCount) {
        0 -> QuabeRoApplication.getInstance().getString(R.string.no_active)
        else -> QuabeRoApplication.getInstance().getString(R.string.has_active)
    }

    override fun updateFrom(tile: BaseTile) {
        // Passing any other tile type throws ClassCastException.
        copyFrom(tile as ActiveIncidentTile)
    }

    private fun copyFrom(that: ActiveIncidentTile) {
        this.incidentCount = that.incidentCount
        this.teamsPolicies = that.teamsPolicies
    }

    /**
     * The count is capped for display, so 1000 shows as "999+".
     */
    fun countText(): String =
            if (incidentCount > 999) "999+" else incidentCount.toString()
}
