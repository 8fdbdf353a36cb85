/*
 * Checks runtime permissions and decides what to show before asking again. markPermissionRequested
 * records each request in a private preferences file. requestPermissionWithRationale compares that
 * record with the platform's rationale flag. It then shows either an explanation dialog that
 * requests again on OK, or a dialog that opens the app's system settings page. It returns true in
 * both cases and false when nothing was shown, leaving the caller to request directly.
 */
package app.activation

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.dialogs.ThemedAlertBuilder
import app.settings.FilterPrefs
import com.quabero.androidclient.R
import com.quabero.androidclient.QuabeRoApplication

object PermissionHelper {

    /**
     * Reads the flag that markPermissionRequested writes, keyed by the permission string itself.
     * It is false if the permission was never marked.
     */
    private fun wasPermissionRequested(requestedPermission: String): Boolean {
        return QuabeRoApplication.getInstance().getSharedPreferences(FilterPrefs.prefsFileName, Context.MODE_PRIVATE).getBoolean(requestedPermission, false)
    }

    /**
     * True when exactly one of the two flags is set. Requested before with no rationale offered
     * now (true vs false) gives true. Never requested and no rationale (false vs false) gives
     * false.
     */
    private fun isPermissionPermanentlyDenied(activity: Activity, requestedPermission: String): Boolean {
        return (wasPermissionRequested(requestedPermission) != activity.shouldShowRequestPermissionRationale(requestedPermission))
    }

    /**
     * With a positive minimum build, the check runs only on that SDK level or newer and returns
     * false below it. For example, 33 on SDK 31 gives false. The default of -1 skips the version
     * gate, and the check asks PackageManager about the app's own package.
     */
    fun hasPermissionGranted(permission: String, greaterThanOrEqualToBuild: Int = -1): Boolean {
        return if (greaterThanOrEqualToBuild > 0) (if (Build.VERSION.SDK_INT >= greaterThanOrEqualToBuild) (QuabeRoApplication.getInstance().packageManager.checkPermission(permission, QuabeRoApplication.getInstance().packageName) == PackageManager.PERMISSION_GRANTED) else false) else QuabeRoApplication.getInstance().packageManager.checkPermission(permission, QuabeRoApplication.getInstance().packageName) == PackageManager.PERMISSION_GRANTED;

    }

    /**
     * Uses the same version gate as hasPermissionGranted, but checks through
     * ContextCompat.checkSelfPermission on the application context.
     */
    fun hasContextPermission(permission: String, greaterThanOrEqualToBuild: Int = -1): Boolean {
        return if (greaterThanOrEqualToBuild > 0) (if (Build.VERSION.SDK_INT >= greaterThanOrEqualToBuild) (ContextCompat.checkSelfPermission(QuabeRoApplication.appContext, permission) == PackageManager.PERMISSION_GRANTED) else false) else ContextCompat.checkSelfPermission(QuabeRoApplication.appContext, permission) == PackageManager.PERMISSION_GRANTED;

    }

    private fun onRationaleCancel(dialogInterface: DialogInterface, i: Int) {
        //do nothing
    }

    /**
     * OK on the rationale dialog sends a new request for just this permission with the caller's
     * completion id, which comes back through the activity's permission-result callback.
     */
    private fun onRationaleOk(activity: Activity, permission: String, requestId: Int, dialogInterface: DialogInterface?, i: Int) {
        requestPermissions(activity, arrayOf(permission), requestId)
    }

    private fun onSettingsCancel(dialogInterface: DialogInterface?, i: Int) {
        //do nothing
    }

    /**
     * Opens the system details screen for this app, built as a "package" URI from the app's
     * package name.
     */
    private fun openAppSettings(activity: Activity, dialogInterface: DialogInterface?, i: Int) {
        val settingsIntent = Intent()
        settingsIntent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        settingsIntent.data = Uri.fromParts("package", QuabeRoApplication.getInstance().packageName, null)
        activity.startActivity(settingsIntent)
    }

    /**
     * Returns true if a rationale/dialog has shown, meaning that the current permission has not been
     * granted. Otherwise, false.
     */
    fun requestPermissionWithRationale(activity: Activity, permission: String, messageStringID: Int, completionID: Int): Boolean {
        // Checked first, so the explanation dialog wins over the settings dialog whenever the
        // platform says a rationale should be shown.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            //if user just denied, explain why we need the permission and ask again
            ThemedAlertBuilder(activity)
                .setMessage(messageStringID)
                .setNegativeButton("Cancel") { dialogInterface, int -> onRationaleCancel(dialogInterface, int) }
                .setPositiveButton("OK") { dialogInterface, int -> onRationaleOk(activity, permission, completionID, dialogInterface, int) }
                .create()
                .show()
            return true
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && isPermissionPermanentlyDenied(activity, permission)) {
            //permission was denied before, send the user to the app settings
            val rationaleString = QuabeRoApplication.getInstance().getString(R.string.permission_denied_updated_dialog)
            // Reached only on API level M or above, when the stored request flag is set but the
            // rationale flag is not. Here OK leads to the settings screen instead of a new
            // request.
            ThemedAlertBuilder(activity)
                .setMessage(rationaleString)
                .setNegativeButton("Cancel") { dialogInterface, int -> onSettingsCancel(dialogInterface, int) }
                .setPositiveButton("OK") { dialogInterface, int -> openAppSettings(activity, dialogInterface, int) }
                .create()
                .show()
            return true
        }
        return false
    }

    /**
     * Without this mark the settings dialog cannot appear. The stored flag stays false, so the two
     * flags disagree only when the rationale flag is true, and that case is handled earlier.
     */
    fun markPermissionRequested(permission: String) {
        val sharedPref = QuabeRoApplication.getInstance().getSharedPreferences(FilterPrefs.prefsFileName, Context.MODE_PRIVATE)
        val editor = sharedPref.edit()
        editor.putBoolean(permission, true)
        editor.apply()
    }

    /**
     * Results arrive at the activity's permission-result callback with completionID as the request
     * code.
     */
    fun requestPermissions(activity: Activity, permissions: Array<String>, completionID: Int) {
        ActivityCompat.requestPermissions(activity, permissions, completionID)
    }
}
