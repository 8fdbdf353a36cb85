/*
 * Sends the conference-bridge and ServiceNow requests for incidents. Each public method builds a
 * Retrofit instance through RestClient and creates the IntegrationService. It passes the user
 * credentials and the company id from FilterPrefs, then enqueues the call asynchronously. The
 * nested callback classes turn every outcome into exactly one call: onError with a message that
 * may be null, or onSuccess. fetchServiceNowLink instead hands the raw call and response to
 * RestClient.enqueue.
 */
package app.activation

import android.app.Activity
import app.settings.FilterPrefs
import com.quabero.androidclient.networking.rest.IncidentConferenceBridgeInfo
import com.quabero.androidclient.networking.rest.IncidentPresetConferenceBridgeInfo
import com.quabero.androidclient.networking.rest.IntegrationService
import com.quabero.androidclient.networking.rest.PresetConferenceBridgeInfo
import com.quabero.androidclient.networking.rest.RestUtil
import com.quabero.androidclient.networking.rest.json.ServiceNowLink
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Stateless client for the conference-bridge and ServiceNow API calls.
 */
object ConferenceBridgeRepository {

    /**
     * Updates the incident's bridge. onSuccess receives the whole Response, so callers read the
     * body themselves.
     */
    fun updateConferenceBridge(
        incidentId: String,
        body: IncidentConferenceBridgeInfo,
        onError: (String?) -> Unit,
        onSuccess: (Response<IncidentConferenceBridgeInfo>) -> Unit
    ) {
        val retrofit = RestClient.createRetrofit()
        val restService = retrofit.create(IntegrationService::class.java)
        restService.putIncidentConferenceBridgeInfo(
            RestUtil.getUserAuthenticationCredentials(),
            FilterPrefs.getCompanyId(),
            incidentId,
            body
        ).enqueue(BridgeUpdateCallback(onError, onSuccess))
    }

    /**
     * Sends an IncidentPresetConferenceBridgeInfo body, but the response type and its handling are
     * the same as in updateConferenceBridge.
     */
    fun updatePresetConferenceBridge(
        incidentId: String,
        body: IncidentPresetConferenceBridgeInfo,
        onError: (String?) -> Unit,
        onSuccess: (Response<IncidentConferenceBridgeInfo>) -> Unit
    ) {
        val retrofit = RestClient.createRetrofit()
        val restService = retrofit.create(IntegrationService::class.java)
        restService.putIncidentPresetConferenceBridgeInfo(
            RestUtil.getUserAuthenticationCredentials(),
            FilterPrefs.getCompanyId(),
            incidentId,
            body
        ).enqueue(PresetUpdateCallback(onError, onSuccess))
    }

    /**
     * onSuccess runs only with a non-null body. Every other outcome ends in onError.
     */
    fun fetchConferenceBridge(
        incidentId: String,
        onError: (String?) -> Unit,
        onSuccess: (IncidentConferenceBridgeInfo) -> Unit
    ) {
        val retrofit = RestClient.createRetrofit()
        val restService = retrofit.create(IntegrationService::class.java)
        restService.getIncidentConferenceBridgeInfo(
            RestUtil.getUserAuthenticationCredentials(),
            FilterPrefs.getCompanyId(),
            incidentId
        ).enqueue(BridgeFetchCallback(onError, onSuccess))
    }

    /**
     * Lists the company's preset bridges. The list handed to onSuccess can be empty; only a null
     * body counts as an error.
     */
    fun fetchPresetConferenceBridges(
        onError: (String?) -> Unit,
        onSuccess: (ArrayList<PresetConferenceBridgeInfo>) -> Unit
    ) {
        val retrofit = RestClient.createRetrofit()
        val restService = retrofit.create(IntegrationService::class.java)
        restService.getPresetConferenceBridges(
            RestUtil.getUserAuthenticationCredentials(),
            FilterPrefs.getCompanyId()
        ).enqueue(PresetListCallback(onError, onSuccess))
    }

    /**
     * The activity and both callbacks go straight to RestClient.enqueue. This method adds no
     * result handling of its own.
     */
    fun fetchServiceNowLink(
        activity: Activity?,
        incidentId: String,
        servicenowId: String,
        success: (Call<ServiceNowLink>, Response<ServiceNowLink>) -> Unit,
        failure: (Call<ServiceNowLink>, Throwable) -> Unit
    ) {
        val retrofit = RestClient.createRetrofit()
        val restService = retrofit.create(IntegrationService::class.java)
        val call = restService.getServiceNowLink(
            RestUtil.getUserAuthenticationCredentials(),
            FilterPrefs.getCompanyId(),
            incidentId,
            servicenowId
        )
        RestClient.enqueue(activity, call, success, failure, null)
    }

    // -------------------------------------------------------------------------
    // Callbacks
    // -------------------------------------------------------------------------

    class BridgeUpdateCallback(
        private val onError: (String?) -> Unit,
        private val onSuccess: (Response<IncidentConferenceBridgeInfo>) -> Unit
    ) : Callback<IncidentConferenceBridgeInfo> {
        override fun onResponse(
            call: Call<IncidentConferenceBridgeInfo>,
            response: Response<IncidentConferenceBridgeInfo>
        ) {
            // Only the HTTP status decides success here. The body is not inspected before
            // onSuccess.
            if (response.isSuccessful) {
                onSuccess(response)
            } else {
                var errorMsg: String? = null
                try {
                    // Reads the error body as JSON and takes its error field. A body that is not
                    // JSON, or one that lacks that field, leaves the message null. string()
                    // consumes the body, so it cannot be read a second time.
                    errorMsg = JSONObject(response.errorBody()?.string()).getString("error")
                } catch (e: JSONException) {
                    // no-op
                }
                onError(errorMsg)
            }
        }

        override fun onFailure(call: Call<IncidentConferenceBridgeInfo>, t: Throwable) {
            // Covers network or conversion failures and passes the throwable's message, which can
            // be null.
            onError(t.message)
        }
    }

    /**
     * Same handling as BridgeUpdateCallback, used for preset updates.
     */
    class PresetUpdateCallback(
        private val onError: (String?) -> Unit,
        private val onSuccess: (Response<IncidentConferenceBridgeInfo>) -> Unit
    ) : Callback<IncidentConferenceBridgeInfo> {
        override fun onResponse(
            call: Call<IncidentConferenceBridgeInfo>,
            response: Response<IncidentConferenceBridgeInfo>
        ) {
            if (response.isSuccessful) {
                onSuccess(response)
            } else {
                var errorMsg: String? = null
                try {
                    errorMsg = JSONObject(response.errorBody()?.string()).getString("error")
                } catch (e: JSONException) {
                    // no-op
                }
                onError(errorMsg)
            }
        }

        override fun onFailure(call: Call<IncidentConferenceBridgeInfo>, t: Throwable) {
            onError(t.message)
        }
    }

    class BridgeFetchCallback(
        private val onError: (String?) -> Unit,
        private val onSuccess: (IncidentConferenceBridgeInfo) -> Unit
    ) : Callback<IncidentConferenceBridgeInfo> {
        override fun onResponse(
            call: Call<IncidentConferenceBridgeInfo>,
            response: Response<IncidentConferenceBridgeInfo>
        ) {
            if (response.isSuccessful) {
                val info = response.body()
                if (info != null) {
                    onSuccess(info)
                } else {
                    // A successful response without a body reports through onError with errorBody.
                    // Retrofit leaves errorBody null on successful responses, so the message here
                    // is null.
                    onError(response.errorBody()?.string())
                }
            } else {
                // Passes the raw error body text unparsed, unlike the update callbacks, which
                // extract the error field.
                onError(response.errorBody()?.string())
            }
        }

        override fun onFailure(call: Call<IncidentConferenceBridgeInfo>, t: Throwable) {
            onError(t.message)
        }
    }

    /**
     * Follows the same rules as BridgeFetchCallback, applied to the preset list.
     */
    class PresetListCallback(
        private val onError: (String?) -> Unit,
        private val onSuccess: (ArrayList<PresetConferenceBridgeInfo>) -> Unit
    ) : Callback<ArrayList<PresetConferenceBridgeInfo>> {
        override fun onResponse(
            call: Call<ArrayList<PresetConferenceBridgeInfo>>,
            response: Response<ArrayList<PresetConferenceBridgeInfo>>
        ) {
            if (response.isSuccessful) {
                val list = response.body()
                if (list != null) {
                    onSuccess(list)
                } else {
                    onError(response.errorBody()?.string())
                }
            } else {
                onError(response.errorBody()?.string())
            }
        }

        override fun onFailure(call: Call<ArrayList<PresetConferenceBridgeInfo>>, t: Throwable) {
            onError(t.message)
        }
    }
}
