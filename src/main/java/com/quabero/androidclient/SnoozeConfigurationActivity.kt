/*
 * Lets the user pick a time of day and snooze an incident until then, or clear an existing snooze.
 * On submit, the picked hour and minute are combined with today's date and moved to tomorrow if
 * that moment has passed. The time is then sent through the REST delivery service when the intent
 * carried an incident token, or otherwise as a socket VOSnoozeIncidentRequest keyed by incident
 * id. The remove button sends a socket snooze that expires five seconds from now. Cancel and the
 * success paths clear the delayed-push flag on SocketManager, set a result and finish; REST
 * failures open a retry dialog that calls sendSnooze again with the same timestamp and token.
 */
package com.quabero.androidclient

import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.TimePicker
import android.widget.Toast
import com.quabero.androidclient.common.VOAnalytics
import com.quabero.androidclient.networking.rest.SnoozeActionService
import com.quabero.androidclient.networking.rest.json.SnoozeRequestBody
import com.quabero.androidclient.networking.vomessage.VOMessage
import com.quabero.androidclient.networking.vomessage.VORequest
import com.quabero.androidclient.networking.vomessage.VOSnoozeIncidentRequest
import app.dialogs.ProgressDialogFragment
import app.dialogs.SnoozeFailedDialogFragment
import app.dialogs.ToastHelper
import listeners.ConfirmListener
import app.activation.RestClient
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import app.session.SocketManager
import java.util.Calendar
import java.util.Date

/**
 * Allows user to set snooze for an incident
 */
class SnoozeConfigurationActivity : BaseActivity() {
    /**
     * Set in onCreate and read by the submit handler and onResume; the non-null assertions there
     * rely on the layout containing snooze_timepicker.
     */
    private var timePicker: TimePicker? = null

    /**
     * When non-null, submit takes the REST path in sendSnooze; when null, submit falls back to the
     * socket request built from incidentId.
     */
    private var incidentToken: String? = null
    private var incidentId: String? = null
    /**
     * Only changes the submit button label; it does not change which request is sent.
     */
    private var isSnoozed: Boolean = false
    /**
     * Created non-cancelable in onCreate and closed through dismissProgress when a REST response
     * or failure arrives.
     */
    private var progressDialog: ProgressDialogFragment? = null
    /**
     * Shared by both socket paths: startSpan opens the SNOOZE_REQUEST_MESSAGE span and
     * sendTimedEvent closes it with OK, TIMEOUT or the numeric error code.
     */
    private val analytics2 = VOAnalytics.getInstance()

    private val logger4: Logger = LoggerFactory.getLogger(SnoozeConfigurationActivity::class.java)

    /**
     * Dismisses the progress dialog only when its isShowing() check passes and the activity is not
     * finishing; a null dialog is skipped.
     */
    private fun dismissProgress() {
        if (progressDialog != null) {
            if (progressDialog!!.isShowing() && !isFinishing) {
                progressDialog?.dismiss()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_snooze_configuration)

        timePicker = findViewById(R.id.snooze_timepicker)

        // A missing extra leaves the id null and isSnoozed false.
        incidentToken = intent.getStringExtra("INCIDENT_TOKEN_KEY")
        incidentId = intent.getStringExtra("INCIDENT_ID_KEY")
        isSnoozed = intent.getBooleanExtra("INCIDENT_SNOOZED_KEY", false)

        progressDialog = ProgressDialogFragment()
        progressDialog!!.setCancelable(false)

        val cancel = findViewById<Button>(R.id.cancel_btn)
        cancel.setOnClickListener {
            // Clears the delayed-push flag before leaving, as the success paths also do.
            SocketManager.getInstance().setPushDelayed(false)
            setResult(Activity.RESULT_CANCELED)
            finish()
        }

        val submit = findViewById<Button>(R.id.submit_btn)
        submit.setOnClickListener {
            val calendar = Calendar.getInstance()
            val year = calendar.get(Calendar.YEAR)
            val month = calendar.get(Calendar.MONTH)
            val day = calendar.get(Calendar.DATE)
            val hour = timePicker!!.currentHour

            val minute = timePicker!!.currentMinute
            // Keeps today's date, replaces the hour and minute with the picker values and sets
            // seconds to zero.
            calendar[year, month, day, hour, minute] = 0
            var timeStamp = calendar.timeInMillis
            // A picked time already behind the clock means tomorrow; for example, at 14:30 a pick
            // of 09:15 becomes 09:15 plus 86,400,000 ms, which is tomorrow morning.
            if (System.currentTimeMillis() > timeStamp) {
                val day = 1000L * 60L * 60L * 24L
                timeStamp += day
            }

            //sending snooze through REST API
            if (incidentToken != null) {
                // The REST path owns what follows: its callbacks and retry dialog decide whether
                // the activity finishes.
                sendSnooze(timeStamp, incidentToken!!)
            } else {
                analytics2.startSpan("SNOOZE_REQUEST_MESSAGE")
                // Needs the incident id extra when no token was given; a null id throws here.
                val snoozeMsg = VOSnoozeIncidentRequest(incidentId!!, timeStamp, object : VORequest.Callback {
                    override fun onError(errorCode: Int, message: String, requestMessage: VOMessage?, relatedMessage: Any?) {
                        logger4.debug("Error snoozing incident: $message code: $errorCode")
                        // On error the activity stays open, so the user can change the time and
                        // submit again.
                        Toast.makeText(this@SnoozeConfigurationActivity, "Error snoozing incident", Toast.LENGTH_SHORT).show()
                        if (errorCode == VORequest.VOREQUEST_ERROR_TIMEOUT) {
                            analytics2.sendTimedEvent("SNOOZE_REQUEST_MESSAGE", "socketRequestResonse", "TIMEOUT")
                        } else {
                            analytics2.sendTimedEvent("SNOOZE_REQUEST_MESSAGE", "socketRequestResonse", "$errorCode")
                        }
                    }

                    override fun onSuccess(requestMessage: VOMessage?, result: Any?) {
                        logger4.debug("Success snoozing incident")
                        analytics2.sendTimedEvent("SNOOZE_REQUEST_MESSAGE", "socketRequestResonse", "OK")
                        SocketManager.getInstance().setPushDelayed(false)
                        setResult(Activity.RESULT_OK)
                        finish()
                    }

                    override fun onEvent(eventCode: Int, message: String, relatedMessage: VOMessage, extraData: Any) {
                    }
                })

                // After 10 seconds without a reply, onError is called with
                // VOREQUEST_ERROR_TIMEOUT, which is recorded as TIMEOUT.
                snoozeMsg.timeoutIn(10000L)
                snoozeMsg.post()
            }
        }

        val removeSnooze = findViewById<Button>(R.id.remove_snooze_btn)
        removeSnooze.setOnClickListener {
            // Removing the snooze is done by snoozing until now plus 5,000 ms, so the incident
            // becomes active again almost at once.
            val millis: Long = 5000
            val befSystemTime = System.currentTimeMillis()
            val newSnoozeTimestamp = befSystemTime + millis

                analytics2.startSpan("SNOOZE_REQUEST_MESSAGE")
                // Unlike submit, this always uses the socket request, even when a token is
                // present.
                val snoozeMsg = VOSnoozeIncidentRequest(incidentId!!, newSnoozeTimestamp, object : VORequest.Callback {
                    override fun onError(errorCode: Int, message: String, requestMessage: VOMessage?, relatedMessage: Any?) {
                        logger4.debug("Error snoozing incident: $message code: $errorCode")

                        if (errorCode == VORequest.VOREQUEST_ERROR_TIMEOUT) {
                            analytics2.sendTimedEvent("SNOOZE_REQUEST_MESSAGE", "socketRequestResonse", "TIMEOUT")
                        } else {
                            analytics2.sendTimedEvent("SNOOZE_REQUEST_MESSAGE", "socketRequestResonse", "$errorCode")
                        }
                        // The error path also clears delayed push, reports RESULT_OK and finishes,
                        // so the caller gets the same result as on success.
                        SocketManager.getInstance().setPushDelayed(false)
                        setResult(Activity.RESULT_OK)
                        finish()
                    }

                    override fun onSuccess(requestMessage: VOMessage?, result: Any?) {
                        logger4.debug("Success snoozing incident")
                        SocketManager.getInstance().setPushDelayed(false)
                        analytics2.sendTimedEvent("SNOOZE_REQUEST_MESSAGE", "socketRequestResonse", "OK")
                        setResult(Activity.RESULT_OK)
                        finish()
                    }

                    override fun onEvent(eventCode: Int, message: String, relatedMessage: VOMessage, extraData: Any) {
                    }
                })
                snoozeMsg.timeoutIn(10000L)
                snoozeMsg.post()

        }

        // A snoozed incident keeps the same submit flow; only the button text becomes the update
        // string.
        if (isSnoozed) {
            submit.text = getString(R.string.update)
        }
    }

    /**
     * Runs on every resume, so coming back to this screen replaces any time the user had already
     * picked.
     */
    override fun onResume() {
        super.onResume()
        //set the time picker to 5 minutes after the current time
        val now = Date()
        val cal = Calendar.getInstance()
        cal.time  = now
        // Adding minutes rolls over the hour, so 23:58 becomes 00:03; only the hour and minute
        // reach the picker.
        cal.add(Calendar.MINUTE, 5)
        // The hour and minute setters exist from API 23; older devices use currentHour and
        // currentMinute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            timePicker!!.hour = cal[Calendar.HOUR_OF_DAY]
            timePicker!!.minute = cal[Calendar.MINUTE]
        } else {
            timePicker?.currentHour = cal[Calendar.HOUR_OF_DAY]
            timePicker?.currentMinute = cal[Calendar.MINUTE]
        }
    }

    /**
     * Builds a SnoozeActionService from the delivery Retrofit instance and posts the timestamp for
     * the token. The first lambda handles any HTTP response and the second handles a call that
     * failed without one. Each failure branch shows SnoozeFailedDialogFragment: confirm calls this
     * method again with the same arguments, and cancel clears delayed push, sets RESULT_OK and
     * finishes.
     */
    fun sendSnooze(timestampMillis: Long, token: String) {

        val retrofit = RestClient.createDeliveryRetrofit()
        val snoozeAction : SnoozeActionService= retrofit.create(SnoozeActionService::class.java)

        val call = snoozeAction.sendSnoozeAction(token, SnoozeRequestBody(timestampMillis))

        RestClient.enqueue(null, call, { _, response ->
            dismissProgress()
                if(response.isSuccessful) {
                    val resBody = response.body()

                    // A successful HTTP status can still carry SNOOZE_ERRORS; a non-empty map is
                    // handled as a failure, and a null message for the first key falls back to the
                    // Snooze Error text.
                    if(resBody?.SNOOZE_ERRORS != null && resBody.SNOOZE_ERRORS.keys.size > 0) { // only the first error is shown
                        ToastHelper.makeToast(this@SnoozeConfigurationActivity, resBody.SNOOZE_ERRORS.get(
                            resBody.SNOOZE_ERRORS.keys.first()
                        ) ?: "Snooze Error", Toast.LENGTH_SHORT).show()

                        SnoozeFailedDialogFragment.create(object : ConfirmListener {
                            override fun onConfirm() {
                                // The retry is posted to the main looper, so the new request
                                // starts on the main thread after this dialog callback returns.
                                Handler(Looper.getMainLooper()).post {
                                    sendSnooze(timestampMillis, token)
                                }
                            }

                            override fun onCancel() {
                                SocketManager.getInstance().setPushDelayed(false)
                                setResult(Activity.RESULT_OK)
                                finish()
                            }
                        }).show(supportFragmentManager, "snooze_failed")


                    } else {
                        // Reached on a 2xx response whose error map is null or empty.
                        ToastHelper.makeToast(this@SnoozeConfigurationActivity,
                            "OK, successfully Snoozed incident from the notification.", Toast.LENGTH_SHORT).show()

                        SocketManager.getInstance().setPushDelayed(false)
                        setResult(Activity.RESULT_OK)
                        finish()
                    }

                } else {
                    // A non-2xx status shows a generic toast and the same retry dialog as an error
                    // map.
                    val err = response.code()
                    val failDetails = response.errorBody()

                    Toast.makeText(this@SnoozeConfigurationActivity,
                        "Failed to SNOOZE incidents from the notification...", Toast.LENGTH_SHORT).show()

                    SnoozeFailedDialogFragment.create(object: ConfirmListener {
                        override fun onConfirm() {
                            Handler(Looper.getMainLooper()).post {
                                sendSnooze(timestampMillis, token)
                            }
                        }

                        override fun onCancel() {
                            SocketManager.getInstance().setPushDelayed(false)
                            setResult(Activity.RESULT_OK)
                            finish()
                        }
                    }
                    ).show(supportFragmentManager, "snooze_failed")

                }
           },
           { _, _ ->
            dismissProgress()

                 // Reached when no HTTP response was received; the dialog offers the same retry
                 // and cancel as the other failure branches.
                 SnoozeFailedDialogFragment.create(object : ConfirmListener {
                     override fun onConfirm() {
                         Handler(Looper.getMainLooper()).post {
                             sendSnooze(timestampMillis, token)
                         }
                     }

                     override fun onCancel() {
                         SocketManager.getInstance().setPushDelayed(false)
                         setResult(Activity.RESULT_OK)
                         finish()
                     }
                 }).show(supportFragmentManager, "snooze_failed")

                 Toast.makeText(this@SnoozeConfigurationActivity,
                     "Failed to snooze incidents from the notification...", Toast.LENGTH_SHORT).show()
           }
        )
    }
}
