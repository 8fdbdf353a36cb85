/*
 * Represents a stakeholder home tile that opens through TileNavigator only when the tap code
 * equals CARD's ordinal.
 */
package app.home.tiles

import com.quabero.androidclient.R
import com.quabero.androidclient.QuabeRoApplication

class StakeholderTile(
        override val name: String,
        private val id: String,
        private val menuId: Int? = null
) : BaseTile() {

    companion object {
        enum class StakeholderTileType {
            CARD
        }
    }

    override fun onTap(tileType: Int) {
        when (tileType) {
            StakeholderTileType.CARD.ordinal -> {
                TileNavigator.openTile(this)
            }
        }
    }

    /**
     * format() with no arguments still processes format syntax, so "%%" in the string becomes "%".
     */
    fun title():String =
            QuabeRoApplication.getInstance().getString(R.string.stakeholder_title)
                .format()
}
