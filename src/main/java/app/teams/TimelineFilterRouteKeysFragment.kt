/*
 * Shows a screen of route-key checkboxes in a "mine" group and an "other" group, each with a
 * switch, and turns the saved choices into a query-tag string. onCreateView shows a progress bar
 * and posts a route-keys request. On success, bindRouteKeyViews reads FilterPrefs and UserPrefs,
 * builds both row lists, wires the switches and calls syncFilterSwitches once. Row taps write each
 * key's state to FilterPrefs and to a per-row cache, while switch changes either force a group's
 * rows checked and disabled or restore them from that cache. applyRouteKeyFilter reads FilterPrefs
 * plus the sets loaded at bind time and saves the resulting string.
 */
package app.teams

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.BackgroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.SwitchCompat
import app.common.IncidentTags
import app.common.InputValidator as TouchGestures
import app.dialogs.ToastHelper
import app.list.ObservableListAdapter
import app.roster.UserPrefs
import app.settings.FilterPrefs
import app.settings.TagFilters.Factory as QueryTagFormatter
import app.settings.ServerConfig
import com.quabero.androidclient.R
import com.quabero.androidclient.QuabeRoApplication
import com.quabero.androidclient.networking.vomessage.VOMessage
import com.quabero.androidclient.networking.vomessage.VORequest
import com.quabero.androidclient.networking.vomessage.VORouteKeysRequest
import org.slf4j.LoggerFactory
import java.util.Collections
import java.util.Locale

class TimelineFilterRouteKeysFragment : BaseCursorFragment(), ObservableListAdapter.ChangeObserver, CompoundButton.OnCheckedChangeListener {

    /**
     * Every known route-key name, loaded at bind time; applyRouteKeyFilter treats a null value as
     * everything selected.
     */
    private var allRouteKeys: Set<String>? = null
    /**
     * Favorite keys read from FilterPrefs; keys in allRouteKeys but not in this set are
     * highlighted as new.
     */
    private var excludedRouteKeys: Set<String>? = null
    /**
     * Keys drawn with a yellow background; stays empty until bindRouteKeyViews runs.
     */
    private var highlightedKeys: Set<String> = HashSet()

    /**
     * Built from UserPrefs.getUsers() and passed to FilterPrefs to pick and check each group's
     * keys; null until a fetch succeeds.
     */
    private var availableRouteKeys: Set<String>? = null

    private var mineRowsLayout: LinearLayout? = null
    /**
     * Sorted copy of the keys shown in the mine group, in display order.
     */
    private var mineRouteKeys: List<String>? = null

    /**
     * Maps each shown mine key to its row, so click handlers and updateRows can reach its checkbox
     * and cached state.
     */
    private val mineRows = HashMap<String, RouteKeyRow>()

    private var otherRowsLayout: LinearLayout? = null
    private var otherRouteKeys: List<String>? = null

    private val otherRows = HashMap<String, RouteKeyRow>()

    /**
     * Checked means the group is hidden: each switch starts as the inverse of
     * FilterPrefs.isGroupVisible for its group.
     */
    private var mineSwitch: SwitchCompat? = null
    private var otherSwitch: SwitchCompat? = null

    private lateinit var progressBar: ProgressBar
    private lateinit var scrollView: View

    /**
     * Kept from onCreateView; the row builders create their own inflater from the context instead.
     */
    private lateinit var inflater: LayoutInflater

    private var routeKeySource: UserPrefs? = null
    private var listener: RouteKeysListener? = null

    /**
     * Disabling a group shows every row checked without touching the cache, so enabling it again
     * restores exactly what the user last tapped. Only the checkbox click listeners write prefs,
     * so these programmatic isChecked changes save nothing.
     */
    private fun updateRows(enabled: Boolean, rowMap: HashMap<String, RouteKeyRow>) {
        for (row in rowMap.values) {
            row.getCheckBox().isEnabled = enabled
            if (enabled) {
                row.getCheckBox().isChecked = row.getCachedValue()
            } else {
                row.getCheckBox().isChecked = true
            }
        }
    }

    /**
     * Writes the switch states to FilterPrefs and refreshes the rows, so both row maps must
     * already be filled. Example: mine checked and other unchecked gives globalOn = !(true &&
     * false) = true, MINE stored false with its rows locked checked, and OTHER stored true with
     * its rows restored from the cache.
     */
    private fun syncFilterSwitches() {
        val appContext = requireContext()
        val globalOn = !(mineSwitch!!.isChecked && otherSwitch!!.isChecked)
        FilterPrefs.setAllGroupVisible(appContext, globalOn)

        val mineOff = !mineSwitch!!.isChecked
        FilterPrefs.setGroupVisible(appContext, FilterPrefs.FilterGroup.MINE, mineOff)
        updateRows(mineOff, mineRows)

        val otherOff = !otherSwitch!!.isChecked
        FilterPrefs.setGroupVisible(appContext, FilterPrefs.FilterGroup.OTHER, otherOff)
        updateRows(otherOff, otherRows)
    }

    /**
     * Runs from the fetch success callback. The highlight set is computed from the favorites
     * before removeStaleRouteKeys is called, and the rows are built before syncFilterSwitches
     * walks their maps. Each switch gets its checked state before its listener is attached, so the
     * initial value fires no onCheckedChanged; the single explicit sync call covers it instead.
     */
    private fun bindRouteKeyViews(parentView: View?) {
        val appContext = context
        if (appContext != null) {
            allRouteKeys = FilterPrefs.getRouteKeyNames()
            excludedRouteKeys = FilterPrefs.getFavoriteRouteKeys(appContext)
            highlightedKeys = computeNewRouteKeys()

            FilterPrefs.removeStaleRouteKeys(appContext)

            routeKeySource = UserPrefs
            val users = routeKeySource!!.getUsers()
            // Must be set before the row builders, which pass it with !! to isRouteKeyVisible.
            availableRouteKeys = HashSet(listOf(*users))
            if (parentView != null) {
                parentView.setOnTouchListener(TouchDismissListener(appContext, this))

                mineRowsLayout = parentView.findViewById<View>(R.id.filter_by_route_keys_mine_rows_ll) as LinearLayout
                buildMineRows(appContext)

                mineSwitch = parentView.findViewById<View>(R.id.filter_by_route_keys_mine_sw) as SwitchCompat
                mineSwitch!!.isChecked = !FilterPrefs.isGroupVisible(context!!, FilterPrefs.FilterGroup.MINE)
                mineSwitch!!.setOnCheckedChangeListener(this)

                otherRowsLayout = parentView.findViewById<View>(R.id.filter_by_route_keys_other_rows_ll) as LinearLayout
                buildOtherRows(appContext)

                otherSwitch = parentView.findViewById<View>(R.id.filter_by_route_keys_other_sw) as SwitchCompat

                otherSwitch!!.isChecked = !FilterPrefs.isGroupVisible(appContext, FilterPrefs.FilterGroup.OTHER)
                otherSwitch!!.setOnCheckedChangeListener(this)

                syncFilterSwitches()
            }
        }

        // Reached even when there is no context or view, so a successful fetch hides the spinner
        // and shows the list in every case.
        scrollView.visibility = View.VISIBLE
        progressBar.visibility = View.GONE
    }

    // A new route key is the difference between all the
    // route keys and the ones set as favorite
    private fun computeNewRouteKeys(): Set<String> {
        val newRK: MutableSet<String> = HashSet()
        // With no favorites saved yet the result stays empty, so nothing is highlighted. Example:
        // all keys {a, b, c} with favorites {a} gives {b, c}.
        if (excludedRouteKeys != null && !excludedRouteKeys!!.isEmpty()) {
            if (allRouteKeys != null) {
                for (key in allRouteKeys!!) {
                    if (!excludedRouteKeys!!.contains(key)) {
                        newRK.add(key)
                    }
                }
            }
        }
        return newRK
    }

    /**
     * Clearing the map and the layout first lets a rebuild replace the rows instead of appending
     * duplicates.
     */
    private fun buildMineRows(appContext: Context) {
        mineRows.clear()
        val inflater = LayoutInflater.from(appContext)
        mineRowsLayout!!.removeAllViews()
        mineRouteKeys = ArrayList(FilterPrefs.getRouteKeysForGroup(appContext, FilterPrefs.FilterGroup.MINE, availableRouteKeys))
        Collections.sort(mineRouteKeys!!)
        // With no keys, a single placeholder text view is added and the map stays empty, so
        // updateRows has nothing to change.
        if (!mineRouteKeys!!.isEmpty()) {
            for (mrk in mineRouteKeys!!) {
                val row = inflater.inflate(R.layout.item_timeline_filter_route_key, mineRowsLayout, false) as LinearLayout
                val checkBox = row.findViewById<View>(R.id.item_cb) as CheckBox
                val textView = row.findViewById<View>(R.id.item_tv) as TextView
                textView.text = mrk
                // The row's initial checked state also becomes its cached value when the row is
                // stored below.
                val isEnabled: Boolean =
                    FilterPrefs.isRouteKeyVisible(
                        appContext,
                        FilterPrefs.FilterGroup.MINE,
                        textView.text.toString(),
                        availableRouteKeys!!
                    )
                checkBox.isChecked = isEnabled

                //check to see if we should highlight routing key
                if (highlightedKeys.contains(mrk)) {
                    val text = SpannableString(mrk)
                    text.setSpan(
                        BackgroundColorSpan(Color.YELLOW),
                        0,
                        text.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    textView.text = text
                }


                // A click listener rather than a checked-change listener, so only user taps reach
                // FilterPrefs. The row is put in mineRows right after, before any tap can arrive,
                // which the !! lookup in onMineRowClicked relies on.
                checkBox.setOnClickListener { view: View ->
                    onMineRowClicked(
                        appContext,
                        mrk,
                        this,
                        view
                    )
                }
                mineRows[mrk] = RouteKeyRow(mrk, textView, checkBox, isEnabled)
                mineRowsLayout!!.addView(row)
            }
        } else {
            val emptyView =
                inflater.inflate(R.layout.timeline_filter_no_route_keys_text_view, mineRowsLayout, false) as TextView
            mineRowsLayout!!.addView(emptyView)
        }
    }

    /**
     * Pairs a key's checkbox with cachedValue, the last state the user chose, which updateRows
     * restores when a group's switch is turned off again.
     */
    private class RouteKeyRow(
        key: String,
        private val textView: TextView,
        private val checkBox: CheckBox,
        private var cachedValue: Boolean
    ) {
        fun getCheckBox(): CheckBox {
            return checkBox
        }

        fun getCachedValue(): Boolean {
            return cachedValue
        }

        fun setCachedValue(cachedValue: Boolean) {
            this.cachedValue = cachedValue
        }
    }

    /**
     * Reads the state the tap produced, stores it with FilterPrefs.setRouteKeyEnabled and mirrors
     * it into the row cache, so later switch toggles restore it.
     */
    private fun onMineRowClicked(
        appContext: Context,
        routeKey: String,
        fragment: TimelineFilterRouteKeysFragment,
        v: View
    ) {
        val selected: Boolean = (v as CheckBox).isChecked
        FilterPrefs.setRouteKeyEnabled(appContext, routeKey, selected)
        val rkr = fragment.mineRows[routeKey]
        rkr!!.setCachedValue(selected)
    }

    /**
     * Same steps as buildMineRows, but for the OTHER group, filling otherRows and otherRowsLayout.
     */
    private fun buildOtherRows(context: Context) {
        otherRows.clear()
        val inflater = LayoutInflater.from(context)
        otherRowsLayout!!.removeAllViews()
        otherRouteKeys = ArrayList(FilterPrefs.getRouteKeysForGroup(context, FilterPrefs.FilterGroup.OTHER, availableRouteKeys))
        Collections.sort(otherRouteKeys!!)

        if (!otherRouteKeys!!.isEmpty()) {
            for (ork in otherRouteKeys!!) {
                val row = inflater.inflate(R.layout.item_timeline_filter_route_key, otherRowsLayout, false) as LinearLayout
                val checkBox = row.findViewById<View>(R.id.item_cb) as CheckBox
                val textView = row.findViewById<View>(R.id.item_tv) as TextView
                textView.text = ork
                val isEnabled: Boolean =
                    FilterPrefs.isRouteKeyVisible(context, FilterPrefs.FilterGroup.OTHER, textView.text.toString(), availableRouteKeys!!)
                checkBox.isChecked = isEnabled

                //check to see if we should highlight routing key
                if (highlightedKeys.contains(ork)) {
                    val text = SpannableString(ork)
                    text.setSpan(
                        BackgroundColorSpan(Color.YELLOW),
                        0,
                        text.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    textView.text = text
                }


                // Again a click listener, so the programmatic changes made by updateRows are not
                // saved; the row enters otherRows before any tap.
                checkBox.setOnClickListener { view: View ->
                    onOtherRowClicked(
                        context,
                        ork,
                        this,
                        view
                    )
                }
                otherRows[ork] = RouteKeyRow(ork, textView, checkBox, isEnabled)
                otherRowsLayout!!.addView(row)
            }
        } else {
            val emptyView = inflater.inflate(
                R.layout.timeline_filter_no_route_keys_text_view,
                otherRowsLayout,
                false
            ) as TextView
            otherRowsLayout!!.addView(emptyView)
        }
    }

    /**
     * Saves the tapped other-group key's state and updates its cached value, as onMineRowClicked
     * does for the mine group.
     */
    private fun onOtherRowClicked(
        appContext: Context,
        routeKey: String,
        fragment: TimelineFilterRouteKeysFragment,
        v: View
    ) {
        val selected: Boolean = (v as CheckBox).isChecked
        FilterPrefs.setRouteKeyEnabled(appContext, routeKey, selected)
        val rkr = fragment.otherRows[routeKey]
        rkr!!.setCachedValue(selected)
    }

    /**
     * onAttach casts the attaching activity to this type; it declares no methods.
     */
    interface RouteKeysListener

    /**
     * Set on the fragment's root view. A swipe in either direction closes the host activity, which
     * must still be attached or the !! throws.
     */
    class TouchDismissListener constructor(
        context: Context,
        private val fragment: TimelineFilterRouteKeysFragment,
    ) : TouchGestures.TouchListener(context) {
        override fun onSwipeRight() {
            val a = fragment.activity
            a!!.finish()
        }

        override fun onSwipeLeft() {
            val a = fragment.activity
            a!!.finish()
        }
    }

    override fun onResume() {
        super.onResume()
        // Reports the screen under the fragment's simple class name on every resume.
        analytics.trackScreen(TimelineFilterRouteKeysFragment::class.java.simpleName)
    }

    /**
     * Builds the query-tag string from FilterPrefs and saves it. Example: with filtering enabled,
     * MINE visible and OTHER hidden, MINE keys come from getRouteKeysForTeams and OTHER keys from
     * getRouteKeysForGroup. Their union becomes "*" if it holds every key in allRouteKeys, else
     * IncidentTags.routingTagsQuery of the union.
     */
    fun applyRouteKeyFilter() {
        // Uses the application context for prefs, so only the toast below needs the fragment
        // attached; requireContext throws if it is not.
        val appContext = QuabeRoApplication.appContext
        val resolvedRouteKeyToFilterOn: String
        val maxFavorites = FilterPrefs.isRouteKeyFilterEnabled(appContext)
        val mineAll = FilterPrefs.isGroupVisible(appContext, FilterPrefs.FilterGroup.MINE)
        val otherAll = FilterPrefs.isGroupVisible(appContext, FilterPrefs.FilterGroup.OTHER)
        // Disabled filtering, or neither group visible, means no restriction, written as "*".
        if (!(maxFavorites && (mineAll || otherAll))) {
            resolvedRouteKeyToFilterOn = "*"
        } else {
            val selectedKeys: HashSet<String> = HashSet()
            // availableRouteKeys is null before a successful fetch; the getRouteKeysForTeams calls
            // fall back to an empty set, while the getRouteKeysForGroup calls receive it as is.
            if (mineAll) {
                selectedKeys.addAll(
                    FilterPrefs.getRouteKeysForTeams(
                        appContext,
                        FilterPrefs.FilterGroup.MINE,
                        availableRouteKeys ?: setOf()
                    )
                )
            } else {
                selectedKeys.addAll(
                    FilterPrefs.getRouteKeysForGroup(
                        appContext,
                        FilterPrefs.FilterGroup.MINE,
                        availableRouteKeys
                    )
                )
            }
            if (otherAll) {
                selectedKeys.addAll(
                    FilterPrefs.getRouteKeysForTeams(
                        appContext,
                        FilterPrefs.FilterGroup.OTHER,
                        availableRouteKeys ?: setOf()
                    )
                )
            } else {
                selectedKeys.addAll(
                    FilterPrefs.getRouteKeysForGroup(
                        appContext,
                        FilterPrefs.FilterGroup.OTHER,
                        availableRouteKeys
                    )
                )
            }
            // A null allRouteKeys counts as all selected and gives "*".
            val isAllSelected = allRouteKeys?.let { selectedKeys.containsAll(it) } ?: true
            resolvedRouteKeyToFilterOn =
                if (isAllSelected) "*" else IncidentTags.routingTagsQuery(
                    selectedKeys
                )
        }
        // The result is lowercased with the default locale and passed through splitAndRejoin with
        // "&tag2=" before saving.
        val filteredRouteKeys = QueryTagFormatter.splitAndRejoin(resolvedRouteKeyToFilterOn.lowercase(Locale.getDefault()), "&tag2=")

        FilterPrefs.saveQueryTags(appContext, filteredRouteKeys)

        // The saved string is shown in a toast for every build theme except ORANGE and BLUE.
        if (ServerConfig.getThemeForBuild() != ServerConfig.ThemeColor.ORANGE &&
            ServerConfig.getThemeForBuild() != ServerConfig.ThemeColor.BLUE
        ) {
            ToastHelper.makeToast(
                requireContext(),
                "ROOM_ID: $filteredRouteKeys",
                Toast.LENGTH_LONG
            ).show()
        }

        // Update favorites only after changing the query tags
        allRouteKeys?.let { FilterPrefs.saveFavoriteRouteKeys(appContext, it) }
    }

    /**
     * Only an Activity context is cast; a failed cast is rethrown as a ClassCastException naming
     * the context.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is Activity) {
            listener = try {
                context as RouteKeysListener?
            } catch (e: ClassCastException) {
                throw ClassCastException(context.toString() + " must implement TimelineFilterRouteKeysListener")
            }
        }
    }

    // ObservableListAdapter.ChangeObserver interface methods. Not using them
    override fun onStarted() {}
    override fun onFinished() {}

    /**
     * Returns the view at once with the spinner showing and the list hidden; the rows appear only
     * when the posted request calls onSuccess.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        setHasOptionsMenu(true)
        this.inflater = inflater
        val view =
            inflater.inflate(R.layout.fragment_timeline_filter_route_keys, container, false)
        progressBar = view.findViewById<View>(R.id.progressBar) as ProgressBar
        scrollView = view.findViewById<View>(R.id.scrollView) as View
        scrollView.visibility = View.GONE
        progressBar.visibility = View.VISIBLE
        // The request gets a timeout of 10000 before post sends it; its onEvent callback does
        // nothing.
        val request: VORequest =
            VORouteKeysRequest(object : VORequest.Callback {
                override fun onSuccess(request: VOMessage?, response: Any?) {
                    LOG.debug("Route Keys Retrieved")
                    // Rows are built only after a successful fetch. On error the progress bar
                    // is hidden, the list stays hidden and the error message is shown.
                    bindRouteKeyViews(view)
                }

                override fun onError(errorCode: Int, message: String, request: VOMessage?, response: Any?) {
                    LOG.debug(
                        "Error trying to get Route Keys: "
                                + message + " code: " + errorCode
                    )
                    progressBar.visibility = View.GONE
                    context?.let { ToastHelper.makeToast(it, message, Toast.LENGTH_LONG).show() }
                }

                override fun onEvent(
                    currentEventCount: Int,
                    message: String,
                    relatedMessage: VOMessage,
                    extraData: Any
                ) {
                }
            })
        request.timeoutIn(10000)
        request.post()
        return view
    }

    /**
     * Both switches share this listener, and each change re-syncs both groups, not only the one
     * toggled.
     */
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        syncFilterSwitches()
    }

    companion object Factory {
        private val LOG = LoggerFactory.getLogger(TimelineFilterRouteKeysFragment::class.java)
        /**
         * Returns a fragment with an empty arguments bundle.
         */
        fun newInstance(): TimelineFilterRouteKeysFragment {
            val timelineFilterRouteKeysFragment = TimelineFilterRouteKeysFragment()
            val args = Bundle()
            timelineFilterRouteKeysFragment.arguments = args
            return timelineFilterRouteKeysFragment
        }
    }
}
