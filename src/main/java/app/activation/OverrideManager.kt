/*
 * Wraps the override calls to the schedule REST service and keeps a local on/off flag for
 * overrides in default shared preferences. Each network method first checks its nullable
 * arguments. If any is missing it calls onFailure(null) without sending a request. Otherwise it
 * builds a ScheduleService from RestClient with the user's credentials and UserPrefs.companyId,
 * then enqueues the call with no activity. A successful response goes to onSuccess. An error
 * response is parsed for the server's first error message, which is passed to onFailure.
 */
package app.activation

import android.preference.PreferenceManager
import app.roster.UserPrefs
import app.settings.FilterPrefs
import com.quabero.androidclient.QuabeRoApplication
import com.quabero.androidclient.adapters.swipelayout.adapters.SwipeLayout
import com.quabero.androidclient.networking.rest.OverrideUpdateData
import com.quabero.androidclient.networking.rest.RestUtil
import com.quabero.androidclient.networking.rest.ScheduleService
import com.quabero.androidclient.networking.rest.json.calendar.Overlay
import org.json.JSONArray
import retrofit2.Call
import retrofit2.Response

class OverrideManager {
    companion object {
        var isOverrideApplied: Boolean = false
        var swipeLayout: SwipeLayout? = null
        /**
         * Copied from FilterPrefs when the companion is initialised, while the two preference
         * methods below read FilterPrefs.overridePrefKey directly.
         */
        val overridePrefKey: String = FilterPrefs.overridePrefKey

        /**
         * Deletes one override by id, and a null id fails at once with no message. The response
         * body is typed as String and is never read, so onSuccess takes no arguments.
         */
        fun deleteOverride2(
            overrideId: Int?,
            onSuccess: () -> Unit,
            onFailure: (error: String?) -> Unit
        ) {
            if (overrideId == null) {
                onFailure(null)
                return
            }

            val call = RestClient.createRetrofit().create(ScheduleService::class.java).deleteOverride(
                RestUtil.getUserAuthenticationCredentials(),
                UserPrefs.companyId,
                overrideId
            )
            RestClient.enqueue(
                null,
                call,
                complete = { _: Call<String>, response: Response<String> ->
                    if (response.isSuccessful) {
                        onSuccess()
                    } else {
                        // Expects the error body to be a JSON array whose first element is an
                        // object holding an "errors" array. For example, [{"errors":["Not
                        // allowed"]}] yields "Not allowed". A first element that is not an object
                        // gives a null message. A body that won't parse as an array, a missing
                        // "errors" key or an empty "errors" array throws and ends in
                        // onFailure(null).
                        try {
                            val errorBody = response.errorBody()?.string()
                            val jsonObject = JSONArray(errorBody).optJSONObject(0)
                            val jsonArray = jsonObject?.getJSONArray("errors")

                            val errorMessage =
                                if (jsonObject != null && jsonArray != null) jsonArray.getString(
                                    0
                                ) else null

                            onFailure(errorMessage)
                        } catch (e: Exception) {
                            onFailure(null)
                        }
                    }
                },
                error = { _: Call<String>, _: Throwable ->
                    onFailure(null)
                }
            )
        }

        /**
         * Changes only the override's policy: the user field of OverrideUpdateData is sent as
         * null. Both the id and the slug must be non-null, or the method fails without a request.
         */
        fun updateOverridePolicy(
            overrideID: Int?,
            policySlug: String?,
            onSuccess: () -> Unit,
            onFailure: (error: String?) -> Unit,
        ) {
            if (overrideID == null || policySlug == null) {
                onFailure(null)
                return
            }

            val call = RestClient.createRetrofit().create(ScheduleService::class.java)
                .updateOverride(
                    RestUtil.getUserAuthenticationCredentials(),
                    UserPrefs.companyId,
                    overrideID,
                    OverrideUpdateData(
                        policySlug,
                        null
                    )
                )
            RestClient.enqueue(
                null,
                call,
                complete = { _: Call<Overlay>, response: Response<Overlay> ->
                    if (response.isSuccessful) {
                        onSuccess()
                    } else {
                        // Uses the same error-body parsing and fallbacks as the delete call above.
                        try {
                            val errorBody = response.errorBody()?.string()
                            val jsonObject = JSONArray(errorBody).optJSONObject(0)
                            val jsonArray = jsonObject?.getJSONArray("errors")

                            val errorMessage =
                                if (jsonObject != null && jsonArray != null) jsonArray.getString(
                                    0
                                ) else null

                            onFailure(errorMessage)
                        } catch (e: Exception) {
                            onFailure(null)
                        }
                    }
                },
                error = { _: Call<Overlay>, _: Throwable ->
                    onFailure(null)
                }
            )
        }

        /**
         * Works like updateOverridePolicy but also assigns a user. onSuccess receives the userID
         * that was sent, not anything read from the returned Overlay.
         */
        fun updateOverrideForUser(
            overrideID: Int?,
            policySlug: String?,
            userID: String?,
            onSuccess: (userId: String?) -> Unit,
            onFailure: (error: String?) -> Unit,
        ) {
            if (overrideID == null || policySlug == null || userID == null) {
                onFailure(null)
                return
            }

            val call = RestClient.createRetrofit().create(ScheduleService::class.java)
                .updateOverride(
                    RestUtil.getUserAuthenticationCredentials(),
                    UserPrefs.companyId,
                    overrideID,
                    OverrideUpdateData(
                        policySlug,
                        userID
                    )
                )
            RestClient.enqueue(
                null,
                call,
                complete = { _: Call<Overlay>, response: Response<Overlay> ->
                    if (response.isSuccessful) {
                        onSuccess(userID)
                    } else {
                        try {
                            val errorBody = response.errorBody()?.string()
                            val jsonObject = JSONArray(errorBody).optJSONObject(0)
                            val jsonArray = jsonObject?.getJSONArray("errors")

                            val errorMessage =
                                if (jsonObject != null && jsonArray != null) jsonArray.getString(
                                    0
                                ) else null

                            onFailure(errorMessage)
                        } catch (e: Exception) {
                            onFailure(null)
                        }
                    }
                },
                error = { _: Call<Overlay>, _: Throwable ->
                    onFailure(null)
                }
            )
        }

        /**
         * Returns true when the key has never been written, so overrides count as enabled until
         * setOverrideEnabled(false) is called.
         */
        fun isOverrideEnabled(): Boolean {
            val settings = PreferenceManager.getDefaultSharedPreferences(
                QuabeRoApplication.appContext
            )
            return settings.getBoolean(FilterPrefs.overridePrefKey, true)
        }

        /**
         * apply() writes to disk in the background, but the in-memory value is visible to
         * isOverrideEnabled straight away.
         */
        fun setOverrideEnabled(value: Boolean) {
            val settings = PreferenceManager.getDefaultSharedPreferences(
                QuabeRoApplication.appContext
            )
            val editor = settings.edit()
            editor.putBoolean(FilterPrefs.overridePrefKey, value)
            editor.apply()
        }
    }
}
