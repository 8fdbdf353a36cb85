package app.teams

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import adapters.AnnotationAdapter
import com.quabero.androidclient.R
import com.quabero.androidclient.common.VOAnalytics
import com.quabero.androidclient.networking.vomessage.AlertDetailReplyVOMessage
import com.quabero.androidclient.networking.vomessage.IncidentDetailReplyVOMessage
import com.quabero.androidclient.networking.vomessage.VOAlertDetailsRequest
import com.quabero.androidclient.networking.vomessage.VOIncidentDetailsRequest
import com.quabero.androidclient.networking.vomessage.VOMessage
import com.quabero.androidclient.networking.vomessage.VORequest
import org.apache.commons.lang3.StringUtils
import org.slf4j.LoggerFactory

class AnnotationListFragment : BaseCursorFragment() {

    private var incidentId: String? = null
    private var alertUUID: String? = null
    private var alertDetailsRequest: VOAlertDetailsRequest? = null
    private var incidentDetailsRequest: VOIncidentDetailsRequest? = null
    private var progressLayout: LinearLayout? = null
    private var noAnnotationsWarning: TextView? = null
    private var annotationsRecyclerView: RecyclerView? = null
    private var linearLayout: LinearLayout? = null

    /**
     * Keeps only entries whose key passes the prefix check; a key that fails to split into at
     * least three parts is logged and skipped, so one bad entry never drops the rest.
     */
    private fun addAnnotation(list: ArrayList<ArrayList<String>>, entry: MutableMap.MutableEntry<String, String>) {
        if (StringUtils.startsWith(entry.key, "vo_annotate.")) {
            try {
                // Keys look like "vo_annotate.<type>.<name>"
                val parts = StringUtils.split(entry.key, ".", 3)
                // Row order is fixed as name, value, then the converted type. For example,
                // "vo_annotate.u.Runbook" gives name "Runbook" and type from "u".
                val annoData = ArrayList<String>(3)
                annoData.add(parts[2])
                annoData.add(entry.value)
                annoData.add(StringUtils.lowerCase(parts[1]))
                list.add(annoData)
            } catch (e: Exception) {
                logger.debug("Failed to parse annotation: ${entry.key}")
            }
        }
    }

    /**
     * Progress is always hidden. This never hides the list or the warning, so whichever is shown
     * stays shown. Before onCreateView has run the views are absent and nothing changes here;
     * onCreateView then shows the warning when no request was sent.
     */
    private fun updateVisibility(visible: Boolean) {
        progressLayout?.visibility = View.GONE
        if (visible) {
            annotationsRecyclerView?.visibility = View.VISIBLE
        } else {
            noAnnotationsWarning?.visibility = View.VISIBLE
        }
    }

    private fun showAlertDetails(message: AlertDetailReplyVOMessage) {
        val list = arrayListOf<ArrayList<String>>()
        // A missing payload or details map leaves the list empty, which shows the warning.
        val entries = message.PAYLOAD?.ALERT_DETAILS?.entries
        entries?.let {
            for (entry in it) {
                addAnnotation(list, entry)
            }
        }

        // Show the annotations found, if any
        val visible = !list.isEmpty()
        if (visible) {
            // The adapter is only set while attached to an activity, but the visibility update
            // runs either way.
            activity?.let {
                annotationsRecyclerView?.adapter = AnnotationAdapter(list, it)
            }
        }
        updateVisibility(visible)
    }

    private fun showIncidentDetails(message: IncidentDetailReplyVOMessage) {
        val list = arrayListOf<ArrayList<String>>()
        val entries = message.PAYLOAD?.INCIDENT_DETAILS?.entries
        entries?.let {
            for (entry in it) {
                addAnnotation(list, entry)
            }
        }

        // Show the annotations found, if any
        val visible = !list.isEmpty()
        if (visible) {
            activity?.let {
                annotationsRecyclerView?.adapter = AnnotationAdapter(list, it)
            }
        }
        updateVisibility(visible)
    }

    private fun requestAlertDetails() {
        if (StringUtils.isNotEmpty(alertUUID)) {
            // Kept in a field so the request can be abandoned when the fragment is torn down.
            alertDetailsRequest = VOAlertDetailsRequest(alertUUID!!, object : VORequest.Callback {
                override fun onError(code: Int, message: String, relatedMessage: VOMessage?, context: Any?) {
                    logger.debug("Failed to get alert details for: ${alertUUID!!}")
                    updateVisibility(false)
                }

                override fun onSuccess(message: VOMessage?, context: Any?) {
                    // Replies of any other type are ignored and leave the progress view showing.
                    if (message !is AlertDetailReplyVOMessage) return
                    showAlertDetails(message)
                }

                override fun onEvent(event: Int, message: String, relatedMessage: VOMessage, extraData: Any) {}
            })
            alertDetailsRequest?.post()
        } else {
            logger.debug("Blank UUID incident id = $alertUUID")
            updateVisibility(false)
        }

    }

    private fun requestIncidentDetails() {
        if (incidentId?.toLongOrNull() != null) {
            // The span name started here must match the one sent below, or the timed event has no
            // start.
            var analytics = VOAnalytics.getInstance()
            analytics.startSpan("socketRequestResonse")
            // The id was checked above to parse as a Long.
            incidentDetailsRequest = VOIncidentDetailsRequest(incidentId!!.toLong(), object : VORequest.Callback {
                override fun onError(code: Int, message: String, relatedMessage: VOMessage?, context: Any?) {
                    logger.debug("Failed to get incident details for: ${incidentId!!}")
                    if(code == VORequest.VOREQUEST_ERROR_TIMEOUT)
                        analytics.sendTimedEvent("socketRequestResonse", "socketRequestResonse", "TIMEOUT")
                    else
                        analytics.sendTimedEvent("socketRequestResonse", "socketRequestResonse", "${code}")
                    updateVisibility(false)
                }

                override fun onSuccess(message: VOMessage?, context: Any?) {
                    if (message !is IncidentDetailReplyVOMessage) return
                    showIncidentDetails(message)
                    analytics.sendTimedEvent("socketRequestResonse", "socketRequestResonse", "OK")
                }

                override fun onEvent(event: Int, message: String, relatedMessage: VOMessage, extraData: Any) {}
            })
            // The timeout is set before post so it applies to this request.
            incidentDetailsRequest?.timeoutIn(10000)
            incidentDetailsRequest?.post()
        } else {
            logger.debug("Blank incident id = $incidentId")
            updateVisibility(false)
        }

    }

    /**
     * Reads the fragment arguments and requests the incident or alert details they name.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // An incident id takes precedence. The alert UUID is only read when no incident id was
        // given. Without arguments nothing is requested and progress stays shown.
        arguments?.let {
            // Check for and determine if an incident ID or alert UUID was provided
            incidentId = it.getString(INCIDENT_ID_KEY)
            if (incidentId != null) {
                requestIncidentDetails()
            } else {
                alertUUID = it.getString(ALERT_UUID_KEY)
                requestAlertDetails()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val fragmentView = inflater.inflate(R.layout.fragment_annotation_list, container, false)
        progressLayout = fragmentView.findViewById<View>(R.id.progress_ll) as LinearLayout
        noAnnotationsWarning = fragmentView.findViewById<View>(R.id.no_anno_warning_tv) as TextView
        annotationsRecyclerView = fragmentView.findViewById<View>(R.id.anno_rv) as RecyclerView
        annotationsRecyclerView?.layoutManager = LinearLayoutManager(context)
        linearLayout = fragmentView.findViewById<LinearLayout>(R.id.linear_layout)
        // A blank or non-numeric id sent no request from onCreate, so the warning is shown here.
        if (arguments != null && alertDetailsRequest == null && incidentDetailsRequest == null) updateVisibility(false)
        return fragmentView
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels pending alert and incident requests and clears them so each is abandoned at most once.
        alertDetailsRequest?.let {
            it.abandon()
            alertDetailsRequest = null
        }
        incidentDetailsRequest?.let {
            it.abandon()
            incidentDetailsRequest = null
        }
    }

    companion object {

        private val logger = LoggerFactory.getLogger(AnnotationListFragment::class.java)

        /**
         * These strings are the argument bundle keys that onCreate reads back, so they must not change
         * independently.
         */
        private const val INCIDENT_ID_KEY = "com.quabero.annotationlistfragment.incidentid"
        private const val ALERT_UUID_KEY = "com.quabero.annotationlistfragment.vouuid"

        /**
         * Create a new annotation list fragment and associate the given argument with it so that it can be retrieved
         * later.
         *
         * @return The fragment
         */
        private fun newFragment(argName : String, value : String) : AnnotationListFragment {
            // Each fragment carries exactly one of the two keys.
            val fragment = AnnotationListFragment()
            val bundle = Bundle()
            bundle.putString(argName, value)
            fragment.arguments = bundle
            return fragment
        }

        /**
         * Create a new fragment that shows the annotations of an incident.
         *
         * @param incidentID - incident id to be associated with the fragment
         */
        fun newInstanceForIncident(incidentID: String): AnnotationListFragment {
            return newFragment(INCIDENT_ID_KEY, incidentID)
        }

        /**
         * Create a new fragment that shows the annotations of an alert.
         *
         * @param alertUUID - alert uuid to be associated with the fragment
         */
        fun newInstanceForAlert(alertUUID: String)  : AnnotationListFragment {
            return newFragment(ALERT_UUID_KEY, alertUUID)
        }
    }
}
