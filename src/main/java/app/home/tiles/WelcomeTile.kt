/*
 * Greets the user by first name through the welcome_title format string. Only a CARD tap, ordinal
 * 0, opens it through TileNavigator, and bindTo copies nothing.
 */
package app.home.tiles

import com.quabero.androidclient.R
import com.quabero.androidclient.QuabeRoApplication

class WelcomeTile(override val name: String, private val id: String, private val firstName: String, private val menuId: Int? = null) : BaseTile() {

    companion object {
        enum class Mode { CARD }
    }

    override fun onTap(mode: Int) {
        when (mode) {
            Mode.CARD.ordinal -> TileNavigator.openTile(this)
        }
    }

    fun bindTo(tile: BaseTile) {
    }

    val welcomeTitle: String
        get() {
            return String.format(QuabeRoApplication.getInstance().getString(R.string.welcome_title), firstName)
        }
}
