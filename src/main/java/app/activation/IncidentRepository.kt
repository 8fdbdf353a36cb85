/*
 * Fetches correlated and similar incidents for one incident over Retrofit, and rebuilds an
 * incident record from a local database cursor row. Both fetch methods send the user credentials,
 * company id and incident id. Each reports back through a success callback with the parsed body or
 * a failure callback with a message that may be null. Calls are enqueued, so the methods return at
 * once and the callbacks run later. fromCursor is synchronous and reads every listed column from
 * the cursor's current row.
 */
package app.activation

import android.database.Cursor
import app.settings.FilterPrefs
import com.quabero.androidclient.networking.rest.AckData
import com.quabero.androidclient.networking.rest.CorrelatedIncidentsResponse
import com.quabero.androidclient.networking.rest.IncidentInfo
import com.quabero.androidclient.networking.rest.IncidentService
import com.quabero.androidclient.networking.rest.Policy
import com.quabero.androidclient.networking.rest.RestUtil
import com.quabero.androidclient.networking.rest.SimilarIncidentsResponse
import com.quabero.androidclient.networking.rest.Team
import com.quabero.androidclient.networking.rest.TeamPolicyPaged
import com.quabero.androidclient.networking.rest.UserPaging
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object IncidentRepository {

    /**
     * One of success or failure is called per request.
     */
    fun fetchCorrelatedIncidents(
        incidentId: String,
        success: (CorrelatedIncidentsResponse) -> Unit,
        failure: (String?) -> Unit
    ) {
        val service = RestClient.createRetrofit().create(IncidentService::class.java)
        service.getCorrelatedIncidents(
            RestUtil.getUserAuthenticationCredentials(),
            FilterPrefs.getCompanyId(),
            incidentId
        ).enqueue(object : Callback<CorrelatedIncidentsResponse> {
            override fun onResponse(call: Call<CorrelatedIncidentsResponse>, response: Response<CorrelatedIncidentsResponse>) {
                // A 2xx reply with no body still counts as failure, passing whatever error body
                // text exists, possibly null.
                if (response.isSuccessful) {
                    response.body()?.let { success(it) }
                        ?: failure(response.errorBody()?.string())
                } else {
                    // Non-2xx replies are read as JSON with an "error" field; text that is not
                    // JSON or lacks that key yields a null message.
                    val error = try {
                        JSONObject(response.errorBody()?.string()).getString("error")
                    } catch (e: JSONException) { null }
                    failure(error)
                }
            }

            // Network or conversion errors end here with the throwable's message, which may be
            // null.
            override fun onFailure(call: Call<CorrelatedIncidentsResponse>, t: Throwable) {
                failure(t.message)
            }
        })
    }

    /**
     * Same flow as fetchCorrelatedIncidents, but for similar incidents and their response type.
     */
    fun fetchSimilarIncidents(
        incidentId: String,
        success: (SimilarIncidentsResponse) -> Unit,
        failure: (String?) -> Unit
    ) {
        val service = RestClient.createRetrofit().create(IncidentService::class.java)
        service.getSimilarIncidents(
            RestUtil.getUserAuthenticationCredentials(),
            FilterPrefs.getCompanyId(),
            incidentId
        ).enqueue(object : Callback<SimilarIncidentsResponse> {
            override fun onResponse(call: Call<SimilarIncidentsResponse>, response: Response<SimilarIncidentsResponse>) {
                if (response.isSuccessful) {
                    response.body()?.let { success(it) }
                        ?: failure(response.errorBody()?.string())
                } else {
                    val error = try {
                        JSONObject(response.errorBody()?.string()).getString("error")
                    } catch (e: JSONException) { null }
                    failure(error)
                }
            }

            override fun onFailure(call: Call<SimilarIncidentsResponse>, t: Throwable) {
                failure(t.message)
            }
        })
    }

    /**
     * Fields that have no column here are passed as null, empty lists or empty strings.
     */
    fun fromCursor(cursor: Cursor): IncidentInfo {
        // Paged columns hold comma-separated lists; '#' characters are stripped before splitting.
        val teamsPagedTexts = cursor.getString(cursor.getColumnIndex("team_names_paged"))
        // Splits on a comma followed by a space; dropLastWhile removes the trailing empty piece,
        // so an empty column gives zero teams rather than one blank name.
        val teamsPaged = teamsPagedTexts.replace("#", "").split(", ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

        val policiesPagedTexts = cursor.getString(cursor.getColumnIndex("policies_paged"))
        val policiesPaged = policiesPagedTexts.replace("#", "").split(", ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

        val teamPolicyPagedList = ArrayList<TeamPolicyPaged>()
        // Builds one entry per policy, paired with the team at the same position, with the flag
        // true and empty ids. With policies P1, P2, P3 and teams T1, T2, the third entry gets team
        // name "" and any teams beyond the policy count are dropped.
        for (i in policiesPaged.indices) {
            val teamName = if (i > teamsPaged.size - 1) "" else teamsPaged[i]
            val teamPolicyPaged = TeamPolicyPaged(true, Policy(policiesPaged[i], ""), Team(teamName, ""))
            teamPolicyPagedList.add(teamPolicyPaged)
        }

        // Arguments are positional and must follow the IncidentInfo constructor's order.
        // incident_name text is parsed as Int, so non-numeric text throws NumberFormatException.
        // Users and acked-by names split on a bare comma, unlike teams and policies, so with ", "
        // separators they keep a leading space. Integer flag columns become true when above zero.
        // snoozed_until supplies both the snooze time and, when positive, the snoozed flag.
        return IncidentInfo(
            cursor.getString(cursor.getColumnIndex("incident_name")).toInt(),
            cursor.getLong(cursor.getColumnIndex("incident_timestamp")),
            null,
            null,
            cursor.getString(cursor.getColumnIndex("entity_id")),
            cursor.getString(cursor.getColumnIndex("host")),
            cursor.getString(cursor.getColumnIndex("service")),
            cursor.getString(cursor.getColumnIndex("current_alert_phase")),
            cursor.getInt(cursor.getColumnIndex("incident_annotation_count")),
            cursor.getInt(cursor.getColumnIndex("alert_count")),
            null,
            ArrayList(cursor.getString(cursor.getColumnIndex("users_paged")).replace("#", "")
                .split(",".toRegex()).dropLastWhile { it.isEmpty() }.map { UserPaging(it, "", 0L) }),
            teamPolicyPagedList, cursor.getString(cursor.getColumnIndex("monitor_type")),
            cursor.getString(cursor.getColumnIndex("monitor_name")),
            null,
            cursor.getLong(cursor.getColumnIndex("resolved_at")),
            cursor.getLong(cursor.getColumnIndex("ack_timestamp")),
            cursor.getString(cursor.getColumnIndex("ack_user")),
            arrayListOf(),
            AckData(
                cursor.getInt(cursor.getColumnIndex("multi_responder_acks_expected")),
                cursor.getInt(cursor.getColumnIndex("multi_responder_acks_received")),
                ArrayList(cursor.getString(cursor.getColumnIndex("multi_responder_acked_by"))
                    .replace("#", "").split(",".toRegex()).dropLastWhile { it.isEmpty() })
            ),
            cursor.getInt(cursor.getColumnIndex("is_multi_responder")) > 0,
            cursor.getInt(cursor.getColumnIndex("is_muted")) > 0,
            cursor.getLong(cursor.getColumnIndex("snoozed_until")),
            cursor.getLong(cursor.getColumnIndex("snoozed_until")) > 0
        )
    }
}
