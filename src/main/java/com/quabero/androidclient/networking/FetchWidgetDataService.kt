/*
 * Fetches the user's next on-call shift for one home-screen widget and sends a ready-made sentence
 * plus its start time to VOAppWidgetProvider as a broadcast. Each work item goes through
 * onHandleWork, which stores the widget id in the appWidgetId field, and then loadNextOnCall,
 * which sends the schedule request asynchronously. loadNextOnCall copies the widget id into a
 * local first, so the reply is routed to the widget that asked for it. Each callback sends one
 * broadcast, whether a shift was found, none was found, the HTTP call failed or the transport
 * failed, and the time is 0 when there is no shift to show.
 */
package com.quabero.androidclient.networking

import app.activation.RestClient
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.util.Log
import androidx.core.app.JobIntentService
import com.quabero.androidclient.data.VOAppWidgetProvider
import com.quabero.androidclient.networking.rest.RestUtil
import com.quabero.androidclient.networking.rest.ScheduleService
import com.quabero.androidclient.networking.rest.json.calendar.NextOnCall
import com.quabero.androidclient.networking.rest.json.calendar.OnCall
import app.common.IncidentUiHelper
import org.joda.time.DateTime
import org.slf4j.LoggerFactory
import retrofit2.Call
import retrofit2.Response
import app.settings.FilterPrefs
import java.util.Locale

class FetchWidgetDataService : JobIntentService() {

    /**
     * Starts at 0 and is only overwritten when an incoming intent carries EXTRA_APPWIDGET_ID, so
     * an intent without it reuses the id left by an earlier work item.
     */
    private var appWidgetId: Int = 0

    /**
     * Sorts entries by ascending `when`, so the first match found in the sorted list is also the
     * earliest one.
     */
    class OnCallComparator : Comparator<OnCall> {
        override fun compare(lhs: OnCall, rhs: OnCall): Int {
            return compareValues(lhs.`when`, rhs.`when`)
        }
    }


    /**
     * Runs at construction, before any work is handled, so it always logs the initial 0.
     */
    init {
        Log.d("AppWidgetId", appWidgetId.toString())
    }

    private val logger = LoggerFactory.getLogger(FetchWidgetDataService::class.java)

    /**
     * Sends a broadcast to VOAppWidgetProvider with the text and time retrieved from the
     * API for this widget.
     */
    private fun sendWidgetBroadcast(widgetText: String?, whenMillis: Long?) {
        sendWidgetBroadcast(widgetText, whenMillis, this.appWidgetId)
    }

    private fun sendWidgetBroadcast(widgetText: String?, whenMillis: Long?, widgetId: Int) {
        val extraWidgetText = widgetText

        // The intent is explicit, so it reaches VOAppWidgetProvider by component and does not
        // depend on an intent filter.
        val intent = Intent(this, VOAppWidgetProvider::class.java)
        intent.setAction("com.quabero.androidclient.data.VOAppWidgetProvider.action.ACTION_WIDGET_DATA_FETCHED")
        intent.putExtra("com.quabero.androidclient.data.VOAppWidgetProvider.extra.NEXT_ON_CALL_WIDGET_TEXT_EXTRA", extraWidgetText)
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
        intent.putExtra("com.quabero.androidclient.data.VOAppWidgetProvider.extra.NEXT_ON_CALL_WIDGET_TIME_EXTRA", whenMillis)
        sendBroadcast(intent)
    }

    private fun loadNextOnCall() {
        // Captured before the asynchronous call, so if another onHandleWork changes the field
        // before the reply arrives, the reply still goes to this widget.
        val widgetId = this.appWidgetId
        val retrofit = RestClient.createRetrofit()
        val nextOnCallService = retrofit.create(ScheduleService::class.java)
        val token = RestUtil.getUserAuthenticationCredentials()

        val call = nextOnCallService.getNextOnCall(token, FilterPrefs.getUsername(), FilterPrefs.getCompanyId())

        // The first callback gets any HTTP response, including error codes, so it checks
        // isSuccessful itself; the second handles a thrown failure.
        RestClient.enqueue(null, call, { call: Call<NextOnCall>, response: Response<NextOnCall> ->
            var nextOnCall: String?
            val sb = StringBuilder()
            // Stays 0 unless a shift is found, so the "not scheduled" and "failed" texts are
            // broadcast with time 0.
            var whens: Long = 0L
            if (response.isSuccessful) {
                val onCalls = response.body()
                // A null body or a null list becomes empty; for example, times [5000, -1, 3000, 0]
                // sort to [-1, 0, 3000, 5000] and the entry at 3000 is picked.
                val list: List<OnCall> = onCalls?.nextOnCall?.sortedWith(OnCallComparator()).orEmpty()
                var complete = false
                // The earliest entry with a positive time is considered
                val o = list.firstOrNull { it.`when` > 0 }
                // A zero or negative time counts as no schedule, so such entries are skipped.
                if (o != null && o.`when` > 0) {
                    val nextOnCallDate = DateTime(o.`when`)
                    whens = o.`when`

                    sb.append("You will be on-call ")
                    // The ordinal suffix is placed inside the quoted literal along with " at", so
                    // it prints as text rather than being read as pattern letters; with "th" the
                    // pattern becomes EEEE, MMMM d'th at' h:mm a, using day and month names from
                    // the default locale.
                    sb.append(
                        nextOnCallDate.toString(
                            "EEEE, MMMM d'" + IncidentUiHelper.getOrdinalSuffix(nextOnCallDate.dayOfMonth) + " at' h:mm a",
                            Locale.getDefault()
                        )
                    )
                    sb.append(" for ")
                    sb.append(o.name)
                    sb.append(".")
                    complete = true
                }
                // Also covers an empty list and a list with only zero or negative times.
                if (!complete) {
                    logger.debug("NextOnCall REST succeeded: <ok, but there no no-null 'whens'...>")
                    sb.append("You are not scheduled to be on-call in the next 60 days for ")
                        .append(FilterPrefs.getCompanyId())
                        .append(".")
                }
            } else {
                //no payload
                sb.append("Failed to retrieve on-call information.")
            }
            nextOnCall = sb.toString()
            sendWidgetBroadcast(nextOnCall, whens, widgetId)
        }, { call: Call<NextOnCall>, t: Throwable ->

            logger.error("NextOnCall REST failed with error: " + t.message)
            sendWidgetBroadcast("Error finding next on-call schedule.  Click here to refresh.", 0L, widgetId)
        })
    }



    /**
     * Handle incoming asynchronous data-fetching requests
     *
     * @param intent the intent that carries the extras used to guide the data-fetch
     */
    override fun onHandleWork(intent: Intent) {
        if (intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
            this.appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0)
        }
        loadNextOnCall()

    }
}
