/*
 * Fetches one user's upcoming on-call and off-call times and current takes through a blocking REST
 * call, and turns the JSON body into serializable result entries. VOWebSocket_send builds a
 * Retrofit ScheduleService, runs getNextOnCall, maps the NextOnCall body into a NextOnCallResult,
 * and reports through the fireOnSuccess or fireOnError callbacks inherited from VORequest. The
 * value it returns is the requestState field as the branches leave it. VOWebSocket_processMessage
 * ignores incoming messages, so this request finishes only inside send.
 */
package com.quabero.androidclient.networking.vomessage

import app.activation.RestClient
import app.settings.FilterPrefs
import com.fasterxml.jackson.databind.ObjectMapper
import com.quabero.androidclient.networking.rest.RestUtil
import com.quabero.androidclient.networking.rest.ScheduleService
import com.quabero.androidclient.networking.rest.json.calendar.NextOnCall
import org.joda.time.DateTime
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.IOException
import java.io.Serializable

class VONextOnCallRequest(
    // The account to retrieve on-call for.
    private val mForUserId: String,
    callback: Callback
) :
    VORequest(
        null,
        Transience.RESENDPERSISTENT,
        callback
    ) {
    /**
     * One team and policy pair with its time kept twice, as a Joda DateTime and as the raw
     * epoch-millisecond number it was built from.
     */
    class NextOnCallEntry(
        var teamID: String,
        var teamName: String,
        var policyID: String,
        var policyName: String,
        var onCallDateTime: DateTime,
        var onCallDateTimeNumber: Long
    ) : Serializable

    /**
     * endTime and endTimeNumber can disagree: a raw end time of 0 gives a null endTime but an
     * endTimeNumber of 0, because only the DateTime is dropped for values of zero or below.
     */
    class CurrentTakeEntry(
        var teamID: String,
        var teamName: String,
        var policyID: String,
        var policyName: String,
        var originalUser: String,
        var overrideUser: String,
        var endTime: DateTime?,
        var endTimeNumber: Long?
    ) : Serializable

    /**
     * The lists start empty, so a body with a missing section yields an empty list here rather
     * than null.
     */
    class NextOnCallResult : Serializable {
        var nextOnCalls: ArrayList<NextOnCallEntry> = ArrayList()
        var nextOffCalls: ArrayList<NextOnCallEntry> = ArrayList()
        var currentTakes: ArrayList<CurrentTakeEntry> = ArrayList()
    }

    public override fun VOWebSocket_send(mapper: ObjectMapper): RequestState {
        // The state stays WAITING_FOR_RESPONSE unless a successful response has a non-null body or
        // the status is a failure. An empty body or an IOException return it unchanged.
        requestState = RequestState.WAITING_FOR_RESPONSE
        // A new Retrofit client is built on every send, using the current endpoint, the shared
        // RestClient call factory, the user's credentials, the target user id and
        // FilterPrefs.companyId.
        val nextOnCallRest = Retrofit.Builder().baseUrl(RestUtil.getEndPoint())
            .addConverterFactory(GsonConverterFactory.create())
            .callFactory(RestClient.callFactory)
            .build().create(
                ScheduleService::class.java
            )
            .getNextOnCall(RestUtil.getUserAuthenticationCredentials(), mForUserId, FilterPrefs.companyId)
        // Only header names are logged, so credential values stay out of the log.
        LOG.debug(
            "NextOnCall REST request... \n"
                    + "method: " + nextOnCallRest.request().method + "\n"
                    + "headers: " + nextOnCallRest.request().headers.names() + "\n"
                    + "url: " + nextOnCallRest.request().url
        )
        try {
            // execute() is synchronous, so the calling thread blocks until a response arrives or
            // an IOException is thrown.
            val response = nextOnCallRest.execute()
            if (response.isSuccessful) {
                val result = NextOnCallResult()
                val nextOnCall: NextOnCall? = response.body()
                if (nextOnCall != null) {
                    val nextOnCallEntries = nextOnCall.nextOnCall
                    if (nextOnCallEntries != null) {
                        for (entry in nextOnCallEntries) {
                            val date = entry.`when`
                            // A timestamp of zero or less is treated as absent: for example, when
                            // = 0 gives a null dateTime and the entry is skipped, so nextOnCalls
                            // holds only entries with a positive time.
                            val dateTime = if (date > 0) DateTime(date) else null
                            if (dateTime != null) {
                                result.nextOnCalls.add(
                                    NextOnCallEntry(
                                        entry.slug,
                                        entry.name,
                                        entry.policySlug,
                                        entry.policyName,
                                        dateTime,
                                        date
                                    )
                                )
                            }
                        }
                    }
                    val nextOffCallEntries = nextOnCall.nextOffCall
                    if (nextOffCallEntries != null) {
                        for (entry in nextOffCallEntries) {
                            val date = entry.`when`
                            // Off-call entries follow the same rule, so one with a non-positive
                            // time is left out of nextOffCalls.
                            val dateTime = if (date > 0) DateTime(date) else null
                            if (dateTime != null) {
                                result.nextOffCalls.add(
                                    NextOnCallEntry(
                                        entry.slug,
                                        entry.name,
                                        entry.policySlug,
                                        entry.policyName,
                                        dateTime,
                                        date
                                    )
                                )
                            }
                        }
                    }
                    val takes = nextOnCall.currentTakes
                    if (takes != null) {
                        for (take in takes) {
                            val date = take.endTime
                            // Unlike the two lists above, a take is kept even without a positive
                            // end time; only its DateTime becomes null.
                            val dateTime = if (date > 0) DateTime(date) else null
                            result.currentTakes.add(
                                CurrentTakeEntry(
                                    take.slug,
                                    take.name,
                                    take.policySlug,
                                    take.policyName,
                                    take.originalUser,
                                    take.overrideUser,
                                    dateTime,
                                    date
                                )
                            )
                        }
                    }
                    // The first argument passed to the success callback is null and the filled
                    // result is the second.
                    fireOnSuccess(null, result)
                    requestState = RequestState.COMPLETE
                }
            } else {
                val code = response.code()
                val error = response.errorBody()
                var errorBody: String? = null
                try {
                    // The error body can be read only once, so its text is captured here just for
                    // the log line.
                    errorBody = error!!.string()
                } catch (e: IOException) {
                    // ignore, we will just log null
                }
                LOG.error(
                    "NextOnCall REST failed with response code: "
                            + code + " and error-body: " + errorBody
                )
                // For a non-success status, the code and body appear only in the log; the callback
                // receives the generic unknown error code and a fixed message.
                requestState = RequestState.FAILED
                fireOnError(VORequest.VOREQUEST_ERROR_UNKNOWN, "Error fetching next on-call", null, null)
            }
        } catch (e: IOException) {
            // A failed connection or read sends the same error to the callback as a bad status,
            // but requestState is not set to FAILED here.
            LOG.error("NextOnCall REST call failed", e)
            fireOnError(VORequest.VOREQUEST_ERROR_UNKNOWN, "Error fetching next on-call", null, null)
        }
        return requestState
    }

    override fun VOWebSocket_processMessage(message: VOMessage, mapper: ObjectMapper): RequestState {
        // Every incoming message leaves the request waiting, because the whole exchange happens in
        // VOWebSocket_send.
        return RequestState.WAITING_FOR_RESPONSE
    }

    companion object {
        private val LOG: Logger = LoggerFactory.getLogger(VONextOnCallRequest::class.java)
    }
}
