/*
 * Lists the active maintenance-mode instances read from a content provider and lets users with an
 * admin role start new ones or end existing ones. onResume creates the presenter and starts the
 * cursor loader. onLoadFinished turns the cursor rows into MaintenanceModeInfo objects, builds a
 * new adapter, records whether any row is global and updates the start button. The start button
 * goes through onStartClick, whose path depends on the granular maintenance feature flag. Ending
 * an instance goes through the presenter; its onMaintenanceEnded callback, and broadcasts when the
 * adapter has a selected item, reload the list.
 */
package com.quabero.androidclient

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.database.Cursor
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.activation.MaintenanceModeManager
import app.activation.TeamUserRequests
import adapters.SilenceAdapter
import app.common.IncidentUiHelper
import androidx.recyclerview.widget.DividerItemDecoration
import app.dialogs.AboutDialogFragment
import app.dialogs.MessageDialogFragment
import app.dialogs.ThemedAlertBuilder
import app.roster.MaintenanceModeInfo
import app.settings.Feature
import app.settings.FilterPrefs
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.quabero.androidclient.data.DataContract
import java.lang.ref.WeakReference

class MaintenanceModeListActivity : BaseActivity(), SilenceAdapter.SilenceListener, MaintenanceModeManager.MaintenanceCallback, LoaderManager.LoaderCallbacks<Cursor> {

    companion object {
        /**
         * The same id is passed to initLoader and restartLoader, so a restart replaces this
         * screen's single loader instead of adding another.
         */
        private const val LOADER_MAINTENANCE_MODE = 1101100

        /**
         * With the granular flag off, only one global maintenance mode can be started, after a
         * confirmation dialog. With the flag on, the creation screen opens unless the list is
         * already too long.
         */
        private fun onStartClick(activity: MaintenanceModeListActivity, view: View) {
            if (!FilterPrefs.isFeatureEnabled(Feature.FeatureFlag.granularmaintenancemode.name)) {
                // This reflects the last finished load; before any load it is still false.
                val hasGlobalMM = activity.hasGlobalMaintenance

                if (hasGlobalMM) {
                    IncidentUiHelper.showOkDialog(
                        activity, activity.getString(R.string.error),
                        activity.getString(R.string.mm_already_on)
                    )
                } else {
                    val dialog = ThemedAlertBuilder(activity)
                            .setTitle(activity.getString(R.string.start_mm))
                            .setMessage(activity.getString(R.string.mm_warning))
                            .setPositiveButton(R.string.start
                            ) { dialog, which -> onStartConfirmed(activity, dialog, which) }
                            .setNegativeButton(R.string.cancel
                            ) { dialog, which -> onStartCancelled(dialog, which) }
                            .create()
                    dialog.show()
                    // The button colour is set only after show(), because an AlertDialog's buttons
                    // are not available before it is shown.
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    .setTextColor(ContextCompat.getColor(activity, R.color.tealMain))
                }

                return
            }

            // No load has finished yet, so there is no item count to check and the click is
            // ignored.
            val adapter = activity.adapter ?: return

            // The cap starts at 500 items: 499 existing rows still open the creation screen, 500
            // show the error.
            if (adapter.items.size > 499) {
                val dialog: AlertDialog? = IncidentUiHelper.showOkDialog(
                    activity,
                    activity.getString(R.string.error),
                    activity.getString(R.string.mm_count_warn)
                )
                // The safe calls tolerate showOkDialog returning no dialog.
                dialog?.getButton(AlertDialog.BUTTON_NEGATIVE)
                    ?.setTextColor(
                        ContextCompat.getColor(activity, R.color.tealMain)
                    )
            } else {
                val intent = Intent(activity, MaintenanceModeCreationActivity::class.java)
                // The creation screen receives the global flag found by the last load.
                intent.putExtra("HAS_GLOBAL_MM_KEY", activity.hasGlobalMaintenance)
                activity.startActivity(intent)
            }
        }

        private fun onStartConfirmed(activity: MaintenanceModeListActivity, dialog: DialogInterface, which: Int) {
            // The only true argument sits where onLoadFinished passes isGlobal, so this requests a
            // global instance with no targets.
            activity.presenter?.startMaintenanceMode(
                    activity,
                    MaintenanceModeInfo("", 0L, "", ArrayList(), true))
        }

        private fun onStartCancelled(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }

    /**
     * This is recreated in every onResume; before the first resume it is null and the ?. calls do
     * nothing.
     */
    private var presenter: MaintenanceModeManager? = null
    // The dialog holds its listener weakly: the screen keeps it alive until OK is tapped.
    private var endedListener: MessageDialogFragment.OnAcknowledgeListener? = null
    /**
     * This is replaced with a fresh adapter on every finished load; the receiver reads its
     * selectedItem.
     */
    private var adapter: SilenceAdapter? = null
    /**
     * This is written by onLoadFinished and read by onStartClick and the creation intent.
     */
    private var hasGlobalMaintenance: Boolean = false

    private lateinit var toolbar: Toolbar
    private lateinit var recyclerView: RecyclerView
    private lateinit var startFab: FloatingActionButton
    private lateinit var emptyView: TextView
    /**
     * It is registered in onCreate and unregistered in onDestroy, so it receives broadcasts for
     * the activity's whole lifetime, even while the activity is paused.
     */
    private var broadcastReceiver: MaintenanceModeReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_maintenance_mode_list)
        toolbar = findViewById(R.id.mm_list_toolbar)
        setSupportActionBar(toolbar)
        recyclerView = findViewById(R.id.gmm_list_rv)
        startFab = findViewById(R.id.start_mm_fab)
        emptyView = findViewById(R.id.empty_view)
        setupViews()
        broadcastReceiver = MaintenanceModeReceiver()
        val intentFilter = IntentFilter()
        intentFilter.addAction("com.quabero.androidclient.service.ApplicationMessageHandler.BROADCAST_ACTION_MAINTENANCE_MODE")
        registerReceiver(broadcastReceiver, intentFilter)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        hideMenuItems()
        val menuInflater = menuInflater
        menuInflater.inflate(R.menu.vo_menu_paging_policy, menu)
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(broadcastReceiver)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_info) {
            val dialog = AboutDialogFragment.newInstance()
            dialog.show(supportFragmentManager, "ABOUT_MAINTENANCE_MODE_INFO_DIALOG")
        } else {
            // Any item other than the info action, including the toolbar's up arrow, is treated as
            // back navigation.
            onBackPressed()
        }
        return true
    }

    override fun onResume() {
        super.onResume()
        presenter = MaintenanceModeManager(this)
        // initLoader keeps an existing loader for this id and delivers its last cursor again; only
        // the first call reaches onCreateLoader.
        supportLoaderManager.initLoader(LOADER_MAINTENANCE_MODE, null, this)
    }

    /**
     * A null cursor leaves the current list, adapter and flags unchanged.
     */
    override fun onLoadFinished(loader: Loader<Cursor>, cursor: Cursor?) {
        if (cursor != null) {
            val maintenanceModeList = arrayListOf<MaintenanceModeInfo>()
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast) {
                    val id = cursor.getString(
                            cursor.getColumnIndex("active_instance_id"))
                    val startTime = cursor.getLong(
                            cursor.getColumnIndex("active_instance_started_at"))
                    val suspendedBy = cursor.getString(
                            cursor.getColumnIndex("active_instance_started_by"))
                    val isGlobal = cursor.getInt(cursor.getColumnIndex("active_instance_is_global")) > 0
                    // The targets come from one comma-joined column, so "db,web" becomes ["db",
                    // "web"].
                    val targetNames = cursor.getString(cursor.getColumnIndex("active_instance_target_names")).split(",")

                    // A row with no purpose is labelled with the generic maintenance mode title.
                    val purpose = cursor.getString(cursor.getColumnIndex("active_instance_purpose"))
                        ?: getString(R.string.maintenance_mode)

                    val silence = MaintenanceModeInfo(id, startTime, suspendedBy, ArrayList(targetNames), isGlobal, purpose)
                    maintenanceModeList.add(silence)
                    cursor.moveToNext()
                }
            }

            // Either role counts as admin, the same test that updateFabVisibility uses for the
            // button.
            val isAdmin = TeamUserRequests.hasAlertAdminRole() || TeamUserRequests.isAdmin()
            adapter = SilenceAdapter(maintenanceModeList, isAdmin, WeakReference(this))
            recyclerView.adapter = adapter

            // A single global row is enough to set this flag, which can hide the start button.
            hasGlobalMaintenance = maintenanceModeList.any { it.isGlobal }
            updateFabVisibility(hasGlobalMaintenance)

            // An empty result swaps the list for the empty-state text.
            if (maintenanceModeList.size == 0) {
                recyclerView.visibility = View.GONE
                emptyView.visibility = View.VISIBLE
            } else {
                recyclerView.visibility = View.VISIBLE
                emptyView.visibility = View.GONE
            }
        }
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        // The query reads the whole table with no projection, selection or sort order, so rows
        // arrive in the provider's order.
        return CursorLoader(applicationContext,
                DataContract.ActiveMaintenanceModeInstancesColumns.CONTENT_URI,
                null, null, null, null)
    }

    private fun setupViews() {
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.maintenance_mode)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        // At setup the default false is used, so until the first load the button depends only on
        // the user's role.
        updateFabVisibility()
        startFab.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(QuabeRoApplication.getInstance(), R.color.tealMain))
        startFab.setOnClickListener { view -> onStartClick(this, view) }
    }

    private fun restartLoader() {
        // Unlike initLoader, this discards the old loader and queries the provider again.
        supportLoaderManager.restartLoader(LOADER_MAINTENANCE_MODE, null, this)
    }

    override fun onMaintenanceEnded(silenceLog: MaintenanceModeInfo) {
        // The list is reloaded only after the user acknowledges the end message, not as soon as
        // the presenter reports success.
        val messageDialog = MessageDialogFragment.create(
                silenceLog.endDescription, object : MessageDialogFragment.OnAcknowledgeListener {
                override fun onAcknowledged() {
                    restartLoader()
                }
            }.also { endedListener = it }
        )
        messageDialog.show(supportFragmentManager, "end_mm_success")
    }

    override fun onBackPressed() {
        navigateBack()
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {}

    /**
     * The button is hidden when a global instance exists and the granular flag is off; otherwise
     * only admins see it. For example, a non-admin with no global instance still gets a hidden
     * button.
     */
    private fun updateFabVisibility(hasGlobalMaintenance: Boolean = false) {
        // Global maintenance mode is already on and granular maintenance mode is not enabled: hide the fab.
        if (hasGlobalMaintenance
            && (!FilterPrefs.isFeatureEnabled(Feature.FeatureFlag.granularmaintenancemode.name))) {
            startFab.hide()
            return
        }

        with(TeamUserRequests) {
            if (!hasAlertAdminRole() && !isAdmin()) {
                startFab.hide()
            } else {
                startFab.show()
            }
        }
    }

    override fun onItemClick(silence: MaintenanceModeInfo) {
        val intent = Intent(this, MaintenanceModeDetailsActivity::class.java)
        intent.putExtra("GMM_ID_KEY", silence.maintenanceId)
        intent.putExtra("GMM_ROUTE_KEY_ARRAY_KEY", silence.suspendedFor)
        intent.putExtra("GMM_SUSPENDED_BY_KEY", silence.suspendedBy)
        intent.putExtra("GMM_SUSPENDED_At_KEY", silence.suspendedAt)
        intent.putExtra("GMM_IS_GLOBAL_KEY", silence.isGlobal)
        intent.putExtra("GMM_PURPOSE_KEY", silence.purpose)
        startActivity(intent)
    }

    override fun onDeleteClick(silence: MaintenanceModeInfo) {
        // The result comes back through onMaintenanceEnded, which shows the message and reloads
        // the list.
        presenter?.endMaintenanceMode(this, silence)
    }

    private inner class MaintenanceModeReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == "com.quabero.androidclient.service.ApplicationMessageHandler.BROADCAST_ACTION_MAINTENANCE_MODE") {
                val maintenanceModeListActivityAdapter = adapter
                // A broadcast triggers a reload only when an adapter exists and has a selected
                // item; otherwise it is ignored.
                if (maintenanceModeListActivityAdapter != null && maintenanceModeListActivityAdapter.selectedItem != null) {
                    restartLoader()
                }
            }
        }
    }
}
