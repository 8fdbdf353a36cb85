/*
 * Shows an org-switch banner for a fixed time after each switch and announces every visibility
 * change with an app-wide broadcast. beginOrgSwitch makes the banner visible, increments a
 * generation counter and schedules a hide on the main looper. A later switch clears any pending
 * hides, and the counter turns any leftover callback into a no-op.
 */
package app.activation

import android.content.Intent
import android.os.Handler
import com.quabero.androidclient.QuabeRoApplication

object OrgSwitchBanner {
    private var handler: Handler? = null
    private val delaySeconds: Long = 30
    private var switchGeneration: Int = 0
    private var oldOrgName = "oldOrg"

    var newOrgName = "newOrg"
        private set

    var isBannerVisible = false
        private set

    val stateChangedAction = "BROADCAST_ORG_SWITCH_BANNER_STATE_CHANGED"

    // Only hides the banner if no newer switch has started since this one was posted
    private fun onDelayElapsed(generation: Int) {
        if (switchGeneration == generation) {
            isBannerVisible = false
            broadcastStateChange()
        }
    }

    fun broadcastStateChange() {
        val intent = Intent()
        intent.action = stateChangedAction
        QuabeRoApplication.appContext.sendBroadcast(intent)
    }

    fun beginOrgSwitch(oldOrg: String, newOrg: String) {
        isBannerVisible = true
        oldOrgName = oldOrg
        newOrgName = newOrg
        switchGeneration++
        broadcastStateChange()
        if (handler == null) {
            handler = Handler(QuabeRoApplication.appContext.mainLooper)
        }
        // Clears every pending callback on this handler, so the timer from an earlier switch
        // cannot hide the banner early.
        handler?.removeCallbacksAndMessages(null)
        val currentSwitchGeneration = switchGeneration
        // The delay is converted to milliseconds: 30 * 1000 = 30000.
        handler?.postDelayed({ onDelayElapsed(currentSwitchGeneration) }, delaySeconds * 1000)
    }
}
