/*
 * Starts and ends maintenance mode through the maintenance REST service and reports outcomes to a
 * MaintenanceCallback. Its companion reads and clears the maintenance flags kept in shared
 * preferences. Ending sends a maintenance broadcast before notifying the callback. Starting shows
 * a dialog whose confirmation closes the calling activity. Both requests go through
 * RestClient.enqueue with the activity, so results arrive later through the lambdas.
 */
package app.activation

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import androidx.appcompat.app.AppCompatActivity
import app.dialogs.InstanceStartedDialogFragment
import app.dialogs.ToastHelper
import app.roster.MaintenanceModeInfo
import app.roster.UserPrefs
import app.settings.Feature
import com.quabero.androidclient.QuabeRoApplication
import com.quabero.androidclient.networking.rest.MMService
import com.quabero.androidclient.networking.rest.MMTarget
import com.quabero.androidclient.networking.rest.RestUtil
import com.quabero.androidclient.networking.rest.json.MaintenanceMode
import retrofit2.Call
import retrofit2.Response

class MaintenanceModeManager(private val client: MaintenanceCallback) {

	// The dialog holds its listener weakly: the manager keeps it alive until OK is tapped.
	private var startedListener: InstanceStartedDialogFragment.InstanceStartedListener? = null

	/**
	 * onRequestComplete has an empty default body, so implementers need only supply
	 * onMaintenanceEnded.
	 */
	interface MaintenanceCallback {
		fun onMaintenanceEnded(info: MaintenanceModeInfo)
		fun onRequestComplete() {}
	}

	fun endMaintenanceMode(context: AppCompatActivity, item: MaintenanceModeInfo) {
		val retrofit = RestClient.createRetrofit()
		val mmService = retrofit.create(MMService::class.java)
		val call = mmService.endMaintenanceMode(RestUtil.getUserAuthenticationCredentials(), UserPrefs.companyId, item.maintenanceId)
		RestClient.enqueue(context, call, { call: Call<MaintenanceMode>, response: Response<MaintenanceMode> ->
			if (response.isSuccessful) {
				// Only a successful reply broadcasts and calls onMaintenanceEnded; a non-2xx reply
				// skips both and shows no toast.
				context.sendBroadcast(Intent("com.quabero.androidclient.service.ApplicationMessageHandler.BROADCAST_ACTION_MAINTENANCE_MODE"))
				client.onMaintenanceEnded(item)
			}
			// Runs for every response, successful or not, and the failure lambda calls it too, so
			// the caller hears of completion on each outcome.
			client.onRequestComplete()
		}, { call: Call<MaintenanceMode>, throwable: Throwable ->
			ToastHelper.makeToast(context, "Failed to End Maintenance Mode", 0).show()
			client.onRequestComplete()
		}, null)
	}

	/**
	 * Sends item.purpose and item.suspendedFor; unlike endMaintenanceMode it never calls
	 * onRequestComplete, and a non-2xx reply does nothing.
	 */
	fun startMaintenanceMode(context: AppCompatActivity, item: MaintenanceModeInfo) {
		val retrofit = RestClient.createRetrofit()
		val mmService = retrofit.create(MMService::class.java)
		val suspendIncidents = item.suspendedFor
		val strArray = suspendIncidents.toTypedArray()
		val message = item.purpose
		val call = mmService.startMaintenanceMode(RestUtil.getUserAuthenticationCredentials(), UserPrefs.companyId, MMTarget(null as String?, message, strArray))
		RestClient.enqueue(context, call,
			{ call: Call<MaintenanceMode>, response: Response<MaintenanceMode> ->
			if (response.isSuccessful()) {
				var maintenanceModeInfo = response.body()
				if (maintenanceModeInfo != null) {
					val activeInstances = maintenanceModeInfo.activeInstances
				}
				// Confirming finishes the activity passed in, so that screen closes only after the
				// user acknowledges the start.
				val dialog = InstanceStartedDialogFragment.create(object: InstanceStartedDialogFragment.InstanceStartedListener {
					override fun onConfirmed() {
						context.finish()
					}
				}.also { startedListener = it })
				dialog.show(context.getSupportFragmentManager(), "end_mm_success")
			}
		}, { call: Call<MaintenanceMode>, throwable: Throwable ->
				ToastHelper.makeToast(context, "Failed to Start Maintenance Mode", 0).show()
		}, null)
	}

	companion object {

		/**
		 * Taken once with mode 0 (private) when the companion is first used; if null, every flag
		 * check returns false.
		 */
		private val preferences: SharedPreferences? =
			QuabeRoApplication.getInstance().getSharedPreferences(Feature.prefsName(), 0)

		/**
		 * Reads only the enabled key and ignores the active key.
		 */
		val isMaintenanceModeEnabled: Boolean
			get() = preferences?.getBoolean(Feature.maintenanceEnabledKey(), false) ?: false

		/** A shown maintenance mode may be refreshed while maintenance is on. */
		fun isUpdateAllowed(): Boolean = isMaintenanceActive()

		/**
		 * True when either the active or the enabled key is set, so ending this state needs both
		 * keys reset, as clearMaintenanceFlags does.
		 */
		fun isMaintenanceActive(): Boolean {
			if (preferences != null) {
				return preferences.getBoolean(Feature.maintenanceActiveKey(), false)
						|| preferences.getBoolean(Feature.maintenanceEnabledKey(), false)
			} else {
				return false
			}
		}

		/** A new session starts without the last one's maintenance state, until the server sends it. */
		fun onLoggedIn(context: Context) = clearMaintenanceFlags(context)

		/**
		 * apply() updates the in-memory values at once and writes them to disk in the background.
		 */
		fun clearMaintenanceFlags(context: Context) {
			val preferences = context.getSharedPreferences(Feature.prefsName(), 0)
			val editor = preferences.edit()
			editor.putBoolean(Feature.maintenanceEnabledKey(), false)
			editor.putBoolean(Feature.maintenanceActiveKey(), false)
			editor.apply()
		}
	}

}
