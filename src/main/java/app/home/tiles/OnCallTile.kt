/*
 * Represents a home tile for current and next on-call information, loaded from the on-call list
 * sorted case-insensitively by team and then by policy name. A tap records which section was hit
 * before navigating, and updateFrom swaps in both info objects from another OnCallTile.
 */
package app.home.tiles

import com.quabero.androidclient.QuabeRoApplication
import com.quabero.androidclient.data.DataContract
import androidx.loader.content.CursorLoader
import app.concurrency.NextOnCallInfo2
import app.concurrency.OnCallInfo2

class OnCallTile(
        override val name: String,
        val id: String,
        var onCallInfo: OnCallInfo2 = OnCallInfo2(mutableListOf()),
        var nextOnCallInfo: NextOnCallInfo2 = NextOnCallInfo2(mutableListOf()),
        val menuId: Int? = null) : BaseTile() {

    var tileType: OnCallTileType = OnCallTileType.ON_CALL
    var visible = true

    companion object {
        enum class OnCallTileType {
            CARD,
            NEXT_ON_CALL,
            ON_CALL
        }

        fun buildLoader(): CursorLoader {
            return CursorLoader(QuabeRoApplication.appContext, DataContract.OnCallListColumns.CONTENT_URI, null, null, null, "team_name COLLATE NOCASE ASC, policy_name COLLATE NOCASE ASC")
        }

    }

    /**
     * Tap codes are compared with enum ordinals, so reordering OnCallTileType changes the mapping.
     * CARD, ordinal 0, does nothing here.
     */
    override fun onTap(tileType: Int) {
        when (tileType) {
            OnCallTileType.ON_CALL.ordinal -> {
                // This is set before openTile so the opened tile carries the tapped section.
                this.tileType = OnCallTileType.ON_CALL
                TileNavigator.openTile(this)
            }
            OnCallTileType.NEXT_ON_CALL.ordinal -> {
                this.tileType = OnCallTileType.NEXT_ON_CALL
                TileNavigator.openTile(this)
            }
        }
    }

    override fun updateFrom(tile: BaseTile) {
        copyFrom(tile as OnCallTile)
    }

    private fun copyFrom(that: OnCallTile) {
        this.onCallInfo = that.onCallInfo
        this.nextOnCallInfo = that.nextOnCallInfo
    }
}
