/*
 * Shows two lists of incidents related to one incident: a card of correlated incidents, shown only
 * when the correlated-incidents feature flag is on, and a list of similar incidents, where each
 * row opens that incident's detail screen. newInstance packs the incident id and the optional
 * lists into the arguments Bundle. onCreate unpacks them and records that similar incidents were
 * viewed, then onCreateView inflates the layout, binds both lists and starts the "last updated"
 * label. That label redraws itself once a second: a daemon Timer posts UiRefreshRunnable to the UI
 * thread, which calls updateLastUpdated, and that call schedules the next tick, while lifecycle
 * callbacks cancel and restart the loop.
 */
package app.teams

import android.animation.ObjectAnimator
import android.content.ContentValues
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.cardview.widget.CardView
import app.common.IncidentUiHelper
import app.settings.Feature
import app.settings.FilterPrefs
import com.quabero.androidclient.IncidentDetailActivity
import com.quabero.androidclient.R
import com.quabero.androidclient.data.DataContract
import com.quabero.androidclient.networking.rest.CorrelatedIncident
import com.quabero.androidclient.networking.rest.SimilarIncidentWithScore
import com.quabero.androidclient.widgets.VOSwipeLayout
import java.util.Timer
import java.util.TimerTask
import org.slf4j.LoggerFactory

class SimilarIncidentsFragment : BaseCursorFragment() {

    private lateinit var similarIncidentsList: LinearLayout
    private lateinit var correlatedIncidentsList: LinearLayout
    private var refreshAnimator: ObjectAnimator? = null
    /**
     * Public and mutable; bindIncidentLists reads it on every run, so a new value appears on the
     * next bind, and both null and an empty list give the placeholder row.
     */
    var similarIncidents: ArrayList<SimilarIncidentWithScore>? = null
    var correlatedIncidents: ArrayList<CorrelatedIncident>? = null
    /**
     * Chooses the title wording: exactly 1 picks the singular string, while null or any other
     * value picks the plural. Null also shows "?" as the count.
     */
    var correlatedIncidentTotalCount: Int? = null
    /**
     * Set when the fragment object is constructed, so until something assigns a new value the
     * label counts from creation time. If it is null the label text is left unchanged, but the
     * timer still reschedules.
     */
    var lastUpdatedMillis: Long? = System.currentTimeMillis()
    private var incidentId: String? = null
    private var refreshTask: TimerTask? = null
    private var lastUpdatedTimer: Timer? = null
    /**
     * Read once when the fragment is constructed, so a flag change after that does not affect this
     * instance.
     */
    private val showCorrelated =
        FilterPrefs.isFeatureEnabled(Feature.FeatureFlag.correlatedincidents.name)

    companion object {
        private val LOG = LoggerFactory.getLogger(SimilarIncidentsFragment::class.java)

        fun newInstance(
            incidentId: String,
            similarIncidents: ArrayList<SimilarIncidentWithScore>?,
            correlatedIncidents: ArrayList<CorrelatedIncident>?,
            correlatedIncidentTotalCount: Int?
        ): SimilarIncidentsFragment {
            // Only non-null values are stored, so onCreate leaves the matching fields at their
            // defaults when a key is absent. The keys here must match the ones onCreate reads
            // character for character.
            val fragment = SimilarIncidentsFragment()
            val extras = Bundle()
            extras.putString("com.quabero.androidclient.fragments.SimilarIncidentsFragment.INCIDENT_ID", incidentId)
            if (similarIncidents != null) {
                extras.putSerializable("com.quabero.androidclient.fragments.SimilarIncidentsFragment.SIMILAR_INCIDENTS", similarIncidents)
            }
            if (correlatedIncidents != null) {
                extras.putSerializable("com.quabero.androidclient.fragments.SimilarIncidentsFragment.CORRELATED_INCIDENTS", correlatedIncidents)
            }
            if (correlatedIncidentTotalCount != null) {
                // The count goes in as a boxed Int through putSerializable, which is why onCreate
                // reads it back with getSerializable.
                extras.putSerializable("com.quabero.androidclient.fragments.SimilarIncidentsFragment.CORRELATED_INCIDENT_TOTAL_COUNT", correlatedIncidentTotalCount)
            }
            fragment.arguments = extras
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val extras = arguments
        if (extras != null) {
            incidentId = extras.getString("com.quabero.androidclient.fragments.SimilarIncidentsFragment.INCIDENT_ID")
            // Unchecked cast of whatever was stored under this key; a non-null value replaces the
            // field's default.
            val incidentList = extras.getSerializable("com.quabero.androidclient.fragments.SimilarIncidentsFragment.SIMILAR_INCIDENTS") as ArrayList<SimilarIncidentWithScore>?
            if (incidentList != null) {
                similarIncidents = incidentList
            }
            val correlatedList = extras.getSerializable("com.quabero.androidclient.fragments.SimilarIncidentsFragment.CORRELATED_INCIDENTS") as ArrayList<CorrelatedIncident>?
            if (correlatedList != null) {
                correlatedIncidents = correlatedList
            }
            val totalCount = extras.getSerializable("com.quabero.androidclient.fragments.SimilarIncidentsFragment.CORRELATED_INCIDENT_TOTAL_COUNT") as Int?
            if (totalCount != null) {
                correlatedIncidentTotalCount = totalCount
            }
        }
        // Runs on every onCreate, including re-creation of the fragment, so the viewed record is
        // written again each time.
        markSimilarIncidentsViewed()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.fragment_similar_incidents, container, false)
        // These lateinit fields must be set before bindIncidentLists runs, because it uses them as
        // the parent when inflating rows.
        similarIncidentsList = rootView.findViewById<View>(R.id.similar_incidents_list_ll) as LinearLayout
        correlatedIncidentsList = rootView.findViewById<View>(R.id.correlated_incidents_list_ll) as LinearLayout
        // The root view is passed in because this.view is not set until onCreateView returns.
        bindIncidentLists(rootView)
        // Starts the one-second label loop; onResume later cancels it and starts a fresh one.
        updateLastUpdated(rootView)
        rootView.findViewById<AppCompatImageButton>(R.id.refresh_correlated_btn)
                .setOnClickListener { view -> onRefreshClick(view) }
        return rootView
    }

    override fun onPause() {
        super.onPause()
        // Stops the per-second "last updated" loop while the fragment is not visible. onResume
        // restarts it.
        refreshTask?.cancel()
        refreshTask = null
        lastUpdatedTimer?.cancel()
    }

    override fun onResume() {
        super.onResume()
        // Redraws the label at once and restarts the per-second ticks that onPause cancelled.
        updateLastUpdated()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancelling here means no pending tick is left for a fragment whose view is gone.
        refreshTask?.cancel()
        refreshTask = null
        lastUpdatedTimer?.cancel()
    }

    /**
     * Rebuilds both lists from the current fields. It returns without doing anything when the
     * fragment has no context, and it falls back to this.view when no view is passed.
     */
    fun bindIncidentLists(view: View? = null) {
        val rootView = view ?: this.view
        val context = context ?: return
        if (showCorrelated) {
            val correlatedLL = rootView?.findViewById<LinearLayout>(R.id.correlated_incidents_list_ll)
            // Clearing first lets repeated calls redraw without duplicating rows.
            correlatedLL?.removeAllViews()
            // Example: a count of 1 gives the singular title, while 0, 3 or null give the plural
            // one.
            if (correlatedIncidentTotalCount != null && correlatedIncidentTotalCount!! == 1) {
                rootView?.findViewById<TextView>(R.id.active_incidents_title)?.text = getStringOr(R.string.active_similar, "Current Incident")
            } else {
                rootView?.findViewById<TextView>(R.id.active_incidents_title)?.text = getStringOr(R.string.active_similar_plural, "Current Incidents")
            }
            rootView?.findViewById<TextView>(R.id.correlated_total_count)?.text = correlatedIncidentTotalCount?.toString() ?: "?"
            correlatedIncidents?.forEach {
                val li = layoutInflater.inflate(R.layout.correlated_incident_list_item, correlatedIncidentsList, false)
                (li as? VOSwipeLayout)?.setSwipeEnabled(false)
                // The row's tag holds the incident id, and the click handler reads it back from
                // the clicked view.
                li.tag = it.incident.incidentId
                IncidentUiHelper.bindCompactIncidentView(it.incident, li, context, false, 0L, null)
                li.setOnClickListener { clicked ->
                    (clicked.tag as Int?)?.let { incidentNameId ->
                        val intent = Intent(context, IncidentDetailActivity::class.java)
                        intent.putExtra("com.quabero.androidclient.IncidentDetailActivity.INCIDENT_NAME_ID", incidentNameId.toString())
                        // The detail screen opened from here is told not to show its
                        // similar-incidents tab.
                        intent.putExtra("com.quabero.androidclient.IncidentDetailActivity.SHOULD_SHOW_SIMILAR_INCIDENTS_TAB", false)
                        context.startActivity(intent)
                    }
                }
                rootView?.findViewById<LinearLayout>(R.id.correlated_incidents_list_ll)?.addView(li)
            }
        } else {
            // With the flag off the whole correlated card is hidden and no correlated rows are
            // inflated.
            rootView?.findViewById<CardView>(R.id.correlated_card)?.visibility = View.GONE
        }
        val similarLL = rootView?.findViewById<LinearLayout>(R.id.similar_incidents_list_ll)
        similarLL?.removeAllViews()
        // A null or empty list produces one placeholder row instead of incident rows.
        if (similarIncidents == null || similarIncidents!!.isEmpty()) {
            val tv = layoutInflater.inflate(R.layout.similar_incident_empty_list_item, similarIncidentsList, false)
            rootView?.findViewById<LinearLayout>(R.id.similar_incidents_list_ll)?.addView(tv)
        } else {
            similarIncidents?.forEach {
                // Similar rows reuse the correlated item layout, with swiping turned off the same
                // way.
                val li = layoutInflater.inflate(R.layout.correlated_incident_list_item, similarIncidentsList, false)
                (li as? VOSwipeLayout)?.setSwipeEnabled(false)
                li.tag = it.incident.incidentId
                IncidentUiHelper.bindCompactIncidentView(it.incident, li, context, false, 0L, null)
                li.setOnClickListener { clicked ->
                    (clicked.tag as Int?)?.let { incidentNameId ->
                        val intent = Intent(context, IncidentDetailActivity::class.java)
                        intent.putExtra("com.quabero.androidclient.IncidentDetailActivity.INCIDENT_NAME_ID", incidentNameId.toString())
                        intent.putExtra("com.quabero.androidclient.IncidentDetailActivity.SHOULD_SHOW_SIMILAR_INCIDENTS_TAB", false)
                        context.startActivity(intent)
                    }
                }
                rootView?.findViewById<LinearLayout>(R.id.similar_incidents_list_ll)?.addView(li)
            }
        }
    }

    fun startRefreshAnimation() {
        // Cancelling any earlier animator keeps repeated taps from stacking spins on the button.
        refreshAnimator?.cancel()
        val target = view?.findViewById<AppCompatImageButton>(R.id.refresh_correlated_btn) ?: return
        // One full turn every 500 ms, repeating until cancelRefreshAnimation runs; nothing starts
        // if the view is gone.
        ObjectAnimator.ofFloat(target, View.ROTATION, 0f, 360f)?.apply {
            duration = 500
            repeatCount = ObjectAnimator.INFINITE
            interpolator = LinearInterpolator()
            start()
            refreshAnimator = this
        }
    }

    fun updateLastUpdated(view: View? = null) {
        val rootView = view ?: this.view
        lastUpdatedMillis?.let {
            IncidentUiHelper.formatTimeAgo(it)?.let { timeAgo ->
                rootView?.findViewById<TextView>(R.id.last_updated)?.let {
                    // The time_ago string gets the relative time through its %s placeholder, for
                    // example "Last updated 5 minutes ago".
                    it.text = String.format(getStringOr(R.string.time_ago, "Last updated %s"), timeAgo)
                }
            }
        }
        // Cancelling before rescheduling leaves at most one pending tick and one Timer held by
        // this fragment.
        refreshTask?.cancel()
        refreshTask = null
        lastUpdatedTimer?.cancel()
        // Runs again after a second so the relative time stays current
        val refreshTimer = Timer("lastUpdatedTimer", true)
        lastUpdatedTimer = refreshTimer
        refreshTask = object : TimerTask() {
            override fun run() {
                // If the fragment is detached, activity is null, the tick is dropped and the chain
                // ends until onResume or onCreateView starts it again.
                activity?.runOnUiThread(UiRefreshRunnable(this@SimilarIncidentsFragment))
            }
        }
        // Fires once after 1000 ms; the loop keeps going only because each run calls
        // updateLastUpdated, which schedules the next tick.
        refreshTimer.schedule(refreshTask, 1000)
    }

    /**
     * Inserts a row marking this incident's similar incidents as viewed, at a URI built from
     * incidentId. It returns early when there is no context yet.
     */
    private fun markSimilarIncidentsViewed() {
        val contentResolver = context?.contentResolver ?: return
        val contentValues = ContentValues()
        contentValues.put("incident_id", incidentId)
        contentValues.put("similar_incidents_viewed", true)
        contentResolver.insert(
            DataContract.IncidentSupplementaryInfoColumns.buildIdUri(incidentId),
            contentValues
        )
        // Only when the host is IncidentDetailActivity is it asked to restart its secondary loader
        // after the write.
        when (activity) {
            is IncidentDetailActivity -> {
                (activity as IncidentDetailActivity).restartSecondaryLoader()
            }
        }
    }

    private fun onRefreshClick(view: View) {
        // The spin starts before the refresh request, and the callback passed to
        // refreshDetailsFragment stops it.
        startRefreshAnimation()
        when (activity) {
            is IncidentDetailActivity -> {
                (activity as IncidentDetailActivity).refreshDetailsFragment {
                    cancelRefreshAnimation()
                }
            }
        }
    }

    private fun cancelRefreshAnimation() {
        refreshAnimator?.cancel()
    }

    /**
     * Holds a strong reference to the fragment and runs on the UI thread, because the timer task
     * posts it through runOnUiThread.
     */
    internal class UiRefreshRunnable(private val fragment: SimilarIncidentsFragment) : Runnable {
        override fun run() {
            fragment.updateLastUpdated()
        }
    }
}
