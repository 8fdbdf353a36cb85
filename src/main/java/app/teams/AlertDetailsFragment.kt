/*
 * Fetches the details of either one incident or one alert and shows them as formatted key/value
 * text in a fragment. The arguments choose the mode. onCreate sends the matching request, onStop
 * abandons any pending one, and onStart sends it again if the spinner is still showing. Replies
 * come back through the companion's dispatch functions into the two handle*Reply methods. These
 * split the payload into organized VO fields and loose fields, then bindDetails renders them. Both
 * maps are kept in fields, so the blank-field toggle can re-render without a new request.
 */
package app.teams

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.util.Linkify
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.quabero.androidclient.R
import com.quabero.androidclient.common.VOAnalytics
import com.quabero.androidclient.networking.vomessage.AlertDetailReplyVOMessage
import com.quabero.androidclient.networking.vomessage.IncidentDetailReplyVOMessage
import com.quabero.androidclient.networking.vomessage.VOAlertDetailsRequest
import com.quabero.androidclient.networking.vomessage.VOIncidentDetailsRequest
import com.quabero.androidclient.networking.vomessage.VOMessage
import com.quabero.androidclient.networking.vomessage.VORequest
import app.common.PayloadFormatter
import app.settings.Feature
import app.settings.FilterPrefs
import links.LinkHandler
import org.apache.commons.lang3.StringUtils
import java.util.TreeMap
import org.slf4j.LoggerFactory

/**
 * The reply handlers and updateVisibility are private, so callbacks outside the class reach them
 * only through the companion functions.
 */
class AlertDetailsFragment : BaseCursorFragment() {

    /**
     * Read from the arguments only when no incident id is given. requestAlertDetails skips the
     * request when it is null or empty.
     */
    private var alertDetailsUuid: String? = null
    /**
     * Holds the raw argument string. requestIncidentDetails parses it as a Long, and onStart uses
     * its presence to pick incident mode.
     */
    private var incidentId: String? = null
    /**
     * Non-null from creation until onStop abandons it. onStart reads null here as meaning no
     * request is pending.
     */
    private var alertDetailsRequest: VOAlertDetailsRequest? = null
    private var incidentDetailsRequest: VOIncidentDetailsRequest? = null
    private var nullFieldsButton: Button? = null
    /** plain (non-VO) loose fields */
    private var nonVoAlertDetailsView: TextView? = null
    /** organized VO fields */
    private var voAlertDetailsView: TextView? = null
    /**
     * Shown only together with voAlertDetailsView, in the organized branch of bindDetails.
     */
    private var voFieldsView: TextView? = null

    /**
     * Sorted by key because it is a TreeMap. The incident handler adds an INCIDENT_ID entry to it.
     */
    private var voAlertDetails: TreeMap<String, String>? = null
    /**
     * The loose fields from the last reply. When the reply has a VO map, the keys already in that
     * map are removed.
     */
    private var alertDetails: Map<String, String>? = null

    /**
     * Assigned in onCreateView. Code that can run before the view exists checks isInitialized
     * first.
     */
    private lateinit var progressLayout: LinearLayout
    private var noDetailsWarningView: TextView? = null
    /**
     * Applies only to the loose fields. VO fields are always rendered with blank values included.
     */
    private var showNullFields: Boolean = false

    /**
     * Only ever makes views visible or hides the spinner. Found details show and focus the
     * loose-fields view; otherwise the no-details warning is shown.
     */
    private fun updateVisibility(detailsFound: Boolean) {
        progressLayout.visibility = View.GONE

        if (detailsFound) {
            nonVoAlertDetailsView?.visibility = View.VISIBLE
            nonVoAlertDetailsView?.requestFocus()
        } else {
            noDetailsWarningView?.visibility = View.VISIBLE
        }
    }

    /**
     * Counts values that are empty after trim, so "  " counts as blank. With no blank values,
     * nothing changes. If alertDetails is null, size is null rather than 0, so the flag still
     * flips and the details are re-bound.
     */
    private fun onNullFieldsToggle(view: View) {
        val size = alertDetails?.filter { (_, value) ->
            value.trim() == ""
        }?.size

        if (size == 0) return

        showNullFields = !showNullFields
        bindDetails(alertDetails, voAlertDetails)
    }

    /**
     * Example: ALERT_DETAILS {host=a, msg=b} with VO_ALERT_DETAILS {host=a} stores voAlertDetails
     * {host=a} and alertDetails {msg=b}. Without a VO map, all loose fields are kept and
     * voAlertDetails keeps its earlier value.
     */
    private fun handleAlertDetailsReply(reply: AlertDetailReplyVOMessage) {
        // ── VO alert fields ──
        val voMap = reply.PAYLOAD?.VO_ALERT_DETAILS
        if (reply.PAYLOAD != null && voMap != null) {
            voAlertDetails = voMap

            // ── Loose fields (exclude keys already shown as VO fields) ──
            alertDetails = reply.PAYLOAD?.ALERT_DETAILS
                ?.filterKeys { it !in voMap } as LinkedHashMap<String, String>?
        } else {
            alertDetails = reply.PAYLOAD?.ALERT_DETAILS
        }

        val flags =
            Feature.FeatureFlag.organizedalertpayload.name
        // When the feature is off, bindDetails gets a null VO map and takes the plain branch,
        // which hides the VO views.
        if (FilterPrefs.isFeatureEnabled(flags)) {
            bindDetails(alertDetails, voAlertDetails)
        } else {
            bindDetails(alertDetails, null)
        }
    }

    /**
     * A non-null VO map selects the organized layout: loose fields with a blank-field toggle, plus
     * a separate VO section. Otherwise only the loose fields are shown, and the toggle and VO
     * views are hidden.
     */
    private fun bindDetails(
        alertDetailsMap: Map<String, String>?,
        vOAlertDetailsMap: TreeMap<String, String>?
    ) {
        if (vOAlertDetailsMap != null) {
            // ── Plain alert details ──
            val alertDetails: ArrayList<Pair<String, String>>? =
                alertDetailsMap?.entries?.let { PayloadFormatter.toDisplayPairs(it as Set<MutableMap.MutableEntry<String, String>>) }

            val voDetails: ArrayList<Pair<String, String>>? =
                PayloadFormatter.toDisplayPairs(vOAlertDetailsMap.entries)

            // Null only when there were no loose fields at all. In that case the loose view and
            // the button are left as they were.
            if (alertDetails != null) {
                // An empty list hides both the loose view and the toggle button.
                if (alertDetails.isEmpty()) {
                    nonVoAlertDetailsView?.visibility = View.GONE
                    nullFieldsButton?.visibility = View.GONE
                } else {
                    nonVoAlertDetailsView?.autoLinkMask =
                        Linkify.WEB_URLS or Linkify.EMAIL_ADDRESSES or Linkify.MAP_ADDRESSES

                    // Uses the same blank test as onNullFieldsToggle, so the count on the button
                    // matches the fields the toggle affects.
                    val nullFieldCount =
                        alertDetails.asSequence().filter {
                            it.second.trim() == ""
                        }.count()

                    // Blank fields are included only while showNullFields is true.
                    nonVoAlertDetailsView?.text =
                        PayloadFormatter.toHtml(alertDetails, showNullFields)

                    nullFieldsButton?.visibility = View.VISIBLE
                    nonVoAlertDetailsView?.visibility = View.VISIBLE

                    // Without an attached context the button text stays as it was. Example: 3
                    // blank fields while hidden formats show_null_fields_with_count with 3.
                    context?.let { ctx ->
                        val nullBtnText = String.format(
                            if (showNullFields)
                                ctx.getString(R.string.hide_null_fields_with_count)
                            else
                                ctx.getString(R.string.show_null_fields_with_count),
                            nullFieldCount
                        )
                        nullFieldsButton?.text = nullBtnText
                    }

                    // Plain fields: make selectable but keep LinkHandler behavior
                    nonVoAlertDetailsView?.setTextIsSelectable(true)
                    // A tapped link opens in a new task through an ACTION_VIEW intent. Long
                    // presses return false.
                    nonVoAlertDetailsView?.movementMethod = LinkHandler.create().apply {
                        onLinkClick { _, url ->
                            val intent = Intent(Intent.ACTION_VIEW).apply {
                                data = Uri.parse(url)
                                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            }
                            this@AlertDetailsFragment.startActivity(intent)
                            true
                        }
                        onLinkLongClick { _, _ ->
                            false
                        }
                    }
                }
            }

            if (voDetails != null) {
                voAlertDetailsView?.autoLinkMask =
                    Linkify.WEB_URLS or Linkify.EMAIL_ADDRESSES or Linkify.MAP_ADDRESSES
                // Passing true always includes blank VO fields, whatever showNullFields says.
                voAlertDetailsView?.text = PayloadFormatter.toHtml(voDetails, true)
                voFieldsView?.visibility = View.VISIBLE
                // Links and selection on the VO view are switched on 200 ms later by
                // enableVoLinks, not here.
                voAlertDetailsView?.visibility = View.VISIBLE

                // Enable selection and links after a short delay
                voAlertDetailsView?.postDelayed({ enableVoLinks() }, 200)
            }

            // The organized branch always reports details as found, even when the loose list was
            // empty.
            updateVisibility(true)
        } else {
            val alertDetails: ArrayList<Pair<String, String>>? =
                alertDetailsMap?.entries?.let { PayloadFormatter.toDisplayPairs(it as Set<MutableMap.MutableEntry<String, String>>) }

            if (alertDetails != null) {
                nonVoAlertDetailsView?.autoLinkMask =
                    Linkify.WEB_URLS or Linkify.EMAIL_ADDRESSES or Linkify.MAP_ADDRESSES
                nonVoAlertDetailsView?.text =
                    PayloadFormatter.toHtml(alertDetails, showNullFields)
                nonVoAlertDetailsView?.setTextIsSelectable(true)
                // The toggle button is hidden in this layout, so showNullFields keeps whatever
                // value it had before.
                nullFieldsButton?.visibility = View.GONE
                voFieldsView?.visibility = View.GONE
                // Clears VO text left from an earlier organized binding.
                voAlertDetailsView?.text = ""
                voAlertDetailsView?.visibility = View.GONE

                nonVoAlertDetailsView?.movementMethod = LinkHandler.create().apply {
                    onLinkClick { _, url ->
                        val intent = Intent(Intent.ACTION_VIEW).apply {
                            data = Uri.parse(url)
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        }
                        this@AlertDetailsFragment.startActivity(intent)
                        true
                    }
                    onLinkLongClick { _, _ ->
                        false
                    }
                }
            }

            // Here "found" means a non-null, non-empty list. Otherwise the warning is shown.
            this.updateVisibility(alertDetails != null && alertDetails.isNotEmpty())
        }
    }

    /**
     * Gives the VO view the same selection and link-click behaviour as the loose view.
     */
    private fun enableVoLinks() {
        voAlertDetailsView?.setTextIsSelectable(true)
        voAlertDetailsView?.movementMethod = LinkHandler.create().apply {
            onLinkClick { _, url ->
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    data = Uri.parse(url)
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                this@AlertDetailsFragment.startActivity(intent)
                true
            }
            onLinkLongClick { _, _ ->
                false
            }
        }
    }

    /**
     * Same split as the alert handler, plus the incident id added under INCIDENT_ID. A null id is
     * stored as the text "null", because the id is passed through toString.
     */
    private fun handleIncidentDetailsReply(reply: IncidentDetailReplyVOMessage) {
        // ── VO incident fields ──
        val voMap = reply.PAYLOAD?.VO_INCIDENT_DETAILS
        if (reply.PAYLOAD != null && voMap != null) {
            voAlertDetails = voMap

            // ── Loose fields (exclude keys already shown as VO fields) ──
            alertDetails = reply.PAYLOAD?.INCIDENT_DETAILS
                ?.filterKeys { it !in voMap } as LinkedHashMap<String, String>?

            // ── Incident ID ──
            voAlertDetails?.set("INCIDENT_ID", reply.PAYLOAD?.INCIDENT_ID.toString())
        } else {
            // The details are copied into a TreeMap so that the ID can be added. A missing
            // ID is stored as the text "null".
            alertDetails = reply.PAYLOAD?.INCIDENT_DETAILS?.let { TreeMap(it) }
            (alertDetails as TreeMap<String, String>?)?.set("INCIDENT_ID", reply.PAYLOAD?.INCIDENT_ID.toString())
        }

        // The same feature flag as for alerts selects organized or plain rendering.
        val flags =
            Feature.FeatureFlag.organizedalertpayload.name
        if (FilterPrefs.isFeatureEnabled(flags)) {
            bindDetails(alertDetails, voAlertDetails)
        } else {
            bindDetails(alertDetails, null)
        }
    }

    /**
     * The request is kept in alertDetailsRequest so onStop can abandon it. Replies of any other
     * type than AlertDetailReplyVOMessage are ignored, and the spinner then stays visible.
     */
    private fun requestAlertDetails() {
        if (StringUtils.isNotEmpty(this.alertDetailsUuid)) {
            this.alertDetailsRequest = VOAlertDetailsRequest(this.alertDetailsUuid!!,
                object : VORequest.Callback {
                    override fun onError(
                        code: Int,
                        message: String,
                        requestMessage: VOMessage?,
                        extra: Any?
                    ) {
                        logger.debug("Failed to get alert details for: ${this@AlertDetailsFragment.alertDetailsUuid}")
                        // An error hides the spinner and shows the no-details warning.
                        setVisibilityState(this@AlertDetailsFragment, false)
                    }

                    override fun onSuccess(message: VOMessage?, extra: Any?) {
                        if (message is AlertDetailReplyVOMessage) {
                            dispatchAlertDetailsReply(
                                this@AlertDetailsFragment,
                                message
                            )
                        }
                    }

                    override fun onEvent(
                        eventCode: Int,
                        message: String,
                        relatedMessage: VOMessage,
                        extraData: Any
                    ) {

                    }
                })

            // The reply arrives later through the callback above.
            this.alertDetailsRequest?.post()
        } else {
            logger.debug("Blank UUID incident id = " + this@AlertDetailsFragment.incidentId)
            // Before the view exists, onStart sends the request again and shows the warning.
            if (::progressLayout.isInitialized) updateVisibility(false)
        }

    }

    /**
     * A non-numeric id such as "abc" gives null, so no request is sent.
     */
    private fun requestIncidentDetails() {
        val incidentId = this.incidentId?.toLongOrNull()

        if (incidentId != null) {
            val analytics = VOAnalytics.getInstance()
            // Starts the span that IncidentDetailCallback closes with its timed event of the same
            // name.
            analytics.startSpan("INCIDENT_DETAIL_REQUEST_MESSAGE")
            this.incidentDetailsRequest = VOIncidentDetailsRequest(incidentId,
                IncidentDetailCallback(incidentId, analytics, this@AlertDetailsFragment)
            )
            // The time limit is 10 * 1000 = 10000. An expiry that reaches onError as
            // VOREQUEST_ERROR_TIMEOUT is reported as TIMEOUT.
            this.incidentDetailsRequest?.timeoutIn((10 * 1000).toLong());
            this.incidentDetailsRequest?.post()

        } else {
            logger.debug("Blank incident id = ${this@AlertDetailsFragment.incidentId}")
            // Before the view exists, onStart sends the request again and shows the warning.
            if (::progressLayout.isInitialized) updateVisibility(false)
        }
    }

    /**
     * The listener is attached here because the button exists only after onCreateView.
     */
    override fun onStart() {
        super.onStart()

        nullFieldsButton?.setOnClickListener { view ->
            onNullFieldsToggle(view)
        }

        // A request that was stopped before its reply arrived is sent again.
        if (arguments != null && alertDetailsRequest == null && incidentDetailsRequest == null &&
            ::progressLayout.isInitialized && progressLayout.visibility == View.VISIBLE
        ) {
            // A hidden spinner means a result or a warning is already shown, so no request is sent
            // again.
            if (incidentId != null) requestIncidentDetails() else requestAlertDetails()
        }
    }

    /**
     * Setting the fields back to null is what lets onStart detect that a request must be sent
     * again.
     */
    override fun onStop() {
        super.onStop()
        // Abandons the pending requests and clears them when the fragment stops.
        if (alertDetailsRequest != null) {
            alertDetailsRequest?.abandon()
            alertDetailsRequest = null
        }
        if (incidentDetailsRequest != null) {
            incidentDetailsRequest?.abandon()
            incidentDetailsRequest = null
        }
    }

    /**
     * The first request is sent before the view exists. Only the alert mode adds an options menu.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (arguments != null) {
            incidentId = requireArguments().getString(INCIDENT_ID_KEY)
            if (incidentId != null) {
                this.requestIncidentDetails()
            } else {
                setHasOptionsMenu(true)
                alertDetailsUuid = requireArguments().getString(ALERT_DETAILS_UUID_KEY)
                requestAlertDetails()
            }
        }
    }

    /**
     * All view fields are assigned here, including progressLayout, which other methods check with
     * isInitialized.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_alert_details, container, false)

        progressLayout = rootView.findViewById(R.id.progress_ll)
        noDetailsWarningView = rootView.findViewById<View>(R.id.no_details_warning_tv) as TextView
        nullFieldsButton = rootView.findViewById(R.id.null_fields_button)
        nonVoAlertDetailsView = rootView.findViewById(R.id.non_vo_alert_details_tv)
        voAlertDetailsView = rootView.findViewById(R.id.vo_alert_details_tv)
        voFieldsView = rootView.findViewById(R.id.vo_fields_tv)

        return rootView
    }

    companion object {
        /**
         * Also used by IncidentDetailCallback.
         */
        internal val logger =
            LoggerFactory.getLogger(AlertDetailsFragment::class.java)

        /**
         * Incident mode: onCreate finds this key and requests incident details.
         */
        fun newIncidentInstance(incidentId: String): AlertDetailsFragment {
            return AlertDetailsFragment().apply {
                arguments = Bundle().apply {
                    putString(INCIDENT_ID_KEY, incidentId)
                }
            }
        }

        /**
         * Alert mode is used only when no incident id is in the arguments.
         */
        fun newUuidInstance(uuid: String): AlertDetailsFragment {
            return AlertDetailsFragment().apply {
                arguments = Bundle().apply {
                    putString(ALERT_DETAILS_UUID_KEY, uuid)
                }
            }
        }

        private const val ALERT_DETAILS_UUID_KEY =
            "com.quabero.androidclient.fragments.AlertDetailsFragment.ALERT_DETAILS_UUID_KEY"

        private const val INCIDENT_ID_KEY =
            "com.quabero.androidclient.fragments.AlertDetailsFragment.INCIDENT_ID"

        /**
         * Exposes the private updateVisibility to request callbacks.
         */
        internal fun setVisibilityState(
            alertDetailsFragment: AlertDetailsFragment,
            detailsFound: Boolean
        ) {
            alertDetailsFragment.updateVisibility(detailsFound)
        }

        /**
         * Private, because only the alert callback inside this class uses it.
         */
        private fun dispatchAlertDetailsReply(
            alertDetailsFragment: AlertDetailsFragment,
            reply: AlertDetailReplyVOMessage
        ) {
            alertDetailsFragment.handleAlertDetailsReply(reply)
        }

        /**
         * Internal, so IncidentDetailCallback can deliver replies to the private handler.
         */
        internal fun dispatchIncidentDetailsReply(
            alertDetailsFragment: AlertDetailsFragment,
            reply: IncidentDetailReplyVOMessage
        ) {
            alertDetailsFragment.handleIncidentDetailsReply(reply)
        }

    }


}
