/*
 * Receives the outcome of an incident details request made by AlertDetailsFragment. On error it
 * logs, records a timed analytics event carrying TIMEOUT or the numeric code, and shows the
 * fragment's no-details warning. On success it passes the reply to the fragment for display. It
 * then collects five entity fields from the VO incident details and gives them to the host
 * activity if that is an IncidentDetailActivity. Finally it records an OK event.
 */
package app.teams

import androidx.fragment.app.FragmentActivity
import com.quabero.androidclient.IncidentDetailActivity
import com.quabero.androidclient.common.VOAnalytics
import com.quabero.androidclient.networking.vomessage.IncidentDetailReplyVOMessage
import com.quabero.androidclient.networking.vomessage.VOMessage
import com.quabero.androidclient.networking.vomessage.VORequest

class IncidentDetailCallback(
    private val incidentId: Long,
    private val analytics: VOAnalytics,
    private val fragment: AlertDetailsFragment
) : VORequest.Callback {

    override fun onError(
        code: Int,
        message: String,
        requestMessage: VOMessage?,
        extra: Any?
    ) {
        AlertDetailsFragment.logger.debug("Failed to get incident details for: $incidentId")

        // A timeout is reported as TIMEOUT and any other error by its numeric code, for example
        // "500".
        if (code == VORequest.VOREQUEST_ERROR_TIMEOUT) {
            analytics.sendTimedEvent(
                "INCIDENT_DETAIL_REQUEST_MESSAGE",
                "socketRequestResonse",
                "TIMEOUT"
            )
        } else {
            analytics.sendTimedEvent(
                "INCIDENT_DETAIL_REQUEST_MESSAGE",
                "socketRequestResonse",
                "${code}"
            )
        }

        // Hides the spinner and shows the warning.
        AlertDetailsFragment.setVisibilityState(fragment, false)
    }

    override fun onSuccess(message: VOMessage?, extra: Any?) {
        if (message is IncidentDetailReplyVOMessage) {
            // The fragment displays the reply before the entity fields are collected.
            AlertDetailsFragment.dispatchIncidentDetailsReply(fragment, message)
            // Each of the five keys is always present. A missing VO map or a missing value gives
            // "".
            val entityData: HashMap<String, String> = HashMap()
            var data =
                message.PAYLOAD?.VO_INCIDENT_DETAILS?.get("entity_id")
                    ?: ""
            entityData.put("entity_id", data)
            data =
                message.PAYLOAD?.VO_INCIDENT_DETAILS?.get(
                    "entity_display_name"
                ) ?: ""
            entityData.put("entity_display_name", data)
            data =
                message.PAYLOAD?.VO_INCIDENT_DETAILS?.get("host_name") ?: ""
            entityData.put("host_name", data)
            data =
                message.PAYLOAD?.VO_INCIDENT_DETAILS?.get(
                    "monitoring_tool"
                ) ?: ""
            entityData.put("monitoring_tool", data)
            data =
                message.PAYLOAD?.VO_INCIDENT_DETAILS?.get("routing_key") ?: ""
            entityData.put("routing_key", data)
            // The activity is null when the fragment is detached. Other host types do not get the
            // parameters.
            val activity: FragmentActivity? = fragment.activity
            if (activity is IncidentDetailActivity) {
                (activity as IncidentDetailActivity?)!!.setSuggestedRespondersUrlParams(
                    entityData
                )
            }
            // Sent only for an IncidentDetailReplyVOMessage. Other success messages record no
            // event.
            analytics.sendTimedEvent(
                "INCIDENT_DETAIL_REQUEST_MESSAGE",
                "socketRequestResonse",
                "OK"
            )
        }
    }

    /**
     * Events are ignored.
     */
    override fun onEvent(
        eventCode: Int,
        message: String,
        relatedMessage: VOMessage,
        extraData: Any
    ) {

    }
}
