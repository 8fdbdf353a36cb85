/*
 * Builds the strip of bars under the main screen from the snackbar_home layout: a connectivity
 * bar, a limited-connectivity bar, a maintenance bar, an org-switch bar, a kill-switch bar and a
 * chat input bar. Each bar shows only when its BarType is in barTypes and the state it reflects
 * calls for it. FACTORY.create hands SnackbarBase.makeSnackbar a lambda that runs the private
 * constructor. bindViews registers one broadcast receiver, looks up and wires the views, then
 * calls refreshBars, which redraws every bar and resizes the content fragment's bottom margin.
 * Each broadcast redraws only its own bar, and receiver registration follows the strip's attach
 * and detach state through receiverRegistered.
 */
package decorations

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.FragmentActivity

import com.quabero.androidclient.MaintenanceModeListActivity
import com.quabero.androidclient.R
import com.quabero.androidclient.SplashActivity
import com.quabero.androidclient.QuabeRoApplication
import com.quabero.androidclient.data.DataContract
import com.quabero.androidclient.networking.vomessage.Company
import com.quabero.androidclient.networking.vomessage.VOLoginErrorProperties
import com.quabero.androidclient.widgets.ChatInputView

import app.activation.KillSwitchNotifier
import app.activation.MaintenanceModeManager
import app.activation.OrgSwitchBanner
import app.broadcast.ConnectionManager
import app.dialogs.CompanyListDialog
import app.dialogs.KillSwitchDialogFragment
import app.session.SocketManager
import app.settings.FilterPrefs

import java.util.ArrayList
import java.util.EnumSet

import org.slf4j.LoggerFactory

/**
 * The constructor is private, so instances come only from FACTORY.create. The init block copies
 * the barTypes argument over the field's default.
 */
class HomeSnackbar private constructor(
    snackBarContainer: ViewGroup,
    content: View,
    barTypes: EnumSet<BarType>,
    callback: SnackbarBase.SnackbarCallback
) : SnackbarBase(snackBarContainer, content, callback), CompanyListDialog.OnCompanySelectedListener {
    /**
     * Each constant selects one bar. Update methods check membership in barTypes before showing a
     * bar, and any bar whose type is absent is set to GONE.
     */
    enum class BarType {
        DEBUG_BAR,
        CONNECTIVITY_BAR,
        CONNECTIVITY_LIMITED_BAR,
        MAINTENANCE_MODE_BAR,
        CONTROL_CALL_BAR,
        INPUT_BAR,
        ORG_SWITCH_BAR,
        KILL_SWITCH_BAR;

        companion object {
            /**
             * A single shared EnumSet. getAll returns this same instance every time, so changing
             * the returned set changes it for every caller.
             */
            private val ALL_BARS = EnumSet.allOf(
                BarType::class.java
            )

            fun getAll(): EnumSet<BarType> {
                return ALL_BARS
            }
        }
    }

    /**
     * Holds the strip. Its laid-out height becomes the bottom margin of the content fragment in
     * updateContentMargins.
     */
    private val container: ViewGroup = snackBarContainer
    private var titleText = ""
    private var detailText = ""

    /**
     * Starts as the shared all-bars set until init replaces it with the caller's set. setBarTypes
     * later swaps it and redraws.
     */
    private var barTypes: EnumSet<BarType> = BarType.getAll()

    private lateinit var connectionReceiver: ConnectionReceiver
    /**
     * Tracks whether connectionReceiver is registered with the application context. The attach
     * listener uses it so it never registers twice and never unregisters a receiver that isn't
     * registered; Android throws IllegalArgumentException on that.
     */
    private var receiverRegistered = false
    /**
     * Public but only assigned in bindViews. Reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var chatInputView: ChatInputView

    private lateinit var orgSwitchIcon: ImageButton
    private lateinit var orgSwitchButton: Button

    private lateinit var debugBar: LinearLayout
    private lateinit var refreshIcon: ImageButton
    private lateinit var connectIcon: ImageButton
    private lateinit var disconnectIcon: ImageButton
    private lateinit var otherIcon: ImageButton
    private lateinit var connectivityText: TextView
    private lateinit var connectivityWifiText: TextView
    private lateinit var socketConnectivityText: TextView
    private lateinit var socketOldConnectivityText: TextView
    private lateinit var restConnectivityText: TextView
    private lateinit var internetReachabilityText: TextView
    private var snackbarText: TextView? = null
    private lateinit var connectivityMobileText: TextView
    private lateinit var connectivityBar: LinearLayout
    private lateinit var connectivityBarText: TextView
    private lateinit var connectivityLimitedBar: LinearLayout
    private lateinit var connectivityLimitedText: TextView
    private lateinit var maintenanceModeBar: LinearLayout
    private lateinit var maintenanceModeText: TextView
    private lateinit var maintenanceModeIcon: ImageButton

    private lateinit var orgSwitchBar: LinearLayout
    private lateinit var orgSwitchText: TextView
    private lateinit var killSwitchBar: LinearLayout
    private lateinit var killSwitchText: TextView
    private lateinit var killSwitchIcon: ImageButton
    private lateinit var killSwitchActionButton: Button
    private lateinit var inputBar: LinearLayout

    /**
     * Reads every row of the companies content URI into two parallel lists, names from
     * company_name and ids from company_id, then pairs them by index into Company objects. When
     * the cursor is null or has no rows, one entry built from FilterPrefs.companyId is used
     * instead. The view argument is not read.
     */
    private fun showCompanyPicker(v: View) {
        val companySchemeContentUri = QuabeRoApplication.appContext.contentResolver
            .query(DataContract.CompaniesColumns.CONTENT_URI, null, null, null, null)

        val nameList: ArrayList<String>
        val idList = ArrayList<String>()

        var preferredOrganizationName = ""
        var preferredOrganizationId: String

        nameList = ArrayList()
        try {
            preferredOrganizationName = FilterPrefs.companyId
            preferredOrganizationId = FilterPrefs.companyId

            // moveToFirst returns false on an empty cursor, which sends control to the
            // single-entry fallback below.
            if ((companySchemeContentUri != null) && companySchemeContentUri.moveToFirst()) {
                var idx = 0
                do {
                    nameList.add(
                        companySchemeContentUri.getString(
                            companySchemeContentUri
                                .getColumnIndex("company_name")
                        )
                    )
                    idList.add(
                        companySchemeContentUri
                            .getString(
                                companySchemeContentUri
                                    .getColumnIndex("company_id")
                            )
                    )

                    // Comparison result is not used
                    idList[idx].equals(
                        preferredOrganizationId, true
                    )

                    idx++
                } while (companySchemeContentUri.moveToNext())
            } else {
                nameList.add(preferredOrganizationName)
                idList.add(preferredOrganizationId)
            }
        } finally {
            // Runs in finally, so the cursor is closed even when reading a column throws.
            if (companySchemeContentUri != null) {
                companySchemeContentUri.close()
            }
        }

        val companies = ArrayList<Company>()
        // Both lists get one element per row, so their indices line up. For example, rows (id "a",
        // name "A") and (id "b", name "B") give Company("a", "A") and Company("b", "B"), in cursor
        // order.
        if (!nameList.isEmpty() && !idList.isEmpty()) {
            for (i in nameList.indices) {
                companies.add(
                    Company(
                        idList[i],
                        nameList[i]
                    )
                )
            }
        }
        // The dialog is not shown here. showCompanies posts it to the main thread.
        this.showCompanies(companies)
    }

    /**
     * Reads the last kill-switch error and does nothing when it is null. Missing title or message
     * fall back to fixed English text, and the OK and update flags pass through unchanged. The
     * dialog is shown only when no fragment with the same tag is already in the activity's
     * fragment manager, so repeated taps do not stack dialogs. The referenced activity must be a
     * live FragmentActivity, or the cast throws.
     */
    private fun showKillSwitchDialog(v: View) {
        val error = KillSwitchNotifier.lastError
        if (error != null) {
            val title = error.title ?: "App Version Issue"
            val message = (error.message
                ?: "There is an issue with your current app version.  Please update soon.")
            val showOk = error.showOK
            val dialogFragment = KillSwitchDialogFragment.create(
                title,
                message,
                showOk,
                error.showUpdate
            )
            val fm = (this.activityRef.get() as FragmentActivity).getSupportFragmentManager()

            if (((this.activityRef.get() as FragmentActivity).getSupportFragmentManager()
                    .findFragmentByTag("KILL_SWITCH_DIALOG_FRAGMENT_TAG") == null) && (dialogFragment != null)
            ) {
                dialogFragment.show(fm, "KILL_SWITCH_DIALOG_FRAGMENT_TAG")
            }
        }
    }

    /**
     * Maps each of the four actions registered in bindViews to the single update method for that
     * bar. Any other action is ignored. Because it is registered without a Handler, onReceive runs
     * on the main thread, which makes touching views here legal.
     */
    private inner class ConnectionReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "com.quabero.androidclient.service.VOConnectionManager.BROADCAST_CONNECTION_STATE_CHANGED" ->
                    updateConnectivityBars()

                "com.quabero.androidclient.service.ApplicationMessageHandler.BROADCAST_ACTION_MAINTENANCE_MODE" -> updateMaintenanceBar()
                KillSwitchNotifier.bannerStateAction -> updateKillSwitchBar()
                OrgSwitchBanner.stateChangedAction -> updateOrgSwitchBar()
            }
        }
    }

    /**
     * Replaces the all-bars default with the set passed to create.
     */
    init {
        this.barTypes = barTypes
    }

    /**
     * The order matters: register the receiver, add the attach listener, look up every view, wire
     * the clicks, attach, then refresh. refreshBars must come last because the update methods
     * touch lateinit views that are only assigned here.
     */
    override fun bindViews() {
        this.connectionReceiver = ConnectionReceiver()
        val filter = IntentFilter()
        filter.addAction("com.quabero.androidclient.service.VOConnectionManager.BROADCAST_CONNECTION_STATE_CHANGED")
        filter.addAction("com.quabero.androidclient.service.ApplicationMessageHandler.BROADCAST_ACTION_MAINTENANCE_MODE")
        filter.addAction(OrgSwitchBanner.stateChangedAction)
        filter.addAction(KillSwitchNotifier.bannerStateAction)
        // Registers at once rather than waiting for attach, and sets the flag so the first attach
        // event does not register a second time.
        QuabeRoApplication.appContext.registerReceiver(connectionReceiver, filter)
        receiverRegistered = true
        // Stops delivery while the strip is off the window and resumes it when it comes back.
        this.snackbarView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            // Broadcasts sent while the strip was detached were never received, so after
            // re-registering it redraws every bar from current state.
            override fun onViewAttachedToWindow(v: View) {
                if (!receiverRegistered) {
                    QuabeRoApplication.appContext.registerReceiver(connectionReceiver, filter)
                    receiverRegistered = true
                    refreshBars()
                }
            }

            // Stops broadcast delivery while the strip is off the window. The flag ensures this
            // unregisters only once.
            override fun onViewDetachedFromWindow(v: View) {
                if (receiverRegistered) {
                    QuabeRoApplication.appContext.unregisterReceiver(connectionReceiver)
                    receiverRegistered = false
                }
            }
        })

        this.debugBar = this.snackbarView.findViewById(R.id.bar_debug_ll)

        this.refreshIcon = this.snackbarView.findViewById(R.id.refresh_ic)
        this.connectIcon = this.snackbarView.findViewById(R.id.connect_ic)
        this.disconnectIcon =
            this.snackbarView.findViewById(R.id.disconnect_ic)
        this.otherIcon = this.snackbarView.findViewById(R.id.other_ic)

        this.connectivityText =
            this.snackbarView.findViewById(R.id.connectivity_tv)
        this.socketConnectivityText =
            this.snackbarView.findViewById(R.id.socket_connectivity_tv)
        this.socketOldConnectivityText =
            this.snackbarView.findViewById(R.id.socketold_connectivity_tv)
        this.restConnectivityText =
            this.snackbarView.findViewById(R.id.rest_connectivity_tv)
        this.internetReachabilityText =
            this.snackbarView.findViewById(R.id.internet_reachability_tv)
        this.connectivityWifiText =
            this.snackbarView.findViewById(R.id.connectivity_wifi_tv)
        this.connectivityMobileText =
            this.snackbarView.findViewById(R.id.connectivity_mobile_tv)

        this.connectivityBar = this.snackbarView.findViewById(R.id.bar_connectivity_ll)
        this.connectivityBarText = this.snackbarView.findViewById(R.id.bar_connectivity_tv)

        this.connectivityLimitedBar =
            this.snackbarView.findViewById(R.id.bar_connectivity_limited_ll)
        this.connectivityLimitedText =
            this.snackbarView.findViewById(R.id.bar_connectivity_limited_tv)

        this.maintenanceModeBar =
            this.snackbarView.findViewById(R.id.bar_maintenance_mode_ll)
        this.maintenanceModeText =
            this.snackbarView.findViewById(R.id.bar_maintenance_mode_tv)
        this.maintenanceModeIcon =
            this.snackbarView.findViewById(R.id.bar_maintenance_mode_icon_ib)

        this.orgSwitchBar =
            this.snackbarView.findViewById(R.id.bar_org_switch_ll)
        this.orgSwitchText = this.snackbarView.findViewById(R.id.bar_org_switch_tv)
        this.orgSwitchIcon = this.snackbarView.findViewById(R.id.bar_org_switch_ib)
        this.orgSwitchButton = this.snackbarView.findViewById(R.id.bar_org_switch_bt)

        this.killSwitchBar =
            this.snackbarView.findViewById(R.id.bar_kill_switch_ll)
        this.killSwitchText = this.snackbarView.findViewById(R.id.bar_kill_switch_tv)
        this.killSwitchIcon = this.snackbarView.findViewById(R.id.bar_kill_switch_ib)
        this.killSwitchActionButton =
            this.snackbarView.findViewById(R.id.bar_kill_switch_bt)

        this.inputBar = this.snackbarView.findViewById(R.id.bar_input_ll)

        // The disconnect icon is wired to onDebugCheckClick, which logs out.
        this.refreshIcon.setOnClickListener { v: View -> this.onRefreshClick(v) }
        this.connectIcon.setOnClickListener { v: View -> this.onConnectClick(v) }
        this.disconnectIcon.setOnClickListener { v: View -> this.onDebugCheckClick(v) }
        this.otherIcon.setOnClickListener { v: View -> this.onOtherIconClick(v) }
        this.socketOldConnectivityText.setOnClickListener { v: View ->
            this.onSocketOldClick(
                v
            )
        }
        this.socketConnectivityText.setOnClickListener { v: View ->
            this.onSocketClick(
                v
            )
        }
        this.maintenanceModeBar.setOnClickListener { v: View ->
            this.onMaintenanceBarClick(
                v
            )
        }

        // The org-switch button opens the company picker, and the kill-switch button opens the
        // version dialog.
        this.orgSwitchButton.setOnClickListener { v: View -> this.showCompanyPicker(v) }

        this.killSwitchActionButton.setOnClickListener { v: View ->
            this.showKillSwitchDialog(
                v
            )
        }

        this.snackbarText = this.snackbarView.findViewById(R.id.snackbar_text)
        this.chatInputView = this.snackbarView.findViewById(R.id.snackbar_input)

        attachViews()
        // Sets the initial visibility of every bar and the content margin as soon as the views are
        // bound.
        refreshBars()
    }

    /**
     * Uses container.height, which is 0 before the first layout; in that case the margin is reset
     * to 0. Only acts when the container's parent is a CoordinatorLayout holding a contentFragment
     * FrameLayout with CoordinatorLayout.LayoutParams. For a 120 px strip, the fragment gets a 120
     * px bottom margin so the bars do not cover its content. Reassigning layoutParams makes the
     * fragment lay out again.
     */
    private fun updateContentMargins() {
        val bHeight = this.container.height
        var showingBottomBar = bHeight > 0

        if (this.container.parent is CoordinatorLayout) {
            val parent = this.container.parent as CoordinatorLayout
            val fragmentContainer = parent.findViewById<FrameLayout?>(R.id.contentFragment)
            if (fragmentContainer != null) {
                val params = fragmentContainer.layoutParams

                if (params is CoordinatorLayout.LayoutParams) {
                    if (showingBottomBar) {
                        params.setMargins(0, 0, 0, this.container.height)
                    } else {
                        params.setMargins(0, 0, 0, 0)
                    }
                    fragmentContainer.layoutParams = params
                }
            }
        }
    }


    private var pageId = 0

    /** The page of the main screen that the strip is shown under. */
    fun setPageId(pageId: Int) {
        this.pageId = pageId
    }

    /**
     * Keeps a reference to the caller's set, not a copy, and redraws at once, so bars removed from
     * the set disappear immediately.
     */
    fun setBarTypes(barTypes: EnumSet<BarType>) {
        this.barTypes = barTypes
        this.refreshBars()
    }

    /**
     * Posting to the main looper creates the dialog on the UI thread. Even when already on the
     * main thread, it runs after the current message finishes.
     */
    private fun showCompanies(companyList: ArrayList<Company>) {
        val uiHandler = Handler(Looper.getMainLooper())
        uiHandler.post(Runnable { this.showCompanyDialog(companyList) })
    }

    /**
     * The anonymous listener forwards the selected id and name to this class's onCompanySelected.
     * The !! throws if the factory returns null, and the dialog is shown under the tag
     * companyDialog.
     */
    private fun showCompanyDialog(companyList: ArrayList<Company>) {
        val fm = (this.activityRef.get() as FragmentActivity).getSupportFragmentManager()
        val companyDialog = CompanyListDialog.FACTORY.newInstance(
            object : CompanyListDialog.OnCompanySelectedListener {
                override fun onCompanySelected(companyId: String, companyName: String) {
                    this@HomeSnackbar.onCompanySelected(
                        companyId,
                        companyName
                    )
                }
            }, companyList, true
        )
        companyDialog!!.show(fm, "companyDialog")
    }


    // region Data
    private fun updateKillSwitchBar() {
        // The bar appears only when the kill switch is active and KILL_SWITCH_BAR is requested,
        // and it always shows the same warning string.
        if (KillSwitchNotifier.killSwitchActive && this.barTypes.contains(BarType.KILL_SWITCH_BAR)) {
            killSwitchBar.visibility = View.VISIBLE
            killSwitchText.setText(R.string.app_version_bar_warning)
        } else {
            killSwitchBar.visibility = View.GONE
        }
    }

    private fun updateMaintenanceBar() {
        // Shown only while maintenance is active and the type is requested. When
        // isMaintenanceModeEnabled is true the global-maintenance text is used, otherwise the
        // plain in-progress text.
        if (this.barTypes.contains(BarType.MAINTENANCE_MODE_BAR)
            && MaintenanceModeManager.isMaintenanceActive()
        ) {
            this.maintenanceModeBar.visibility = View.VISIBLE

            val text = (if (MaintenanceModeManager
                    .isMaintenanceModeEnabled
            ) R.string.mm_global_in_progress else R.string.mm_in_progress)
            this.maintenanceModeText.setText(text)
        } else {
            this.maintenanceModeBar.visibility = View.GONE
        }
    }


    /**
     * Takes one snapshot so both bars read the same state. The full bar follows overallStatus and
     * the limited bar follows status. CONNECTING and DISCONNECTED show a bar with connecting or
     * offline text, UNKNOWN and CONNECTED hide it, and any other value leaves its visibility
     * unchanged. For example, overallStatus CONNECTED with status DISCONNECTED hides the full bar
     * and shows offline on the limited bar, if both types are requested.
     */
    private fun updateConnectivityBars() {
        val connectionState = ConnectionManager.snapshotState()
        if (this.barTypes.contains(BarType.CONNECTIVITY_BAR)) {
            when (connectionState.overallStatus) {
                ConnectionManager.ConnectionStatus.UNKNOWN -> connectivityBar.visibility =
                    View.GONE

                ConnectionManager.ConnectionStatus.CONNECTING -> {
                    this.connectivityBar.visibility = View.VISIBLE
                    this.connectivityBarText.setText(R.string.connecting)
                }

                ConnectionManager.ConnectionStatus.CONNECTED -> connectivityBar.visibility =
                    View.GONE

                ConnectionManager.ConnectionStatus.DISCONNECTED -> {
                    this.connectivityBar.visibility = View.VISIBLE
                    this.connectivityBarText.setText(R.string.offline)
                }

                else -> {}
            }
        } else {
            this.connectivityBar.visibility = View.GONE
        }

        if (this.barTypes.contains(BarType.CONNECTIVITY_LIMITED_BAR)) {
            when (connectionState.status) {
                ConnectionManager.ConnectionStatus.UNKNOWN -> connectivityLimitedBar.visibility =
                    View.GONE

                ConnectionManager.ConnectionStatus.CONNECTING -> {
                    this.connectivityLimitedBar.visibility = View.VISIBLE
                    this.connectivityLimitedText.setText(R.string.connecting)
                }

                ConnectionManager.ConnectionStatus.CONNECTED -> connectivityLimitedBar.visibility =
                    View.GONE

                ConnectionManager.ConnectionStatus.DISCONNECTED -> {
                    this.connectivityLimitedBar.visibility = View.VISIBLE
                    this.connectivityLimitedText.setText(R.string.offline)
                }

                else -> {}
            }
        } else {
            this.connectivityLimitedBar.visibility = View.GONE
        }


        // The debug bar is always hidden
        this.debugBar.visibility = View.GONE
    }

    private fun updateOrgSwitchBar() {
        // The text is built by substituting OrgSwitchBanner.newOrgName into the org_switched_to
        // format string. The button label is reset every time the bar is shown.
        if (OrgSwitchBanner.isBannerVisible && this.barTypes.contains(BarType.ORG_SWITCH_BAR)) {
            this.orgSwitchBar.visibility = View.VISIBLE

            val bannerMsg = String.format(
                QuabeRoApplication.appContext.getString(R.string.org_switched_to),
                OrgSwitchBanner.newOrgName
            )
            this.orgSwitchText.text = bannerMsg
            this.orgSwitchButton.setText(QuabeRoApplication.appContext.getString(R.string.org_change))
        } else {
            this.orgSwitchBar.visibility = View.GONE
        }
    }


    /**
     * Redraws every bar from current state, then sets the input bar's visibility from barTypes
     * alone. updateContentMargins runs last, after all visibilities are set.
     */
    fun refreshBars() {
        this.updateMaintenanceBar()
        this.updateOrgSwitchBar()
        this.updateConnectivityBars()
        this.updateKillSwitchBar()

        if (this.barTypes.contains(BarType.INPUT_BAR)) {
            this.inputBar.visibility = View.VISIBLE
        } else {
            this.inputBar.visibility = View.GONE
        }

        this.updateContentMargins()
    }
    // endregion Data

    // region Callbacks
    private fun onRefreshClick(v: View) {
        // Asks ConnectionManager to re-evaluate the network, tagged ManualRefresh, then redraws
        // both connectivity bars from a fresh snapshot without waiting for the broadcast.
        ConnectionManager.updateNetworkStatus("ManualRefresh", false)
        this.updateConnectivityBars()
    }

    private fun onConnectClick(v: View) {
        // A null request means nothing happens. A request without an SSO token logs in with
        // username and password; otherwise it logs in by SSO token and login method. No callback
        // is passed in either case.
        val loginRequest = SocketManager.getInstance().newLogoutRequest()
        if (loginRequest != null) {
            if (loginRequest.ssoToken == null) {
                SocketManager.getInstance().login(
                    loginRequest.username, loginRequest.password,
                    loginRequest.company, null
                )
            } else {
                SocketManager.getInstance().loginSso(
                    loginRequest.ssoToken,
                    loginRequest.company, loginRequest.loginMethod, null
                )
            }
        }
    }

    private fun onDebugCheckClick(v: View) {
        // Logs out through SocketManager with a callback that ignores both outcomes.
        SocketManager.getInstance().logout(object : SocketManager.LoginCallback {
            override fun onLoginSuccess() {
            }

            override fun onLoginError(errorProperties: VOLoginErrorProperties) {
            }
        })
    }

    /**
     * Starts SplashActivity from the application context after a successful login. Because that
     * context is not an activity, FLAG_ACTIVITY_NEW_TASK is required. Login errors are ignored.
     */
    private class SplashRedirectListener : SocketManager.LoginCallback {
        override fun onLoginSuccess() {
            val intent = Intent(QuabeRoApplication.appContext, SplashActivity::class.java)
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            QuabeRoApplication.appContext.startActivity(intent)
        }

        override fun onLoginError(errorProperties: VOLoginErrorProperties) {
        }
    }

    private fun onOtherIconClick(v: View) {
    }

    private fun onSocketOldClick(v: View) {
    }

    private fun onSocketClick(v: View) {
    }

    /**
     * Starts the maintenance list from the referenced activity, and does nothing if that activity
     * is gone.
     */
    private fun onMaintenanceBarClick(v: View) {
        val intent = Intent(
            QuabeRoApplication.appContext,
            MaintenanceModeListActivity::class.java
        )
        val activity: Activity? = activityRef.get()

        if (activity != null) {
            activity.startActivity(intent)
        }
    }

    /**
     * Reached through the picker dialog's listener. It logs in with the chosen company id, and a
     * successful login restarts the app at SplashActivity through SplashRedirectListener.
     */
    override fun onCompanySelected(companyId: String, companyName: String) {
        SocketManager.getInstance().loginWithCompany(
            companyId,
            SplashRedirectListener()
        )
    }

    /**
     * create passes SnackbarBase.makeSnackbar the snackbar_home layout and a lambda that builds a
     * HomeSnackbar with the given barTypes, then casts the result back to HomeSnackbar.
     */
    companion object FACTORY {
        private val LOG =
            LoggerFactory.getLogger(HomeSnackbar::class.java)

        fun create(
            placement: ViewGroup,
            barTypes: EnumSet<BarType>,
            activity: Activity
        ): HomeSnackbar {
            return SnackbarBase.makeSnackbar(
                placement,
                R.layout.snackbar_home,
                activity
            ) { parent, content, _, callback ->
                HomeSnackbar(
                    parent, content, barTypes, callback
                )
            } as HomeSnackbar
        }
    }
    // endregion Callbacks
}
