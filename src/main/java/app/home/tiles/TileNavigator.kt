package app.home.tiles

import android.content.Intent
import app.roster.UserPrefs
import com.quabero.androidclient.HomeScreenDetailActivity
import com.quabero.androidclient.OverrideCreationActivity
import com.quabero.androidclient.R.id as ViewIds
import com.quabero.androidclient.QuabeRoActivity
import com.quabero.androidclient.QuabeRoApplication

object TileNavigator {
    fun openTile(tile: BaseTile) {
        // ON_CALL opens the detail without the next on-call. Any other OnCallTile type asks for
        // the next on-call. Tile types without a branch do nothing.
        when (tile) {
            is OnCallTile -> if (tile.tileType == OnCallTile.Companion.OnCallTileType.ON_CALL) com.quabero.androidclient.HomeScreenDetailActivity.onCallFragmentKey.openDetail(false)
            else com.quabero.androidclient.HomeScreenDetailActivity.onCallFragmentKey.openDetail(true)
            is OverrideTile -> if (tile.dispalyMode == OverrideTile.Companion.DisplayMode.CREATE) openOverrideCreation()
            else com.quabero.androidclient.HomeScreenDetailActivity.scheduledOverrideFragmentKey.openDetail()

            is TeamIncidentTile -> tile.showInIncidents()
            is ActiveIncidentTile -> tile.showInIncidents()
        }
    }

    private fun openOverrideCreation() {
        // Does nothing unless the current activity is a QuabeRoActivity. Request code 9 is what
        // the result handler must match, and the current username is passed as the user for the
        // override.
        QuabeRoApplication.currentActivity?.run {
            (this as? QuabeRoActivity)?.startActivityForResult(Intent(this, OverrideCreationActivity::class.java)
                    .apply {
                        putExtra("USER_FOR_OVERRIDE_INTENT_NAME", UserPrefs.username)
                    }, 9)
        }
    }

    /**
     * The receiver string is the fragment type key put into the extra. Nothing starts unless the
     * current activity is a QuabeRoActivity.
     */
    private fun String.openDetail(showNextOnCall: Boolean = false) =
        QuabeRoApplication.currentActivity?.run {
            if (this is QuabeRoActivity) {
                Intent(QuabeRoApplication.appContext, HomeScreenDetailActivity::class.java).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    this.putExtra(HomeScreenDetailActivity.fragmentTypeKey, this@openDetail)
                    this.putExtra(HomeScreenDetailActivity.shouldShowNextOnCallKey, showNextOnCall)
                }.run {
                    startActivity(this)
                }
            }
        }

    private fun BaseTile.showInIncidents() {
        (QuabeRoApplication.currentActivity as? QuabeRoActivity)?.run {
            // The activity is told about the tile before the bottom navigation switches to the
            // incidents tab.
            onTileClicked(this@showInIncidents)
            getBottomNav()?.selectedItemId = ViewIds.nav_incidents
        }
    }
}
