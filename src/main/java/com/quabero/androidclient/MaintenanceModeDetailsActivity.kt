/*
 * Shows one maintenance mode, rebuilt from intent extras, and lets admins end it. onCreate binds
 * the views and registers a broadcast receiver. onResume rebuilds the MaintenanceModeInfo and the
 * routing key adapter, then refreshes the header, which hides the key list for global modes. The
 * end menu item disables itself and sends at most one end request per maintenance id through
 * MaintenanceModeManager. The manager's callbacks re-enable the item and clear the sent ids, and a
 * successful end shows a dialog that closes the screen once acknowledged.
 */
package com.quabero.androidclient

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import adapters.RoutingKeyAdapter
import app.activation.MaintenanceModeManager
import app.activation.TeamUserRequests
import app.dialogs.MessageDialogFragment
import app.roster.MaintenanceModeInfo
import androidx.recyclerview.widget.DividerItemDecoration
import java.util.HashSet

class MaintenanceModeDetailsActivity : BaseActivity(), MaintenanceModeManager.MaintenanceCallback {

  /**
   * Created and registered in setupUi, and unregistered in onDestroy.
   */
  private var receiver: MaintenanceModeReceiver? = null
  private lateinit var toolbar: Toolbar
  private lateinit var adapter: RoutingKeyAdapter
  private lateinit var item: MaintenanceModeInfo
  private lateinit var helper: MaintenanceModeManager
  /**
   * Set only when the user is an admin or has the alert admin role; otherwise it stays null and
   * every ?. call on it does nothing.
   */
  private var endMenuItem: MenuItem? = null
  // The dialog holds its listener weakly: the screen keeps it alive until OK is tapped.
  private var endedListener: MessageDialogFragment.OnAcknowledgeListener? = null

  // Ids of maintenance modes for which an end request has already been sent
  private val endRequestedIds = HashSet<String>()
  private lateinit var separator: View
  private lateinit var detailsRecyclerView: RecyclerView
  private lateinit var headerDescView: TextView

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_maintenance_mode_details)
    toolbar = findViewById(R.id.mm_details_toolbar)
    setSupportActionBar(toolbar)
    separator = findViewById(R.id.separator)
    detailsRecyclerView = findViewById(R.id.gmm_details_rv)
    headerDescView = findViewById(R.id.gmm_header_desc_tv)
    setupUi()
  }

  override fun onCreateOptionsMenu(menu: Menu): Boolean {
    super.onCreateOptionsMenu(menu)
    // Hides the inherited items first, so the end item shows only for the two roles checked below.
    hideMenuItems()

    val teamInfo = TeamUserRequests
    if (teamInfo.isAdmin() || teamInfo.hasAlertAdminRole()) {
      endMenuItem = menu.findItem(R.id.action_end_gmm)
      endMenuItem?.isVisible = true
    }
    return true
  }

  override fun onDestroy() {
    super.onDestroy()
    unregisterReceiver(receiver)
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    if (item.itemId == R.id.action_end_gmm) {
      endMenuItem?.isEnabled = false
      // Blocks duplicate requests: a second tap before any callback finds the id already in the
      // set and sends nothing.
      if (!endRequestedIds.contains(this.item.maintenanceId)) {
        endRequestedIds.add(this.item.maintenanceId)
        helper.endMaintenanceMode(this, this.item)
      }
    } else {
      // Every other item, the toolbar up arrow included, leaves the screen.
      onBackPressed()
      return true
    }
    return super.onOptionsItemSelected(item)
  }

  override fun onResume() {
    super.onResume()
    // A new manager is built on each resume, before the extras are read.
    helper = MaintenanceModeManager(this)

    if (intent.extras != null) {
      // A missing id becomes an empty string and a missing timestamp becomes -1.
      val id = intent.getStringExtra("GMM_ID_KEY") ?: ""
      val suspendedAt = intent.getLongExtra("GMM_SUSPENDED_At_KEY", -1L)
      val suspendedBy = intent.getStringExtra("GMM_SUSPENDED_BY_KEY") ?: ""
      val routeKeyArrayList = intent.getStringArrayListExtra("GMM_ROUTE_KEY_ARRAY_KEY")
      val routeKeyList = routeKeyArrayList ?: ArrayList()
      val isGlobal = intent.getBooleanExtra("GMM_IS_GLOBAL_KEY", false)
      val purpose = intent.getStringExtra("GMM_PURPOSE_KEY")
      item = MaintenanceModeInfo(id, suspendedAt, suspendedBy, routeKeyList, isGlobal, purpose)

      toolbar.title = item.purpose

      Log.d("MaintenanceModeDetails", item.suspendedFor.toString())

      // The adapter keeps isGlobal, and updateHeader reads it back from there.
      adapter = RoutingKeyAdapter(item.suspendedFor, item.isGlobal)
      detailsRecyclerView.adapter = adapter
    }
    updateHeader()
  }

  override fun onBackPressed() {
    supportFinishAfterTransition()
  }

  private fun setupUi() {
    supportActionBar?.setDisplayHomeAsUpEnabled(true)
    supportActionBar?.setTitle(getString(R.string.end_maintenance_mode))

    detailsRecyclerView.layoutManager = LinearLayoutManager(this)
    detailsRecyclerView.addItemDecoration(
      DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
    )

    receiver = MaintenanceModeReceiver()
    val filter = IntentFilter().apply {
      addAction("com.quabero.androidclient.service.ApplicationMessageHandler.BROADCAST_ACTION_MAINTENANCE_MODE")
    }
    registerReceiver(receiver, filter)
  }

  private fun updateIfAllowed() {
    // Broadcasts refresh the header only when the manager allows updates; onResume refreshes it
    // either way.
    if (!MaintenanceModeManager.isUpdateAllowed()) {
      return
    }

    updateHeader()
  }

  private fun updateHeader() {
    // Global modes get the default description, with the separator and list hidden; the others get
    // getActiveDescription(false) and show the routing keys.
    if (adapter.isGlobal) {
      headerDescView.text = Html.fromHtml(item.getActiveDescription())
      separator.isVisible = false
      detailsRecyclerView.isVisible = false
    } else {
      headerDescView.text = Html.fromHtml(item.getActiveDescription(false))
      separator.isVisible = true
      detailsRecyclerView.isVisible = true
    }
  }

  /**
   * Called when a request finishes, so the item is enabled again and the cleared set allows a new
   * end request.
   */
  override fun onRequestComplete() {
    endMenuItem?.isEnabled = true
    endRequestedIds.clear()
  }

  override fun onMaintenanceEnded(item: MaintenanceModeInfo) {
    val message = item.endDescription
    val dialog = MessageDialogFragment.create(message, object : MessageDialogFragment.OnAcknowledgeListener {
      override fun onAcknowledged() {
        // Resets the same state as onRequestComplete before finish closes the screen.
        endMenuItem?.isEnabled = true
        endRequestedIds.clear()
        finish()
      }
    }.also { endedListener = it })
    dialog.show(supportFragmentManager, "end_mm_success")
  }

  /**
   * Inner, so the receiver can call the activity's updateIfAllowed.
   */
  private inner class MaintenanceModeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      // Checks the same action the filter in setupUi registers.
      if (intent.action == "com.quabero.androidclient.service.ApplicationMessageHandler.BROADCAST_ACTION_MAINTENANCE_MODE") {
        updateIfAllowed()
      }
    }
  }

  companion object {

  }
}
