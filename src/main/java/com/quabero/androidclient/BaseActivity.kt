/*
 * Provides shared activity behaviour: placing phone calls behind the CALL_PHONE runtime
 * permission, returning to QuabeRoActivity, hiding the base menu items and showing error dialogs.
 * A call request stores the number and an optional bridge URL in fields. onSaveInstanceState and
 * onCreate carry those fields across recreation. When the permission result arrives,
 * onRequestPermissionsResult places the call with the stored values. onCreateOptionsMenu must run
 * before hideMenuItems, because it is what assigns the lateinit menu item fields. onResume locks
 * non-tablet screens to portrait.
 */
package com.quabero.androidclient

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import androidx.fragment.app.DialogFragment
import app.activation.PermissionHelper
import app.common.IncidentUiHelper
import app.dialogs.ErrorDialogFragment
import com.quabero.androidclient.common.VOAnalytics
import org.slf4j.LoggerFactory

abstract class BaseActivity : VOBaseActivity() {

    /**
     * Pending call target, kept so the call can still be placed after the permission dialog
     * closes; callPhoneWithUrl sets both fields before asking for the permission.
     */
    private var phoneNumber: String? = null
    private var bridgeUrl: String? = null
    /**
     * Assigned in onCreate, so subclasses may read it only after calling super.onCreate.
     */
    protected lateinit var analytics: VOAnalytics

    /**
     * These are assigned only in onCreateOptionsMenu; reading them before the menu is created
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var startIncidentMenuItem: MenuItem
    private lateinit var startOverrideMenuItem: MenuItem
    private lateinit var endGMMMenuItem: MenuItem
    private lateinit var startGMM: MenuItem
    private lateinit var incidentListKabob: MenuItem
    private lateinit var incidentListFilter: MenuItem
    private lateinit var infoMenuItem: MenuItem

    /**
     * Created while the activity is constructed, so it posts to the looper of the thread that
     * builds the activity.
     */
    protected val handler = Handler()

    /**
     * Does nothing when no fragment has the tag; a fragment under the tag that is not a
     * DialogFragment makes the cast throw.
     */
    private fun dismissDialogByTag(tag: String) {
        (supportFragmentManager.findFragmentByTag(tag) as DialogFragment?)?.dismiss()
    }

    /**
     * Without a bridge URL the data is a plain tel URI, e.g. "5551234" becomes "tel:5551234";
     * otherwise IncidentUiHelper.buildDialUri builds it from both values. The permission is
     * checked again because this is also reached from the permission callback.
     */
    private fun callNumber(phoneNumber: String, bridgeUrl: String?) {
        val intent = Intent(Intent.ACTION_CALL)
        if (bridgeUrl == null) {
            intent.data = Uri.parse("tel:" + phoneNumber)
        } else {
            intent.data = IncidentUiHelper.buildDialUri(phoneNumber, bridgeUrl)
        }

        try {
            if (PermissionHelper.hasPermissionGranted(Manifest.permission.CALL_PHONE)) {
                startActivity(intent)
            } else if (!PermissionHelper.requestPermissionWithRationale(
                    this,
                    Manifest.permission.CALL_PHONE,
                    R.string.permission_explanation_phone_call, callPermissionRequestCode
                )
            ) {
                // Reached only when the rationale helper returns false, so the permission is
                // requested directly instead.
                PermissionHelper.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.CALL_PHONE),
                    callPermissionRequestCode
                )
            }
        } catch (activityException: ActivityNotFoundException) {
            // no activity can place the call; ignore
        }
    }

    /** Leaves this screen: back to QuabeRoActivity when it is the task's root (opened from outside the app), else finish. */
    fun navigateBack() {
        if (isTaskRoot) goToQuabeRoActivity() else finish()
    }

    private fun goToQuabeRoActivity() {
        val intent = Intent(this, QuabeRoActivity::class.java)
        // CLEAR_TOP together with SINGLE_TOP reuses an existing QuabeRoActivity in the task and
        // drops the activities above it, instead of stacking a new instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        startActivity(intent)
        finish()
    }

    protected fun onCallSetupHook() {}

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            // Request code 0: a cancelled result finishes this activity, and any other result
            // returns to QuabeRoActivity.
            0 -> when (resultCode) {
                Activity.RESULT_CANCELED -> finish()
                else -> goToQuabeRoActivity()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Requires the application object to be a QuabeRoApplication; any other type makes the
        // cast throw.
        analytics = (application as QuabeRoApplication).getAnalytics()

        // Null on a first launch; after recreation, such as a rotation while the permission dialog
        // is up, this restores the pending call target.
        if (savedInstanceState != null) {
            phoneNumber = savedInstanceState.getString(KEY_PHONE_NUMBER)
            bridgeUrl = savedInstanceState.getString(KEY_BRIDGE_URL)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(KEY_PHONE_NUMBER, phoneNumber)
        // A null URL is stored as null and read back as null, so a plain call stays a plain tel
        // call after restore.
        outState.putString(KEY_BRIDGE_URL, bridgeUrl)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        this.menuInflater.inflate(R.menu.vo_menu_base, menu)

        startIncidentMenuItem = menu.findItem(R.id.action_create_incident)
        startOverrideMenuItem = menu.findItem(R.id.action_create_override)
        endGMMMenuItem = menu.findItem(R.id.action_end_gmm)
        incidentListKabob = menu.findItem(R.id.action_incident_list_actions)
        incidentListFilter = menu.findItem(R.id.action_filter)
        startGMM = menu.findItem(R.id.action_start_gmm)
        infoMenuItem = menu.findItem(R.id.action_info)

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
        }

        // Returning false leaves every selection unhandled here, so the framework and overriding
        // subclasses decide.
        return false
    }

    override fun onPause() {
        super.onPause()
        logger.debug("onPause() in " + javaClass.simpleName)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        super.onPrepareOptionsMenu(menu)
        return true
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            callPermissionRequestCode -> {
                // An empty result array means the request was interrupted; only index 0 is checked
                // because a single permission is requested.
                if (grantResults.isNotEmpty()) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // Null stored values fall back to an empty number, giving the URI "tel:".
                        callNumber(this.phoneNumber ?: "", this.bridgeUrl)
                    }
                }
            }
            else -> {
                // Results for other request codes record the first permission as requested before
                // handing over to the superclass.
                if (permissions.isNotEmpty()) {
                    PermissionHelper.markPermissionRequested(permissions[0])
                }
                super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        logger.debug("onResume() in " + javaClass.simpleName)

        // Phones are forced to portrait; tablets keep whatever orientation the activity already
        // has.
        if (!IncidentUiHelper.isTabletScreen(this)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    open fun callPhone(phoneNumber: String) {
        callPhoneWithUrl(phoneNumber, null)
    }

    /**
     * The target is stored first so the permission callback can use it; when the permission is
     * already granted, the call is placed at once.
     */
    open fun callPhoneWithUrl(phoneNumber: String, bridgeUrl: String?) {
        this.phoneNumber = phoneNumber
        this.bridgeUrl = bridgeUrl

        if (!PermissionHelper.hasPermissionGranted(Manifest.permission.CALL_PHONE)) {
            if (!PermissionHelper.requestPermissionWithRationale(
                    this,
                    Manifest.permission.CALL_PHONE,
                    R.string.permission_explanation_phone_call, callPermissionRequestCode
                )
            ) {
                PermissionHelper.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.CALL_PHONE),
                    callPermissionRequestCode
                )
            }
        } else {
            callNumber(phoneNumber, bridgeUrl)
        }
    }

    /**
     * Works only after onCreateOptionsMenu has run in this class.
     */
    fun hideMenuItems() {
        startIncidentMenuItem.isVisible = false
        startOverrideMenuItem.isVisible = false
        endGMMMenuItem.isVisible = false
        incidentListKabob.isVisible = false
        incidentListFilter.isVisible = false
        startGMM.isVisible = false
        infoMenuItem.isVisible = false
    }

    fun showErrorDialog(
        tag: String, title: String, message: String,
        dismissBtnTitle: String, linkBtnTitle: String, linkUrl: String
    ) {
        // An empty tag falls back to "errorDialog". Dismissing any dialog under the same tag first
        // keeps at most one dialog per tag.
        val tagStr = if (TextUtils.isEmpty(tag)) "errorDialog" else tag
        dismissDialogByTag(tagStr)

        val dialog = ErrorDialogFragment.newInstance(
            title,
            message,
            dismissBtnTitle,
            linkBtnTitle,
            linkUrl
        )

        val transaction = supportFragmentManager.beginTransaction()
        dialog.show(transaction, tagStr)
    }

    companion object {
        private val logger = LoggerFactory.getLogger(BaseActivity::class.java)
        private const val CALL_DIALOG_TAG = "CONTROL_CALL_DIALOG_TAG"
        private const val KEY_PHONE_NUMBER = "KEY_PHONE_NUMBER"
        private const val KEY_BRIDGE_URL = "KEY_BRIDGE_URL"

        /**
         * Shared by every CALL_PHONE request in this class so that onRequestPermissionsResult can
         * route the result back to callNumber.
         */
        val callPermissionRequestCode = 2223
    }
}
