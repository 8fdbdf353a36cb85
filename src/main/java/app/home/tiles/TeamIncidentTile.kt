/*
 * Represents a per-team incident tile with triggered and acked counts. Its loader selects unacked
 * or acked entities whose team_names_paged contains the team name between # delimiters. Taps set
 * tileType and then navigate, and updateFrom copies the two counts from another TeamIncidentTile.
 */
package app.home.tiles

import com.quabero.androidclient.QuabeRoApplication
import com.quabero.androidclient.data.DataContract
import androidx.loader.content.CursorLoader
import app.session.AckState
import java.util.Random

data class TeamIncidentTile(
        override val name: String,
        val id: String,
        val teamName: String,
        var triggeredCount: Int,
        var ackedCount: Int,
        val menuId: Int? = null
) : BaseTile() {
    companion object {
        enum class TeamTileType {
            CARD,
            TRIGGERED,
            ACKED
        }
    }

    var visible = false
    var tileType: TeamTileType = TeamTileType.CARD

    /**
     * The seed is drawn per instance and is not a constructor property. Because of that, key can
     * differ between two tiles that are equal under data-class equality.
     */
    private val seed = Random().nextInt(100000)

    val key = seed

    override fun onTap(tileType: Int) {
        when (tileType) {
            TeamTileType.CARD.ordinal -> {
                this.tileType = TeamTileType.CARD
            }
            TeamTileType.TRIGGERED.ordinal -> {
                this.tileType = TeamTileType.TRIGGERED
            }
            TeamTileType.ACKED.ordinal -> {
                this.tileType = TeamTileType.ACKED
            }
        }
        // Navigation runs for any tap code. An unmatched code leaves tileType unchanged.
        TileNavigator.openTile(this)
    }

    fun buildLoader(): CursorLoader {
        val selection = " ( current_alert_phase Like ? OR current_alert_phase Like ? ) AND " +
                "( team_names_paged LIKE ? ) "
        // For team "Ops" the pattern is "%#Ops#%", so "Ops" inside "#DevOps#" does not match.
        val selectionArgs: Array<String> = arrayOf(AckState.UNACKED.name, AckState.ACKED.name, "%#$teamName#%")
        return CursorLoader(QuabeRoApplication.appContext, DataContract.EntitiesColumns.CONTENT_URI, null, selection, selectionArgs, null)
    }

    fun ackedText(): String =
            ackedCount.toString()

    fun ackedColor(): Int = when (ackedCount) {
        0 -> greenColor
        else -> goldColor
    }

    /**
     * The triggered count is capped for display: 100000 shows as "99999+". The acked count has no
     * cap.
     */
    fun triggeredText(): String =
            if (triggeredCount > 99999) "99999+" else triggeredCount.toString()

    fun triggeredColor(): Int = when (triggeredCount) {
        0 -> greenColor
        else -> redColor
    }

    override fun updateFrom(tile: BaseTile) {
        copyFrom(tile as TeamIncidentTile)
    }

    private fun copyFrom(that: TeamIncidentTile) {
        this.triggeredCount = that.triggeredCount
        this.ackedCount = that.ackedCount
    }

}
