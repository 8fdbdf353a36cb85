/*
 * Shows one incident as a tabbed screen and lets the user acknowledge or resolve incidents from
 * it. onCreateView builds the summary, alert details, annotations, timeline and stakeholders tabs,
 * then starts the similar and correlated incident fetches. When either fetch returns results,
 * showSimilarIncidentsTab inserts an extra tab and hands the data to the host activity's
 * SimilarIncidentsFragment. Selecting a tab only forwards a string key to
 * IncidentDetailActivity.showTab. Loader cursors arrive through handleIncidentCursor, which binds
 * the incident views, and through handleSimilarViewedCursor, which decides whether the badge and
 * banner show. An acknowledgement marks the rows as updating in the content provider before it is
 * posted, and its callbacks clear that mark.
 */
package app.teams

import android.app.Activity
import android.content.ContentValues
import android.content.res.Resources
import android.database.Cursor
import android.os.Bundle
import android.os.Handler
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import app.activation.IncidentRepository
import app.activation.TeamUserRequests
import app.common.IncidentUiHelper
import app.dialogs.ToastHelper
import app.settings.Feature
import app.settings.FilterPrefs
import com.google.android.material.tabs.TabLayout
import com.quabero.androidclient.IncidentDetailActivity
import com.quabero.androidclient.R
import com.quabero.androidclient.QuabeRoApplication
import com.quabero.androidclient.common.VOAnalytics
import com.quabero.androidclient.data.DataContract
import com.quabero.androidclient.data.QuabeRoProvider
import com.quabero.androidclient.networking.rest.CorrelatedIncident
import com.quabero.androidclient.networking.rest.IncidentInfo
import com.quabero.androidclient.networking.rest.SimilarIncidentWithScore
import com.quabero.androidclient.networking.vomessage.VOAckIncidentsRequest
import com.quabero.androidclient.networking.vomessage.VOMessage
import com.quabero.androidclient.networking.vomessage.VORequest
import java.util.Locale
import kotlin.properties.Delegates
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import androidx.loader.content.Loader

/**
 * Every lateinit view and tab below is assigned in onCreateView, so public methods that touch
 * them, such as selectTab, must not run before the view exists or they throw.
 */
class IncidentDetailsFragment : BaseCursorFragment() {

    companion object {
        private val LOG:Logger = LoggerFactory.getLogger(IncidentDetailsFragment::class.java)
        private val incidentServiceKey = "com.quabero.androidclient.fragments.IncidentDetailsFragment.INCIDENT_SERVICE"

        /**
         * Packs the incident name, the similar-tab flag and the service into the arguments;
         * onCreateView reads the name for the title and the service into incidentName.
         */
        fun createInstance(incidentName: String, shouldShowSimilarIncidentsTab: Boolean = false, incidentService: String = ""): IncidentDetailsFragment {
            val fragment = IncidentDetailsFragment()
            val bundle = Bundle()
            bundle.putString(IncidentDetailActivity.INCIDENT_NAME, incidentName)
            bundle.putBoolean("com.quabero.androidclient.IncidentDetailActivity.SHOULD_SHOW_SIMILAR_INCIDENTS_TAB", shouldShowSimilarIncidentsTab)
            bundle.putString(incidentServiceKey, incidentService)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Built by showSimilarIncidentsTab when the first similar or correlated results arrive; null
     * means the tab has not been added yet.
     */
    private var similarIncidentsTab: TabLayout.Tab? = null
    private lateinit var similar_incidents_banner_tv: TextView
    private lateinit var similar_incidents_banner: LinearLayout
    private lateinit var similar_incidents_btn: TextView
    /**
     * Feature flags are read once, when the fragment is constructed. The similar flag gates the
     * similar fetch and the correlated flag gates the correlated fetch in onCreateView.
     */
    private val showSimilarIncidentsTab: Boolean = FilterPrefs.isFeatureEnabled(Feature.FeatureFlag.similarincidents.name)
    private val showCorrelatedIncidents = FilterPrefs.isFeatureEnabled(Feature.FeatureFlag.correlatedincidents.name)
    /**
     * Tri-state: null until handleSimilarViewedCursor runs, then true or false from the provider
     * row; only false shows the badge and banner.
     */
    private var similarIncidentsViewed: Boolean? = null
    private var similarIncidents: ArrayList<SimilarIncidentWithScore>? = null
    private var correlatedIncidents: ArrayList<CorrelatedIncident>? = null
    /**
     * Total reported by the correlated fetch. It is added to the similar list size for the banner
     * count and passed on to SimilarIncidentsFragment.
     */
    private var totalIncidents: Int? = null
    private var lastCorrelatedTimestamp: Long? = null

    /**
     * The acknowledgement in flight, if any; each acknowledgeIncidents call replaces it and
     * onPause clears it.
     */
    private var ackRequest: VORequest? = null
    /**
     * Returned by IncidentUiHelper.bindIncidentView in handleIncidentCursor, so it stays null and
     * the show/hide calls do nothing until the first incident cursor is bound.
     */
    private var actionProgressBar: ProgressBar? = null
    private var rootView: View? = null
    private var overlayProgressBar: ProgressBar? = null
    private var tabLayout: TabLayout? = null
    lateinit var detailsTab: TabLayout.Tab
    lateinit var annotationsTab: TabLayout.Tab
    lateinit var timelineTab: TabLayout.Tab
    lateinit var stakeholdersTab: TabLayout.Tab
    lateinit var summaryTab: TabLayout.Tab

    /**
     * Set in onCreateView from the argument stored under incidentServiceKey, not from the incident
     * name argument.
     */
    private var incidentName: String? = ""
    /**
     * Every assignment, including the shift in showSimilarIncidentsTab, posts a selection of the
     * tab at the new index 300 ms later. Before onCreateView tabLayout is null, so that post does
     * nothing, and onCreateView then selects this index itself.
     */
    var initialTabId:Int  by Delegates.observable(0){
        property, oldValue, newValue ->
        Handler().postDelayed({
            tabLayout?.getTabAt(newValue)?.select()
            }, 300)
    }

    /** Selects the tab at this index once the tabs exist: before onCreateView it is kept as the initial tab. */
    fun selectTabIndex(index: Int) {
        initialTabId = index
    }

    private fun getSelectedTabColor(theme: Resources.Theme): Int {
        // Resolves the theme attribute to a colour resource id and then to a colour int; returns 0
        // when the fragment is detached.
        val selectedTabTextColorTypedValue = TypedValue()
        theme.resolveAttribute(R.attr.voTabSelectedTextColor, selectedTabTextColorTypedValue, true)
        return if (context != null) {
            ContextCompat.getColor(context!!, selectedTabTextColorTypedValue.resourceId)
        } else {
            0
        }
    }

    private fun getUnselectedTabColor(theme: Resources.Theme): Int {
        // Same lookup as getSelectedTabColor for the unselected attribute, also returning 0 when
        // detached.
        val unselectedTabTextColorTypedValue = TypedValue()
        theme.resolveAttribute(R.attr.voTabUnSelectedTextColor, unselectedTabTextColorTypedValue, true)
        return if (context != null) {
            ContextCompat.getColor(context!!, unselectedTabTextColorTypedValue.resourceId)
        } else {
            0
        }
    }

    /**
     * Sets the UI state of an incident to be either actively updating or not
     * This puts an incident update value to the QuabeRoProvider
     *
     * @param updating 1 if the incident is currently updating, 0 otherwise
     * @param isError  is this the result of a server or network error
     * @param incident_names incident names to update
     */
    private fun updateIncidentActionState(updating: Int, isError: Boolean, vararg incident_names: String) {
        val incidentActionValues = ContentValues()

        // Both columns are written on every call. Starting an action stores the current time (one
        // second earlier when isError); clearing it stores 0, so a cleared row carries no
        // timestamp whatever isError says.
        incidentActionValues.put("is_updating", updating)

        if (updating == 1) {
            //on error, subtract a second from the timestamp
            if (isError) {
                incidentActionValues.put("action_timestamp", System.currentTimeMillis() - 1000)
            } else {
                incidentActionValues.put("action_timestamp", System.currentTimeMillis())
            }
        } else {
            incidentActionValues.put("action_timestamp", 0)
        }

        // Build selection string from incident names
        val incidentSelection = "incident_name IN (" + QuabeRoProvider.placeholders(incident_names.size) + ")"

        // Update the matching incidents
        QuabeRoApplication.appContext.contentResolver.update(
                DataContract.EntitiesColumns.CONTENT_URI, incidentActionValues,
                incidentSelection, incident_names)
    }

    private fun showSimilarIncidentsBanner() {
        // Nothing shows when there are no similar incidents and no correlated total. Otherwise the
        // count is their sum: 3 similar incidents and a total of 5 give 8.
        if (similarIncidents.isNullOrEmpty() && totalIncidents == null) return

        val text = getStringOr(R.string.simlar_incidents_banner_title, "Past incidents could have relevant insights")
        val similarIncidentBannerText = String.format(text, (similarIncidents?.size ?: 0) + (totalIncidents ?: 0))

        similar_incidents_banner_tv.text = similarIncidentBannerText
        similar_incidents_banner.visibility = View.VISIBLE
        // Tapping the banner jumps to the similar tab and dismisses the banner; the button only
        // dismisses it.
        similar_incidents_banner.setOnClickListener {
            selectTab("com.quabero.androidclient.fragments.IncidentDetailsFragment.SIMILAR_INCIDENTS_TAB_KEY")
            hideSimilarIncidentsBanner()
        }
        similar_incidents_btn.setOnClickListener { hideSimilarIncidentsBanner() }
    }

    private fun showSimilarIncidentsTab() {
        val arguments = arguments ?: return
        val incidentName = arguments.getString(IncidentDetailActivity.INCIDENT_NAME) ?: return
        // With both lists empty no tab is created. If a tab already exists, the empty data still
        // replaces what the activity's SimilarIncidentsFragment shows.
        if (similarIncidents.isNullOrEmpty() && correlatedIncidents.isNullOrEmpty()) {
            val tab = similarIncidentsTab ?: return
            val activity = activity as? IncidentDetailActivity
            activity?.let {
                it.similarIncidentsFragment?.let {
                    it.similarIncidents = similarIncidents
                    it.correlatedIncidents = correlatedIncidents
                    it.correlatedIncidentTotalCount = totalIncidents
                    it.lastUpdatedMillis = lastCorrelatedTimestamp
                    it.updateLastUpdated()
                }
                updateSimilarIncidentsUi()
            }
            return
        }

        val tab = similarIncidentsTab
        if (tab == null) {
            // On the first results, a tab is built with the badge layout, titled in upper case and
            // coloured as unselected, since it starts unselected.
            similarIncidentsTab = tabLayout?.newTab()
            similarIncidentsTab?.setCustomView(R.layout.text_view_with_badge)
            val tv = similarIncidentsTab?.customView?.findViewById<TextView>(R.id.text)
            tv?.let {
                val title = getStringOr(R.string.similar_incidents,"Similar Incidents")
                it.text = title.toUpperCase(Locale.US)
            }
            activity?.let {
                tv?.setTextColor(getUnselectedTabColor(it.theme))
            }

            // Index 3 puts the tab before the timeline once the five base tabs exist: summary 0,
            // details 1, annotations 2, similar 3, timeline 4, stakeholders 5.
            tabLayout?.addTab(similarIncidentsTab!!, 3)

            //the tab is inserted at index 3, so an initial tab at that index moves up by one
            if (initialTabId == 3){
                // Assigning also fires the observer, which reselects the shifted index after 300
                // ms so the timeline stays selected.
                initialTabId += 1
            }

            val activity = activity as? IncidentDetailActivity
            if (activity != null) {
                // The activity owns this fragment, which is built with the data known now; later
                // results reach it through the branch below.
                activity.similarIncidentsFragment = SimilarIncidentsFragment.newInstance(
                        incidentName, similarIncidents, correlatedIncidents, totalIncidents)
                activity.restartSecondaryLoader()
                updateSimilarIncidentsUi()
            }
        } else if (tab != null) {// Fragment and tab are already created so just send new details
            val activity = activity as? IncidentDetailActivity
            activity?.let {
                it.similarIncidentsFragment?.let {
                    it.similarIncidents = similarIncidents
                    it.correlatedIncidents = correlatedIncidents
                    it.correlatedIncidentTotalCount = totalIncidents
                    it.lastUpdatedMillis = lastCorrelatedTimestamp
                    it.updateLastUpdated()
                }
                updateSimilarIncidentsUi()
            }
        }
    }

    private fun hideSimilarIncidentsBadge() {
        // The badge lives in the tab's custom view, so both badge methods do nothing before that
        // tab exists.
        val badge = similarIncidentsTab?.customView?.findViewById<View>(R.id.badge)
        badge?.visibility = View.GONE
    }

    private fun showSimilarIncidentsBadge() {
        val badge = similarIncidentsTab?.customView?.findViewById<View>(R.id.badge)
        badge?.visibility = View.VISIBLE
    }

    fun selectTab(tabKey: String) {
        // The keys match those the tab listener sends to IncidentDetailActivity.showTab. An
        // unknown key is ignored, and the similar key does nothing while that tab is absent.
        when (tabKey) {
            "com.quabero.androidclient.fragments.IncidentDetailsFragment.ANNOTATIONS_TAB" -> annotationsTab.select()
            "com.quabero.androidclient.fragments.IncidentDetailsFragment.TIMELINE_TAB" -> timelineTab.select()
            "com.quabero.androidclient.fragments.IncidentDetailsFragment.SUMMARY_TAB" -> summaryTab.select()
            "com.quabero.androidclient.fragments.IncidentDetailsFragment.SIMILAR_INCIDENTS_TAB_KEY" -> similarIncidentsTab?.select()
            "com.quabero.androidclient.fragments.IncidentDetailsFragment.STAKEHOLDERS_TAB_KEY" -> stakeholdersTab.select()
            "com.quabero.androidclient.fragments.IncidentDetailsFragment.ALERT_DETAILS_TAB" -> detailsTab.select()
        }
    }

    // Show the similar incidents badge and banner only when they have not been viewed yet
    fun updateSimilarIncidentsUi() {
        // A null value, meaning the viewed flag has not loaded yet, counts as viewed, so nothing
        // shows until handleSimilarViewedCursor reports false.
        if (similarIncidentsViewed != false) {
            hideSimilarIncidentsBadge()
            hideSimilarIncidentsBanner()
        } else {
            showSimilarIncidentsBadge()
            showSimilarIncidentsBanner()
        }
    }

    override fun onPause() {
        super.onPause()
        // Abandons any acknowledgement still pending when the fragment pauses and drops the
        // reference to it.
        if (ackRequest != null) {
            ackRequest!!.abandon()
            ackRequest = null
        }
    }


    fun acknowledgeIncidents(resolve: Boolean, incidentId: Array<String>) {
        // Only one acknowledgement is tracked, so a new call abandons the previous one before
        // replacing it.
        if (ackRequest != null) {
            ackRequest!!.abandon()
        }

        val analytics = VOAnalytics.getInstance()
        // The action name serves as both the analytics span and the event name in the callbacks,
        // so timing is matched per action.
        val actionString = if (resolve) "resolveIncident" else "ackIncident"
        analytics.startSpan(actionString)

        // Acknowledgements carry a fixed message; resolves send an empty one.
        ackRequest = VOAckIncidentsRequest(if (resolve) "" else "Acked via Android", resolve, ArrayList(incidentId.toList()), object : VORequest.Callback {
            override fun onError(messageCode: Int, message: String, vom: VOMessage?, data: Any?) {
                LOG.debug("Error acking incident: $message code: $messageCode")
                context?.let {
                    val errorToast = ToastHelper.makeToast(it, it.getString(R.string.incident_action_error_msg), Toast.LENGTH_SHORT)
                    errorToast.show()
                }
                if (messageCode == VORequest.VOREQUEST_ERROR_TIMEOUT) {
                    //event timed out
                    analytics.sendTimedEvent(actionString, "socketRequestResonse", "TIMEOUT")
                } else {
                    //event failed, send full error code
                    analytics.sendTimedEvent(actionString, "socketRequestResonse", messageCode.toString() + "")
                }
                // The error path clears the updating mark just as success does, so the row leaves
                // the pending state either way.
                updateIncidentActionState(0, false, *incidentId)
                actionProgressBar?.visibility = View.GONE
            }

            override fun onSuccess(vom: VOMessage?, data: Any?) {
                LOG.debug("Success acking incident")

                //event was successful
                analytics.sendTimedEvent(actionString, "socketRequestResonse", "OK")

                //clear the updating state and timestamp
                updateIncidentActionState(0, true, *incidentId)
                actionProgressBar?.setVisibility(View.GONE)
            }

            override fun onEvent(messageCode: Int, message: String, relatedMessage: VOMessage, extraData: Any) {
            }
        })
        // The bar is hidden after 5 seconds even if the request, which times out after 10 seconds,
        // is still pending.
        actionProgressBar?.visibility = View.VISIBLE
        Handler().postDelayed( {
            actionProgressBar?.visibility = View.GONE
        },5000 )

        //mark the incidents as updating
        updateIncidentActionState(1, false, *incidentId)
        ackRequest!!.timeoutIn(10000)
        // Posting last means the timeout and the updating mark are in place before any response
        // can arrive.
        ackRequest!!.post()
    }

    fun fetchCorrelatedIncidents(finished: (Boolean) -> Unit) {
        // Returns without calling finished when the fragment has no arguments or no incident name.
        val arguments = arguments ?: return
        val incName = arguments.getString(IncidentDetailActivity.INCIDENT_NAME) ?: return
        // finished(true) means the request succeeded, even if it returned no correlated incidents;
        // an empty result leaves the stored data untouched. The timestamp records when data was
        // last received.
        IncidentRepository.fetchCorrelatedIncidents(incName, { result ->
            if (!result.correlatedIncidents.isNullOrEmpty()) {
                correlatedIncidents = result.correlatedIncidents
                totalIncidents = result.totalIncidents
                lastCorrelatedTimestamp = System.currentTimeMillis()
                showSimilarIncidentsTab()
            }
            finished(true)
        }, { error ->
            finished(false)
            LOG.debug("Failed to fetch correlated incidents $error")
        })
    }

    private fun hideSimilarIncidentsBanner() {
        similar_incidents_banner.visibility = View.GONE
        similar_incidents_banner.setOnClickListener(null)
    }

    private fun fetchSimilarIncidents() {
        val arguments = arguments ?: return
        val incName = arguments.getString(IncidentDetailActivity.INCIDENT_NAME) ?: return
        // Unlike the correlated fetch, an error is only logged, an empty result changes nothing
        // and no completion is reported.
        IncidentRepository.fetchSimilarIncidents(incName, { result ->
            if (!result.similarIncidents.isNullOrEmpty()) {
                similarIncidents = result.similarIncidents
                showSimilarIncidentsTab()
            }
        }, { error ->
            LOG.debug("Failed to fetch similar incidents $error")
        })
    }

    fun handleSimilarViewedCursor(cursor: Cursor?) {
        // Defaults to false, so a null, closed or empty cursor shows the badge. The cursor is
        // closed here only while the fragment is attached.
        similarIncidentsViewed = false
        if (context != null) {
            if (cursor != null && !cursor.isClosed && cursor.moveToFirst()) {
                similarIncidentsViewed = cursor.getInt(cursor.getColumnIndex("similar_incidents_viewed")) == 1
            }
            cursor?.close()
        }
        updateSimilarIncidentsUi()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Reads the service argument, or null when there are no arguments, although
        // requireArguments below throws in that case.
        incidentName = if (arguments != null) arguments!!.getString(incidentServiceKey) else null

        // Set the representative label for this content
        var label = String.format(
                getString(R.string.fragment_title_incidentdetails),
                requireArguments().getString(IncidentDetailActivity.INCIDENT_NAME))
        setLabel(label)

        // If we have an action bar, set its title too
        if (activity != null && (activity as Activity).actionBar != null) {
            label = String.format(getString(R.string.fragment_title_incidentdetails), requireArguments().getString(IncidentDetailActivity.INCIDENT_NAME))
            (activity as Activity).actionBar!!.title = label
        }

        val rootView = inflater.inflate(R.layout.fragment_incident_details, container, false)
        similar_incidents_banner = rootView.findViewById(R.id.similar_incidents_banner)
        similar_incidents_banner_tv = rootView.findViewById(R.id.similar_incidents_banner_tv)
        similar_incidents_btn = rootView.findViewById(R.id.similar_incidents_btn)
        val incidentLayout = rootView.findViewById<View>(R.id.incident_layout)

        // Get child info view and content progress bar for re-use in loader callback
        overlayProgressBar = incidentLayout.findViewById(R.id.progress_overlay)
        overlayProgressBar?.visibility = View.VISIBLE
        tabLayout = rootView.findViewById<View>(R.id.tabs) as TabLayout
        tabLayout?.let {
            // create tabs here
            summaryTab = it.newTab()
            summaryTab.text = getString(R.string.summary_all_caps)
            it.addTab(summaryTab)
            detailsTab = it.newTab()
            detailsTab.text = getString(R.string.alert_details_all_caps)
            it.addTab(detailsTab)
            annotationsTab = it.newTab()
            annotationsTab.text = getString(R.string.annotations)
            it.addTab(annotationsTab)
            timelineTab = it.newTab()
            timelineTab.text = getString(R.string.timeline_all_caps)
            it.addTab(timelineTab)
            stakeholdersTab= it.newTab()
            stakeholdersTab.text = getString(R.string.stakeholders_all_caps)
        }

        // This local flag shadows the feature-flag property. Stakeholders never get similar
        // results, and a host other than IncidentDetailActivity allows them.
        val showSimilarIncidentsTab = if (TeamUserRequests.isStakeholder()) false
        else (activity as? IncidentDetailActivity)?.shouldShowSimilarIncidentsTab ?: true

        // The similar fetch needs both this flag and the similar feature flag. The correlated
        // fetch needs this flag and the correlated feature flag, and is given a completion that
        // does nothing.
        if (showSimilarIncidentsTab && this.showSimilarIncidentsTab) fetchSimilarIncidents()
        if (showCorrelatedIncidents && showSimilarIncidentsTab) fetchCorrelatedIncidents({})

        // Stakeholders see no tab bar, though the tabs are still built.
        if (TeamUserRequests.isStakeholder()) {
            tabLayout?.visibility = View.GONE
        }

        // setup tab events
        tabLayout?.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // Only an IncidentDetailActivity host reacts, and each tab maps to the same key
                // that selectTab accepts.
                activity?.let {
                    if (it is IncidentDetailActivity) {
                        val theme = it.theme
                        when (tab) {
                            summaryTab -> {
                                it.showTab("com.quabero.androidclient.fragments.IncidentDetailsFragment.SUMMARY_TAB")
                            }
                            detailsTab -> {
                                it.showTab("com.quabero.androidclient.fragments.IncidentDetailsFragment.ALERT_DETAILS_TAB")
                            }

                            annotationsTab -> {
                                it.showTab("com.quabero.androidclient.fragments.IncidentDetailsFragment.ANNOTATIONS_TAB")
                            }

                            timelineTab -> {
                                it.showTab("com.quabero.androidclient.fragments.IncidentDetailsFragment.TIMELINE_TAB")
                            }
                            stakeholdersTab ->{
                                it.showTab("com.quabero.androidclient.fragments.IncidentDetailsFragment.STAKEHOLDERS_TAB_KEY")
                            }

                            similarIncidentsTab -> {
                                it.showTab("com.quabero.androidclient.fragments.IncidentDetailsFragment.SIMILAR_INCIDENTS_TAB_KEY")
                            }
                        }


                        // The similar tab uses a custom view, so its text colour is set by hand on
                        // every selection: the selected colour when it is the chosen tab, the
                        // unselected colour otherwise.
                        if (tab == similarIncidentsTab) {
                            val tv = similarIncidentsTab?.customView?.findViewById<TextView>(R.id.text)
                            tv?.let {
                                it.setTextColor(getSelectedTabColor(theme))
                            }
                        } else {
                            val tv = similarIncidentsTab?.customView?.findViewById<TextView>(R.id.text)
                            tv?.let {
                                it.setTextColor(getUnselectedTabColor(theme))
                            }
                        }
                    }
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
            }

            override fun onTabReselected(tab: TabLayout.Tab) {
            }

        })
        // Added last, so the stakeholders tab sits at index 4 until a similar tab is inserted
        // before the timeline.
        tabLayout?.addTab(stakeholdersTab)
        this.rootView = rootView
        // Applies an index set before the view existed; an index beyond the tabs present selects
        // nothing.
        tabLayout?.getTabAt(initialTabId)?.select()

        return rootView
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {
    }

    /**
     * Handles the incident cursor to perform the actual UI binding.
     *
     * @param cursor The incident cursor
     */
    open fun handleIncidentCursor(cursor: Cursor) {
        // Reads the incident and its pending-action columns from the cursor's current row.
        val incident: IncidentInfo
        val isUpdating: Boolean
        val updateTimestamp: Long
        var currentState: String?
        incident = IncidentRepository.fromCursor(cursor)
        // is this entity "action pending", i.e. processing user action
        isUpdating = cursor.getInt(cursor.getColumnIndex("is_updating")) == 1
        // get the update / action timestamp
        updateTimestamp = cursor.getLong(cursor.getColumnIndex("action_timestamp"))
        // get the current state of the incident
        currentState = cursor.getString(cursor.getColumnIndex("current_state"))
        // The first bind targets the fragment's view and supplies the progress bar that
        // acknowledgeIncidents shows and hides. The overlay is hidden once data is bound.
        actionProgressBar = IncidentUiHelper.bindIncidentView(incident, requireView(), requireActivity(), isUpdating, updateTimestamp, currentState)
        overlayProgressBar?.visibility = View.GONE

        // A second bind runs on the stored root view with the context, and the bar it returns is
        // not kept.
        rootView?.let {
            context?.let {
                IncidentUiHelper.bindIncidentView(incident, rootView!!, it, isUpdating, updateTimestamp, currentState)
            }
        }

    }

}
