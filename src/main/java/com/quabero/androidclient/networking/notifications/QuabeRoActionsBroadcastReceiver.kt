/*
 * Turns notification action broadcasts into REST calls. An ACK action sends the incident token
 * from the extras through the delivery Retrofit client and reports the outcome with a toast. A
 * create action sends a Parcelable incident with the user's credentials and company id, then
 * reports the outcome through BroadcastSender. Both requests go through RestClient.enqueue, so
 * onReceive returns before any response arrives, and the callbacks keep the receiving context. An
 * action that matches neither string is ignored.
 */
package com.quabero.androidclient.networking.notifications

import app.activation.RestClient
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.TextView
import android.widget.Toast
import app.broadcast.BroadcastSender
import com.quabero.androidclient.networking.rest.AckActionService
import com.quabero.androidclient.networking.rest.IncidentService
import com.quabero.androidclient.networking.rest.RestUtil
import com.quabero.androidclient.networking.rest.json.AckAction
import com.quabero.androidclient.networking.rest.json.Incident
import com.quabero.androidclient.networking.rest.json.IncidentServiceResponse
import org.json.JSONObject
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import retrofit2.Call
import retrofit2.Response
import app.settings.FilterPrefs

class QuabeRoActionsBroadcastReceiver : BroadcastReceiver() {

    /**
     * LOG lives in the companion but is assigned here, so it is set once any instance has been
     * constructed; each new instance assigns the same class logger again.
     */
    init {
        LOG = LoggerFactory.getLogger(QuabeRoActionsBroadcastReceiver::class.java)
    }

    /**
     * Handle incoming notification actions. For example: CREATE and ACK actions
     */
    override fun onReceive(context: Context, intent: Intent) {

        // The action is dereferenced with !! below, so every intent sent here must carry an action
        // or onReceive throws.
        val action = intent.action
        val extras = intent.extras

        // Handle "ACK" action
        if (action!!.equals("com.quabero.androidclient.service.notifications.ACTION_ACK", ignoreCase = true)) {
            // A missing extras bundle and a missing token key both give an empty token, and that
            // empty token is still sent.
            val incidentToken = extras?.getString(incidentTokenExtra, "") ?: ""
            // ACK uses the delivery Retrofit instance, while the create branch uses
            // createRetrofit.
            val ackActionService = RestClient.createDeliveryRetrofit().create(AckActionService::class.java)
            // The first lambda runs for any HTTP response, including error codes. The second
            // lambda runs only when no response is received, for example on a network failure.
            RestClient.enqueue(null,
                ackActionService.sendAckAction(incidentToken),
                { _, response ->
                    if (response.isSuccessful) {
                        // This branch needs a non-null body with a non-null ackCount; otherwise !!
                        // throws inside the callback.
                        val ackAction = response.body()!!
                        val ackCount: Int = ackAction.ackCount!!

                        // Toast notification to the user that the ack was successful...
                        val toastMessage = "OK, successfully ACK'ed $ackCount incident(s) from the notification."
                        // Toast.view is null for plain text toasts on newer Android versions, so
                        // the safe calls then skip clearing the background.
                        val toast = Toast.makeText(context, toastMessage, Toast.LENGTH_SHORT)
                        (toast.view?.findViewById<View>(android.R.id.message) as TextView?)?.setBackgroundColor(Color.TRANSPARENT)
                        toast.show()

                        // The braces in this log text are inside a plain literal, so "{token}" is
                        // logged as written rather than filled in.
                        LOG.debug("QuabeRoActionsBroadcastReceiver: OK successfully ack'ed incident(s) via REST endpoint: /mobile/notification/{token}/ack")

                    } else {
                        // Read the status code and error body for the log...
                        val statusCode = response.code()
                        // The error body is only logged through its toString here; its content is
                        // not read.
                        val errorBody = response.errorBody()

                        // Toast notification to the user that the ack has failed...
                        val toastMessage = "Failed to ACK incidents from the notification..."
                        Toast.makeText(context, toastMessage, Toast.LENGTH_SHORT).show()

                        LOG.debug("QuabeRoActionsBroadcastReceiver: ERROR while trying to ack incident(s) via REST endpoint: /mobile/notification/{token}/ack\nSTATUS CODE: $statusCode\n ERROR BODY: $errorBody")
                    }
                },
                { _: Call<AckAction>, throwable: Throwable ->
                    // Toast notification to the user that the ack action has failed...
                    val toastMessage = "Failed to ACK incidents from the notification..."
                    Toast.makeText(context, toastMessage, Toast.LENGTH_SHORT).show()

                    LOG.debug("QuabeRoActionsBroadcastReceiver: ERROR while trying to ack incident(s) via REST endpoint: /mobile/notification/{token}/ack\n ERROR: " + throwable.message)
                })

            // Handle "CREATE" action
        } else if (action.equals("com.quabero.androidclient.service.notifications.ACTION_INCIDENT_CREATE", ignoreCase = true)) {
            // Read the incident passed as a Parcelable
            val manualIncidentCreateOrAction = extras!!.getParcelable<Incident>(incidentExtra)
            val incidentService = RestClient.createRetrofit().create<IncidentService>(IncidentService::class.java)
            // Credentials and company id are read at the moment the action arrives and are passed
            // as the first two request arguments.
            val authToken = RestUtil.getUserAuthenticationCredentials()
            val orgName = FilterPrefs.getCompanyId()

            RestClient.enqueue(null,
                incidentService.createManualIncident(authToken, orgName, manualIncidentCreateOrAction!!),
                { call: Call<IncidentServiceResponse>, response: Response<IncidentServiceResponse> ->
                    if (response.isSuccessful) {
                        val body = response.body()!!
                        val incidentNumber = body.incidentNumber
                        val statusCode = response.code()

                        // Success notifies listeners with the incident number, the HTTP code and a
                        // null error text.
                        BroadcastSender.getInstance().sendManualIncidentCreated(context, incidentNumber, statusCode, null)
                        LOG.debug("QuabeRoActionsBroadcastReceiver: OK, successfully CREATED incidentID: ${body.incidentNumber!!}")

                    } else {
                        val statusCode = response.code()
                        val errorBody = response.errorBody()

                        try {
                            // Reading the body consumes it. A null errorBody throws here, and that
                            // exception lands in the catch below.
                            val json = errorBody!!.string()
                            // A JSON body without an "error" key yields "Unknown Error."; a body
                            // that is not JSON throws JSONException, which is caught.
                            val errorText = JSONObject(json).optString("error", "Unknown Error.")

                            BroadcastSender.getInstance().sendManualIncidentCreated(context, "", statusCode, errorText)
                            LOG.debug("QuabeRoActionsBroadcastReceiver: FAILED to create NEW incident. StatusCode: $statusCode; ERROR: $errorText")
                        } catch (e: Exception) {
                            // Every failure path still broadcasts, with an empty incident number
                            // and the exception text as the error.
                            BroadcastSender.getInstance().sendManualIncidentCreated(context, "", statusCode, e.toString())
                            LOG.debug("QuabeRoActionsBroadcastReceiver: FAILED to create NEW incident. StatusCode: $statusCode; ERROR: $e")
                        }

                    }
                },
                { call: Call<IncidentServiceResponse>, t: Throwable ->
                    BroadcastSender.getInstance().sendManualIncidentCreated(context, "", -1000, t.message)
                    // The transport-failure broadcast above passes -1000 as its status code, since
                    // no HTTP code exists.
                    LOG.debug("QuabeRoActionsBroadcastReceiver: FAILED to create NEW incident. ERROR: " + t.message)
                })
        }

    }

    companion object {

        private val incidentTokenExtra = "com.quabero.androidclient.service.notifications.INCIDENT_TOKEN"
        /**
         * This key is public so the code that builds the create action can store the Parcelable
         * incident under the same name this receiver reads.
         */
        val incidentExtra = "com.quabero.androidclient.service.notifications.INCIDENT"
        private lateinit var LOG: Logger
    }

}
