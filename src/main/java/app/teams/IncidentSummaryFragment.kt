/*
 * Shows one incident's summary: its state, a count-up or snooze countdown, responders, paging
 * targets, and ServiceNow and conference bridge links. onCreateView inflates the layout, wires the
 * click handlers and shows a progress overlay. bindCursor then hides the overlay and fills each
 * section from the cursor's current row. Tags on that row start loadServiceNowLink and
 * loadConferenceBridge, whose callbacks store the results that the link clicks and dialogs later
 * read. refreshTask and countdownTimer are shared timer state: updateTimer starts each only while
 * its field is null, and onPause cancels and clears both.
 */
package app.teams

import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.database.Cursor
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.URLSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.FragmentActivity

import com.quabero.androidclient.BaseActivity
import com.quabero.androidclient.IncidentDetailActivity
import com.quabero.androidclient.R
import com.quabero.androidclient.networking.rest.IncidentConferenceBridgeInfo
import com.quabero.androidclient.networking.rest.json.ServiceNowLink

import app.common.IncidentUiHelper
import app.common.TimelineRenderer
import app.activation.ConferenceBridgeRepository
import app.dialogs.ThemedAlertBuilder
import app.roster.UserPrefs

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import org.apache.commons.lang3.text.WordUtils

class IncidentSummaryFragment : BaseCursorFragment() {

    companion object {
        /**
         * The incident name goes into the arguments Bundle rather than a constructor, so it
         * survives when Android recreates the fragment; onCreateView reads it back into
         * incidentId.
         */
        fun newInstance(incidentName: String): IncidentSummaryFragment {
            val f = IncidentSummaryFragment()
            val args = Bundle()
            args.putString(IncidentDetailActivity.INCIDENT_NAME, incidentName)
            f.arguments = args
            return f
        }
    }

    // region Views
    private lateinit var stateTv: TextView
    private lateinit var stateDescTv: TextView
    private lateinit var countupTv: TextView
    private lateinit var countupDescTv: TextView
    private lateinit var countdownTv: TextView
    private lateinit var countdownDescTv: TextView
    private lateinit var respondersTitleTv: TextView
    private lateinit var ackedLayout: LinearLayout
    private lateinit var pagingLayout: LinearLayout
    private lateinit var additionalRespondersDesc: TextView
    private lateinit var teamsAndEscPoliciesTv: TextView
    private lateinit var teamsPoliciesLayout: LinearLayout
    private lateinit var topLayout: LinearLayout
    private lateinit var pagingCard: CardView
    private lateinit var maintenanceModeCard: CardView
    private lateinit var respondersCard: CardView
    private lateinit var integrationsCard: CardView
    private lateinit var incidentId: String
    private lateinit var progressOverlay: View
    private lateinit var progressBar: ProgressBar
    /**
     * Holds only the newest one-shot task of the count-up chain. Each tick replaces it, so
     * cancelling this field stops the whole chain.
     */
    private var refreshTask: TimerTask? = null
    /**
     * Non-null while a snooze countdown runs, which stops updateTimer from starting a second one
     * on a rebind.
     */
    private var countdownTimer: CountDownTimer? = null

    /**
     * Set by the ServiceNow success callback and read by onServiceNowClicked and the dialog's Yes
     * handler; it stays null until a response arrives.
     */
    private var serviceNowLink: ServiceNowLink? = null
    /**
     * Reset to false at the start of each bind, then set again from the row's tags; together with
     * hasServiceNow it decides whether the integrations card shows.
     */
    private var hasConfBridge: Boolean = false
    private var hasServiceNow: Boolean = false
    /**
     * Filled only by a successful conference bridge fetch. A null value makes clicks on the bridge
     * link do nothing.
     */
    private var conferenceBridgeInfo: IncidentConferenceBridgeInfo? = null

    private lateinit var addRespondersButton: ImageButton
    private lateinit var ackedResolvedLabel: TextView
    private lateinit var ackedByTv: TextView
    private lateinit var pagingTv: TextView

    /**
     * Written only when the row's phase is resolved.
     */
    private var alertPhase: String = ""
    // endregion

    // region Duration formatting

    private fun formatElapsed(timeInMilliseconds: Long): String {
        // Integer division truncates at each step. Example: 3,725,000 ms gives 3,725 s, 62 min and
        // 1 h, which the code below turns into "01:02:05".
        val seconds = timeInMilliseconds / 1000
        val minutes = seconds / 60
        val hours = (minutes / 60).toInt()
        // Past 47 hours only whole days are shown. Example: 50 hours gives days = 2, formatted
        // into the more_than_days string.
        if (hours > 47) {
            val days = (hours / 24)
            return String.format(getStringOr(R.string.more_than_days, "More than several days"), days)
        }
        // From 24 to 47 hours a fixed "more than a day" string replaces the clock.
        if (hours > 23) {
            return getStringOr(R.string.more_than_day, "More than 1 day")
        }
        var seconds2 = seconds % 60
        val secondsLong = seconds2.toInt()
        val minutes2 = minutes % 60
        val minutesLong = minutes2
        val minutesInt = minutesLong!!.toInt()
        // Hours are at most 23 here, so the clock never needs more than two hour digits.
        return String.format("%02d:%02d:%02d", hours, minutesInt, secondsLong)
    }

    /**
     * A one-second tick of the count-up. It carries the view, the fragment and the two times so
     * that the timer thread can hand the work to the UI thread.
     */
    class ElapsedTextRunnable(
        private val textView: TextView,
        private val fragment: IncidentSummaryFragment,
        private val now: Long,
        private val startTime: Long
    ) : Runnable {
        /**
         * `now` is captured when the tick is scheduled. startElapsedTimer then recomputes the
         * time, rewrites the text and schedules the next one-second tick. This makes a
         * self-repeating chain that only stops once refreshTask is cancelled.
         */
        override fun run() {
            textView.text = fragment.formatElapsed(now - startTime)
            fragment.startElapsedTimer(textView, startTime)
        }
    }

    /**
     * Chooses by comparing the timestamp with now. A past time starts a count-up from it, and a
     * future time starts a countdown to it. An exactly equal time starts neither. refreshTask
     * holds one count-up chain for the whole fragment, so within a bind the first call that gets
     * here owns it.
     */
    private fun updateTimer(timestamp: Long, view: TextView) {
        val thatDay = timestamp

        val today = Calendar.getInstance()
        val millis = today.timeInMillis
        if (millis > thatDay && refreshTask == null) {
            startElapsedTimer(view, thatDay)
        }

        else if (millis < thatDay && countdownTimer == null) {
            // Declared locally so that each countdown keeps its own fragment and view. It ticks
            // every 1,000 ms and shows the milliseconds still left, using the same clock format.
            class CountdownTicker(
                remaining: Long,
                private val fragment: IncidentSummaryFragment,
                private val timerView: TextView
            ) : CountDownTimer(remaining, 1000) {
                override fun onTick(l: Long) {
                    fragment.activity?.runOnUiThread {
                        timerView.text = fragment.formatElapsed(l)
                    }
                }

                /**
                 * Nothing happens at the end, so the last tick's text stays on screen until the
                 * next bind.
                 */
                override fun onFinish() {}
            }

            // Example: a snooze ending at 10,000,000 with now at 9,940,000 gives 60,000 ms, which
            // the first tick shows as "00:01:00".
            val remaining = thatDay - millis
            val ticker = CountdownTicker(remaining, this, view)
            countdownTimer = ticker
            ticker.start()
        }
    }

    // endregion

    // region Dialogs

    private fun showConfBridgeDialog() {
        // The same order, URL before phone, picks both the dialog title and the confirm action. A
        // bridge that has both a URL and a phone number opens the URL.
        val confUrl = conferenceBridgeInfo?.url

        // Choose the most appropriate title based on response content
        val title = when {
            !confUrl.isNullOrEmpty() -> getString(R.string.conf_bridge_dialog_title_url)
            !conferenceBridgeInfo?.phone.isNullOrEmpty() -> getString(R.string.conf_bridge_dialog_title_call)
            else -> getString(R.string.conf_bridge_dialog_title_default)
        }

        // Returns without showing anything when the fragment is detached.
        val thisApply = activity ?: return
        val incidentName = String.format(thisApply.getString(R.string.conf_bridge_dialog_msg), incidentId)
        // On confirm, a URL opens through ACTION_VIEW. An ActivityNotFoundException, raised when
        // no app can handle the link, turns into a toast. A phone number is dialled only when the
        // host is a BaseActivity.
        val dialog = IncidentUiHelper.createConfirmDialog(thisApply, title, incidentName, {
            if (!conferenceBridgeInfo?.url.isNullOrEmpty()) {
                val clickIntent = Intent(Intent.ACTION_VIEW)
                clickIntent.data = Uri.parse(conferenceBridgeInfo?.url)
                try {
                    thisApply.startActivity(clickIntent)
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(thisApply, thisApply.getString(R.string.conf_bridge_error_bad_url), Toast.LENGTH_LONG).show()
                }
            } else if (!conferenceBridgeInfo?.phone.isNullOrEmpty()) {
                conferenceBridgeInfo?.phone?.let {
                    (activity as? BaseActivity)?.callPhone(it)
                }
            }
        }, {}, 0, R.string.join)

        // AlertDialog buttons can be fetched only once the dialog is shown, so the styling runs in
        // the show listener and not before show().
        dialog.setOnShowListener(DialogInterface.OnShowListener { di -> styleDialogButtons(dialog, thisApply, di) })
        dialog.show()
    }

    /**
     * Does nothing when the fragment has no context. The message embeds incidentId through the
     * leaving_to_servicenow format string.
     */
    private fun showServiceNowDialog() {
        val context = context
        if (context != null) {
            val builder = ThemedAlertBuilder(context)
            val incidentName = String.format(context.getString(R.string.leaving_to_servicenow), incidentId)
            builder.setMessage(incidentName)

            // Yes and Cancel both go to onServiceNowDialogClick, which tells them apart by the
            // button constant.
            builder.setPositiveButton(context.getString(R.string.yes)) { di, i1 ->
                onServiceNowDialogClick(this, di, i1)
            }

            val onServiceNowClickListener = DialogInterface.OnClickListener { di, i1 ->
                onServiceNowDialogClick(this, di, i1)
            }
            builder.setNegativeButton(context.getString(R.string.cancel).uppercase(Locale.US), onServiceNowClickListener)
            // The neutral button has no listener, so a click on it only closes the dialog.
            builder.setNeutralButton(context.getString(R.string.leaving_quabero), null)
            builder.create().show()
        }
    }
    // endregion

    // region Lifecycle

    override fun onPause() {
        // Both fields are set back to null, not only cancelled, because updateTimer starts a timer
        // only when its field is null. The next bind after resuming can then start fresh ones.
        super.onPause()
        refreshTask?.let {
            it.cancel()
            refreshTask = null
        }
        countdownTimer?.let {
            it.cancel()
            countdownTimer = null
        }
    }

    override fun onStop() {
        // refreshTask is cleared again here for the stop path.
        super.onStop()
        refreshTask?.let {
            it.cancel()
            refreshTask = null
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Every lateinit view is assigned here, so bindCursor and the network callbacks must not
        // run before onCreateView.
        val v = inflater.inflate(R.layout.incident_summary_details, container, false)

        stateTv = v.findViewById(R.id.state_tv)
        stateDescTv = v.findViewById(R.id.state_desc_tv)
        countupTv = v.findViewById(R.id.countup_tv)
        countupDescTv = v.findViewById(R.id.countup_desc_tv)
        countdownTv = v.findViewById(R.id.countdown_tv)
        countdownDescTv = v.findViewById(R.id.countdown_desc_tv)
        respondersTitleTv = v.findViewById(R.id.responders_title_tv)
        ackedLayout = v.findViewById(R.id.acked_ll)
        pagingLayout = v.findViewById(R.id.paging_ll)
        additionalRespondersDesc = v.findViewById(R.id.additional_responders_desc)
        teamsAndEscPoliciesTv = v.findViewById(R.id.teams_and_esc_policies)
        teamsPoliciesLayout = v.findViewById(R.id.teams_policies_ll)
        ackedResolvedLabel = v.findViewById(R.id.acked_resolved_label)
        ackedByTv = v.findViewById(R.id.acked_by_tv)
        pagingTv = v.findViewById(R.id.paging_tv)
        progressBar = v.findViewById(R.id.progress_overlay)
        // The progress overlay stays visible and the top layout hidden until bindCursor runs.
        progressBar.visibility = View.VISIBLE
        progressOverlay = v.findViewById(R.id.overlay)
        progressOverlay.visibility = View.VISIBLE

        topLayout = v.findViewById(R.id.top_ll)
        topLayout.visibility = View.GONE

        addRespondersButton = v.findViewById(R.id.add_responders_card_btn)
        addRespondersButton.setOnClickListener { onAddRespondersClicked(this, it) }

        maintenanceModeCard = v.findViewById(R.id.maintenance_mode_card)
        respondersCard = v.findViewById(R.id.responders_card_view)
        integrationsCard = v.findViewById(R.id.integrations_card_view)
        pagingCard = v.findViewById(R.id.paging_card)
        val ackBtn = v.findViewById<TextView>(R.id.ack_btn)

        // The handlers receive this fragment explicitly and only open dialogs once the matching
        // network result is stored.
        integrationsCard.findViewById<TextView>(R.id.conf_bridge_link_text).setOnClickListener { onConfBridgeClicked(this, it) }
        integrationsCard.findViewById<TextView>(R.id.service_now_text).setOnClickListener { onServiceNowClicked(this, it) }

        ackBtn.paintFlags = Paint.UNDERLINE_TEXT_FLAG
        pagingCard.findViewById<TextView>(R.id.ack_btn).setOnClickListener { onAckClicked(this, it) }

        // A missing argument leaves incidentId empty rather than null. It is used in dialog
        // messages, network fetches and acknowledgements.
        incidentId = arguments?.getString(IncidentDetailActivity.INCIDENT_NAME) ?: ""

        return v
    }
    // endregion

    // region Cursor binding

    private class PagedUserMapper : (String) -> CharSequence {
        /**
         * Each mapper turns a username into a display name by delegating to IncidentUiHelper, in a
         * form joinToString can call for each name.
         */
        override fun invoke(user: String): CharSequence {
            return IncidentUiHelper.resolveUserNameByUsername(user)
        }
    }

    private class AckedUserMapper : (String) -> CharSequence {
        override fun invoke(user: String): CharSequence {
            return IncidentUiHelper.resolveUserNameByUsername(user)
        }
    }

    private class ResponderUserMapper : (String) -> CharSequence {
        override fun invoke(user: String): CharSequence {
            return IncidentUiHelper.resolveUserNameByUsername(user)
        }
    }

    /**
     * Reads the cursor's current row, so the cursor must already be positioned on the incident.
     * Each call resets visibility and integration flags before setting them again, so repeated
     * binds do not leave stale sections.
     */
    fun bindCursor(cursor: Cursor) {
        progressOverlay.visibility = View.GONE
        progressBar.visibility = View.GONE
        topLayout.visibility = View.VISIBLE

        // The add responders button shows only when the host is an IncidentDetailActivity with
        // additional responders enabled. A resolved incident hides it again further down.
        if ((activity as? IncidentDetailActivity)?.additionalRespondersEnabled == true) {
            addRespondersButton.visibility = View.VISIBLE
        }
        else {
            addRespondersButton.visibility = View.GONE
        }

        respondersTitleTv.text = getStringOr(R.string.responders, "Responders")

        val isMuted = cursor.getInt(cursor.getColumnIndex("is_muted"))

        // A muted incident shows only the maintenance card and returns early, leaving every other
        // section as the previous bind left it.
        if (isMuted > 0) {
            topLayout.visibility = View.GONE
            maintenanceModeCard.visibility = View.VISIBLE
            return
        }

        topLayout.visibility = View.VISIBLE
        maintenanceModeCard.visibility = View.GONE

        val snoozedUntil = cursor.getLong(cursor.getColumnIndex("snoozed_until"))
        // Any positive snoozed_until counts as snoozed, whether or not that time has passed.
        val snoozed = snoozedUntil > 0
        val createdAt = cursor.getLong(cursor.getColumnIndex("incident_timestamp"))
        val acked = cursor.getLong(cursor.getColumnIndex("ack_timestamp"))
        var resolved = cursor.getLong(cursor.getColumnIndex("resolved_at"))
        val lastTimestamp = cursor.getLong(cursor.getColumnIndex("last_timestamp"))
        val tags = cursor.getString(cursor.getColumnIndex("tags"))
        // Tags are a comma-separated string, and each entry is matched against the integration
        // rules below.
        val tagList = tags.split(",")

        var currentState = cursor.getString(cursor.getColumnIndex("current_state"))
        val currentAlertPhase = cursor.getString(cursor.getColumnIndex("current_alert_phase"))
        // current_state falls back to current_alert_phase when the column is null. Phase checks
        // below still use currentAlertPhase itself.
        currentState = currentState ?: currentAlertPhase

        // Turn on conf bridge & link feature upon config enable & fetch conf bridge info
        integrationsCard.findViewById<TextView>(R.id.conf_bridge_link_text).isEnabled = true
        integrationsCard.findViewById<TextView>(R.id.service_now_text).isEnabled = true
        // Both integrations are cleared and their sections hidden first, then switched back on
        // only by matching tags in this row.
        hasConfBridge = false
        hasServiceNow = false
        integrationsCard.findViewById<LinearLayout>(R.id.conf_bridge_ll).visibility = View.GONE
        integrationsCard.findViewById<LinearLayout>(R.id.linked_apps_ll).visibility = View.GONE
        for (s in tagList) {
            if (s.startsWith("servicenow-")) {
                hasServiceNow = true
                integrationsCard.findViewById<LinearLayout>(R.id.linked_apps_ll).visibility = View.VISIBLE
                // "servicenow-" has 11 characters, so this keeps the rest. Example:
                // "servicenow-prod" gives "prod", passed to the fetch.
                val serviceName = s.substring(11)
                loadServiceNowLink(serviceName)
            }
            // The bridge link is enabled only while the incident is not resolved.
            // loadConferenceBridge checks that same enabled flag to choose between a link and
            // plain text.
            if (s == "featurecustomconferencebridge") {
                hasConfBridge = true
                integrationsCard.findViewById<LinearLayout>(R.id.conf_bridge_ll).visibility = View.VISIBLE
                integrationsCard.findViewById<TextView>(R.id.conf_bridge_link_text).isEnabled = currentAlertPhase != TimelineRenderer.IncidentPhase.resolved.value
                loadConferenceBridge()
            }
        }

        // The integrations card is shown when at least one tag matched.
        if (hasConfBridge || hasServiceNow) {
            integrationsCard.visibility = View.VISIBLE
        }
        else {
            integrationsCard.visibility = View.GONE
        }

        // The pattern is chosen from snoozedUntil alone, but the same formatter is also used for
        // the created and resolved times below, except the snoozed triggered date. SimpleDateFormat
        // without a locale uses the default locale.
        val dateFormat = if (IncidentUiHelper.isToday(snoozedUntil)) "hh:mm a" else "MMMM dd, h:mm a"
        // This snooze time is used only for the snooze label; the created and resolved times are
        // passed to sdf directly.
        val date = Date(snoozedUntil)
        val sdf = SimpleDateFormat(dateFormat)

        if (snoozed) {
            val sourceUsername = cursor.getString(cursor.getColumnIndex("ack_user"))
            val fullName = IncidentUiHelper.resolveUserNameByUsername(sourceUsername)
            val time = sdf.format(date)
            countdownTv.visibility = View.VISIBLE
            countdownDescTv.visibility = View.VISIBLE
            val snoozedBy = String.format(getStringOr(R.string.snoozed_by_label, "Snoozed"), fullName, time)
            val sn = SpannableString(snoozedBy)
            // Only the first case-sensitive match of the user's display name gets the colour span,
            // from its index to index plus the name's length.
            sn.setSpan(ForegroundColorSpan(Color.parseColor("#0CB9A8")), snoozedBy.indexOf(fullName, 0, false), snoozedBy.indexOf(fullName, 0, false) + fullName.length, 0)
            countdownDescTv.text = sn
            // The snooze countdown runs on countdownTv. If snoozed_until has already passed,
            // updateTimer starts a count-up on it instead.
            updateTimer(snoozedUntil, countdownTv)
        }

        else {
            countdownTv.visibility = View.GONE
            countdownDescTv.visibility = View.GONE
        }

        // The colour stays 0 if the fragment has no context.
        var accentColor = 0
        context?.let {
            accentColor = when {
                // Snoozed takes precedence. Otherwise the lowercased state is checked against
                // problem states, then "warning", then healthy states, and any other state falls
                // back to the healthy colour.
                snoozed -> ContextCompat.getColor(it, R.color.violetDark)

                TimelineRenderer.AlertState.problemStates.contains(currentState!!.lowercase(Locale.US)) -> {
                    ContextCompat.getColor(it, R.color.redDark)
                }

                TimelineRenderer.AlertState.warning.name == currentState.lowercase(Locale.US) -> {
                    ContextCompat.getColor(it, R.color.accentGold)
                }

                TimelineRenderer.AlertState.healthyStates.contains(currentState.lowercase(Locale.US)) -> {
                    ContextCompat.getColor(it, R.color.greenDark)
                }

                else -> {
                    ContextCompat.getColor(it, R.color.greenDark)
                }
            }
        }
        stateTv.setTextColor(accentColor)

        // Unacked and acked differ only in the state label. Both show the trigger time and count
        // up from createdAt.
        if (currentAlertPhase == TimelineRenderer.IncidentPhase.unacked.value) {
            stateTv.text = getStringOr(R.string.triggered_all_caps, "TRIGGERED")
            val stateDesc = String.format(getStringOr(R.string.triggered_on_label, "Triggered"), sdf.format(createdAt))
            stateDescTv.text = stateDesc
            updateTimer(createdAt, countupTv)
        }

        else if (currentAlertPhase == TimelineRenderer.IncidentPhase.acked.value) {
            stateTv.text = getStringOr(R.string.acknowledged_all_caps, "ACKNOWLEDGED")
            val stateDesc = String.format(getStringOr(R.string.triggered_on_label, "Triggered"), sdf.format(createdAt))
            stateDescTv.text = stateDesc
            updateTimer(createdAt, countupTv)
        }

        else if (currentAlertPhase == TimelineRenderer.IncidentPhase.resolved.value) {
            addRespondersButton.visibility = View.GONE


            // Stops running timers because a resolved incident shows a fixed duration. The fields
            // are not set back to null, so updateTimer will not start new timers until onPause
            // clears them.
            refreshTask?.cancel()
            countdownTimer?.cancel()

            stateTv.text = getStringOr(R.string.resolved_all_caps, "RESOLVED")

            // The resolution time falls back in order: resolved_at, then ack time, then
            // last_timestamp. Example: resolved_at 0 and ack 5,000 give resolved = 5,000.
            if (resolved <= 0) {
                if (acked > 0) {
                    resolved = acked
                }
                else {
                    resolved = lastTimestamp
                }
            }

            val stateDesc = String.format(getStringOr(R.string.resolved_on_label, "Resolved"), sdf.format(resolved))
            stateDescTv.text = stateDesc

            countupDescTv.text = getStringOr(R.string.time_to_resolution, "Time to resolution")

            context?.let {
                // The label text is capitalized word by word, and the state description turns
                // gray; both happen only while a context is available.
                ackedResolvedLabel.text = WordUtils.capitalize(getStringOr(R.string.resolved_by_user_title, "Resolved By:"))

                val resolvedAttribution = ContextCompat.getColor(it, R.color.grayLighter2)
                stateDescTv.setTextColor(resolvedAttribution)
            }

            // Time to resolution is measured to the resolution time worked out above. Example:
            // created 1,000,000 and resolved 1,090,000 give 90,000 ms, shown as "00:01:30".
            if (acked != 0L)
                // When nothing was acked, the duration is measured to last_timestamp even if
                // resolved_at is set.
                countupTv.text = formatElapsed(resolved - createdAt)
            else
                countupTv.text = formatElapsed(lastTimestamp - createdAt)

            alertPhase = currentAlertPhase
        }

        // A snooze overrides the phase label set above. Its description uses a pattern chosen from
        // createdAt, not from the snooze time.
        if (snoozed) {
            stateTv.text = getStringOr(R.string.snoozed_all_caps, "SNOOZED")
            val createdFormat = if (IncidentUiHelper.isToday(createdAt)) "hh:mm a" else "MMMM dd, h:mm a"
            val stateDesc = String.format(getStringOr(R.string.triggered_on_label, "Triggered"), SimpleDateFormat(createdFormat).format(createdAt))
            stateDescTv.text = stateDesc
        }

        val isMultiResponder = cursor.getInt(cursor.getColumnIndex("is_multi_responder")) > 0

        // Additional responders are hidden for single-responder and resolved incidents. The tally
        // and acked list are filled only when a positive expected count exists.
        if (!isMultiResponder || currentAlertPhase == TimelineRenderer.IncidentPhase.resolved.value) {
            hideAdditionalResponders(this)
        }

        else {
            val totalExpected = cursor.getInt(cursor.getColumnIndex("multi_responder_acks_expected"))
            val dbRespondersStr = cursor.getString(cursor.getColumnIndex("multi_responder_acked_by"))
            val respondersStr = dbRespondersStr ?: ""

            if (totalExpected <= 0) {
                hideAdditionalResponders(this)
            }

            else {
                val totalAcked = cursor.getInt(cursor.getColumnIndex("multi_responder_acks_received"))
                // Example: 1 ack received out of 3 expected gives "1/3" in the responders title.
                val tally = "$totalAcked/$totalExpected"
                if (totalAcked > 0) {
                    ackedLayout.visibility = View.VISIBLE
                    // "#" marks are removed, the names are split on commas, trimmed and mapped to
                    // display names. This fills ackedByTv for multi-responder incidents.
                    val respondersList = respondersStr.replace("#","").split(",")
                    val finalRespondersStr = respondersList.map { it.trim() }.joinToString { ResponderUserMapper()(it) }
                    ackedByTv.text = finalRespondersStr
                }
                else {
                    ackedLayout.visibility = View.GONE
                }
                // The additional responders text shows only while the incident is still unacked.
                if (currentAlertPhase == TimelineRenderer.IncidentPhase.unacked.value) {
                    showAdditionalResponders(this)
                } else {
                    hideAdditionalResponders(this)
                }
                respondersTitleTv.text = String.format(getStringOr(R.string.responders_list, "Responders"), tally)
            }
        }

        // paged
        var paged = cursor.getString(cursor.getColumnIndex("users_paged"))
        paged = paged ?: ""
        // Null becomes an empty list entry and is filtered out, which hides the paging layout.
        // Example: "#alice,#SYSTEM,#bob" gives [alice, bob], because SYSTEM and empty entries are
        // dropped before trimming.
        val s = IncidentUiHelper.stripTrailingComma(paged)
        val pagedList = s.replace("#", "").split(",").filter { !it.equals("SYSTEM") && it.isNotEmpty() }
        val finalPagedStr = pagedList.map { it.trim() }

        var acknowledgedBy = cursor.getString(cursor.getColumnIndex("ack_user"))
        acknowledgedBy = acknowledgedBy ?: ""

        // The paging line appears only when at least one real user was paged. Names are resolved
        // only while a context is available.
        if (finalPagedStr.isEmpty()) {
            pagingLayout.visibility = View.GONE
        } else {
            pagingLayout.visibility = View.VISIBLE
            context?.let {
                val finalPagedStr1 = finalPagedStr.joinToString { PagedUserMapper().invoke(it) }
                pagingTv.text = finalPagedStr1
            }
        }
        // Do not show the paging card if user isn't being paged
        if (currentAlertPhase != TimelineRenderer.IncidentPhase.unacked.value || !finalPagedStr.contains(UserPrefs.username)) {
            // Matches UserPrefs.username against the trimmed usernames, before they become display
            // names, so the ack button appears only for a paged user on an unacked incident.
            pagingCard.visibility = View.GONE
        } else {
            pagingCard.visibility = View.VISIBLE
        }

        // An empty ack_user hides the acked line even if the multi-responder branch above showed
        // it.
        if (acknowledgedBy == "") {
            ackedLayout.visibility = View.GONE
        }

        else if (!isMultiResponder) {
            // For single-responder incidents, the acked line comes from ack_user and is hidden
            // while the phase is still unacked.
            if (currentAlertPhase == TimelineRenderer.IncidentPhase.unacked.value) {
                ackedLayout.visibility = View.GONE
            } else {
                ackedLayout.visibility = View.VISIBLE
                val ackUserStripped = IncidentUiHelper.stripTrailingComma(acknowledgedBy)
                val responders = ackUserStripped.replace("#", "").split(",")
                val respondersList = responders.map { it.trim() }
                context?.let {
                    if (respondersList.isNotEmpty()) {
                        val finalRespondersStr = respondersList.map { it.trim() }.joinToString { AckedUserMapper()(it) }
                        ackedByTv.text = finalRespondersStr
                    }
                }
            }
        }

        // Teams and policies show only when both columns are non-empty after removing "#" marks.
        val teamNamesPaged = cursor.getString(cursor.getColumnIndex("team_names_paged")).replace("#", "")
        val policiesPaged = cursor.getString(cursor.getColumnIndex("policies_paged")).replace("#", "")
        if (teamNamesPaged == "" || policiesPaged == "") {
            teamsAndEscPoliciesTv.visibility = View.GONE
            teamsPoliciesLayout.visibility = View.GONE
        }

        else {
            teamsAndEscPoliciesTv.visibility = View.VISIBLE
            teamsPoliciesLayout.visibility = View.VISIBLE
            val teamNames = teamNamesPaged.split(",").map { it.trim() }
            val policiesPaged1 = policiesPaged.split(",").map { it.trim() }
            // Old rows are cleared so that a rebind does not add the same teams again.
            teamsPoliciesLayout.removeAllViews()
            context?.let {
                teamNames.forEachIndexed { index, teamName ->
                    val cardTv = TextView(it)
                    cardTv.typeface = ResourcesCompat.getFont(it, R.font.splunk_data_sans)
                    // Teams and policies are paired by index, and a team without a policy at its
                    // index gets an empty text. Example: teams "A,B" and policies "P1" give "A :
                    // P1" and "B : ".
                    cardTv.text = "$teamName : ${if (policiesPaged1.size > index) policiesPaged1[index] else ""}"
                    cardTv.textSize = 16F
                    cardTv.setPadding(0,0,0,20)
                    teamsPoliciesLayout.addView(cardTv)
                }
            }
        }


        // Remove instances that will prevent viewing
        if (currentAlertPhase == TimelineRenderer.IncidentPhase.resolved.value) {
            // These overrides run last, so they win over the earlier visibility choices for the
            // acked and paging lines.
            pagingLayout.visibility = View.GONE
        }
        if (snoozed) {
            ackedLayout.visibility = View.GONE
            pagingLayout.visibility = View.GONE
        }
        // The responders card is hidden only when the acked, paging and teams sections are all
        // hidden.
        if (ackedLayout.visibility == View.GONE
                && pagingLayout.visibility == View.GONE
                && teamsPoliciesLayout.visibility == View.GONE) {
            respondersCard.visibility = View.GONE
        }
        else {
            respondersCard.visibility = View.VISIBLE
        }
    }

    /**
     * Takes the fragment explicitly and only toggles the description's visibility.
     */
    private fun hideAdditionalResponders(fragment: IncidentSummaryFragment) {
        fragment.additionalRespondersDesc.visibility = View.GONE
    }

    private fun showAdditionalResponders(fragment: IncidentSummaryFragment) {
        fragment.additionalRespondersDesc.visibility = View.VISIBLE
    }
    // endregion

    // region Network Calls

    private fun loadConferenceBridge() {
        // The failure callback replaces the link text with an error and disables it. The success
        // callback stores the response, which is what lets onConfBridgeClicked open the dialog.
        ConferenceBridgeRepository.fetchConferenceBridge(
            incidentId,
            { _ ->
                integrationsCard.findViewById<TextView>(R.id.conf_bridge_link_text).text = getStringOr(R.string.error_fetching_conf_bridge, "There was an issue fetching the conference bridge information.")
                integrationsCard.findViewById<TextView>(R.id.conf_bridge_link_text).isEnabled = false
            },
            { response ->
                conferenceBridgeInfo = response
                // Fall back to the phone number, then to an error message
                var confUrl = response.url
                // The text falls back from URL to phone number to an error string, but only null
                // counts as missing here, so an empty URL is still used.
                if (confUrl == null) {
                    confUrl = response.phone
                    if (confUrl == null) {
                        confUrl = getStringOr(R.string.error_fetching_conf_bridge, "There was an issue fetching the conference bridge information.")
                    }
                }

                // The enabled flag was set by bindCursor from the phase. A resolved incident
                // therefore gets plain text, and any other incident gets a URLSpan covering the
                // whole text.
                if (integrationsCard.findViewById<TextView>(R.id.conf_bridge_link_text).isEnabled) {
                    val ss = SpannableStringBuilder(confUrl)
                    ss.setSpan(URLSpan(confUrl), 0, ss.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    integrationsCard.findViewById<TextView>(R.id.conf_bridge_link_text).text = ss
                } else {
                    integrationsCard.findViewById<TextView>(R.id.conf_bridge_link_text).text = confUrl
                }
            }
        )
    }

    private fun loadServiceNowLink(serviceName: String) {
        // Each servicenow- tag in a bind calls this once with its own service name. The link and
        // the text both live in the service_now_text view.
        ConferenceBridgeRepository.fetchServiceNowLink(
            activity,
            incidentId,
            serviceName,
            { _, response ->
                serviceNowLink = response.body()
                // Shows "#" plus the incident number when there is one, otherwise the link itself,
                // otherwise a failure string. Example: number "42" shows "#42".
                val urlText = if (!serviceNowLink?.incidentNumber.isNullOrEmpty()) "#" + serviceNowLink?.incidentNumber else serviceNowLink?.incidentLink ?: getStringOr(R.string.failed_to_get_link, "Failed to retrieve link")

                val ss = SpannableStringBuilder(urlText)
                // The span always targets incidentLink, even when the text shows the incident
                // number.
                ss.setSpan(URLSpan(serviceNowLink?.incidentLink), 0, ss.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                integrationsCard.findViewById<TextView>(R.id.service_now_text).text = ss
            },
            { _, _ ->
                integrationsCard.findViewById<TextView>(R.id.service_now_text).text = getStringOr(R.string.failed_to_get_link, "Failed to retrieve link")
                // After a failure the text view is disabled and serviceNowLink keeps its earlier
                // value.
                integrationsCard.findViewById<TextView>(R.id.service_now_text).isEnabled = false
            }
        )
    }

    /**
     * Each tick writes the elapsed time now, then creates a one-shot daemon Timer that fires after
     * 1,000 ms. The chain continues through ElapsedTextRunnable, which calls back here.
     */
    private fun startElapsedTimer(timerView: TextView, startTime: Long) {

        val now = Calendar.getInstance().timeInMillis

        timerView.text = formatElapsed(now - startTime)
        val timer = Timer("incidentTimer", true)
        val task = object : TimerTask() {
            // The flag is read on the UI thread, so a cancel that lands after the timer fired but
            // before the posted block runs still stops the update and ends the chain.
            private var stopped = false

            // Cancelling also stops this tick's Timer, so its background thread ends.
            override fun cancel(): Boolean {
                stopped = true
                timer.cancel()
                return super.cancel()
            }

            override fun run() {
                // Each tick's Timer is used once, so it is cancelled as soon as it fires; the next
                // tick creates its own.
                timer.cancel()
                // View updates must run on the UI thread. Once the fragment is detached, activity
                // is null and the chain stops here.
                activity?.runOnUiThread {
                    if (!stopped) ElapsedTextRunnable(timerView, this@IncidentSummaryFragment, now, startTime).run()
                }
            }
        }
        timer.schedule(task, 1000)
        // Stored so that onPause, onStop and the resolved branch can cancel the newest link of the
        // chain.
        refreshTask = task
    }

    // endregion

    override fun onResume() {
        super.onResume()
    }

    // Acknowledges this incident from the paging card.
    private fun onAckClicked(fragment: IncidentSummaryFragment, view: View) {
        // Acts only when the host is an IncidentDetailActivity. It passes one-element arrays with
        // this incident's id and an empty token.
        val parent = fragment.activity
        (parent as? IncidentDetailActivity)?.let { activity ->
            val ids = arrayOf(fragment.incidentId)
            val tokens = arrayOf("")
            activity.onAckOrResolve(false, ids, tokens)
        }
    }

    // Opens the ServiceNow incident link on Yes and dismisses on Cancel.
    private fun onServiceNowDialogClick(fragment: IncidentSummaryFragment, dialog: DialogInterface, which: Int) {
        // The neutral button has no listener and never reaches this method. Other button values
        // are ignored.
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            dialog.dismiss()
        }

        else if (which == DialogInterface.BUTTON_POSITIVE) {
            dialog.dismiss()
            val linkIntent = Intent(Intent.ACTION_VIEW)
            // The link comes from the last successful ServiceNow fetch. This runs only after
            // onServiceNowClicked found serviceNowLink set.
            linkIntent.data = Uri.parse(fragment.serviceNowLink?.incidentLink)
            fragment.startActivity(linkIntent)
        }
    }

    /**
     * Asks the host activity to add responders, and does nothing when the host is not an
     * IncidentDetailActivity.
     */
    private fun onAddRespondersClicked(fragment: IncidentSummaryFragment, view: View) {
        val parent = fragment.activity
        (parent as? IncidentDetailActivity)?.let { activity ->
            activity.addResponders()
        }
    }

    // Listening for clicks on the conference bridge link and launches a dialog box.
    private fun onConfBridgeClicked(fragment: IncidentSummaryFragment, view: View) {
        // conferenceBridgeInfo is set only by a successful fetch, so clicks before that or after a
        // failure do nothing.
        if (fragment.conferenceBridgeInfo != null) {
            fragment.showConfBridgeDialog()
        }
    }

    // Listening for clicks on the link to ServiceNow and launches a dialog box.
    private fun onServiceNowClicked(fragment: IncidentSummaryFragment, view: View) {
        // serviceNowLink is set only by the success callback, and a response with no body leaves
        // it null, so the click does nothing.
        if (fragment.serviceNowLink != null) {
            fragment.showServiceNowDialog()
        }
    }

    /**
     * getButton can return null, so each colour is applied through a safe call. Positive uses
     * tealMain and negative redMain.
     */
    private fun styleDialogButtons(dialog: AlertDialog, thisApply: FragmentActivity, di: DialogInterface) {
        val positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        positive?.setTextColor(ContextCompat.getColor(thisApply, R.color.tealMain))
        val negative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
        negative?.setTextColor(ContextCompat.getColor(thisApply, R.color.redMain))
    }
}
