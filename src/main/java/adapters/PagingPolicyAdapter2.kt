/*
 * Renders a paging policy as a list with one row per Step, turning each step's notifications and
 * delays, and the policy's time mask, into localized text. onBindViewHolder decides for each
 * position whether the row is an escalation step, the policy's time row or a hidden row. It then
 * calls the private builders, which inflate a sub-layout and fill its step_tv text. Built views
 * are added into the holder's stepsLayout, so each bind clears that layout first. Which step gets
 * the repeating "every ... until reached" wording depends on the list size and on lastStepOffset,
 * which is fixed at construction from isDefaultPolicy.
 */
package adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.quabero.androidclient.R
import com.quabero.androidclient.adapters.swipelayout.adapters.SwipeLayout
import com.quabero.androidclient.networking.rest.json.Policy
import com.quabero.androidclient.networking.rest.json.Step
import base.BaseListAdapter
import java.text.DateFormatSymbols
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import app.incidents.ui.StepSpinnerViewHolder
import timeformat.DateTimeFormats

/**
 * phones and emails are looked up by a notification's contactMethodId when its line of text is
 * formatted; phone and sms lines both read phones.
 */
class PagingPolicyAdapter2(
    private val context: Context,
    data: ArrayList<Step>,
    policy: Policy,
    phones: Map<Int, String>,
    emails: Map<Int, String>,
    private val isDefaultPolicy: Boolean
) : BaseListAdapter<StepSpinnerViewHolder>() {
    private var dataSet: ArrayList<Step> = data
    private var policy: Policy = policy
    private var phones: Map<Int, String> = phones
    private var emails: Map<Int, String> = emails
    // Distance from the end of the list to the last escalation step
    private var lastStepOffset = if (isDefaultPolicy) 1 else 2
    //current step in the view
    private fun buildStepView(currentStep: Step): View {
        // Inflated without a parent, so the caller attaches it; the text is the same multi-line
        // summary that describeNotifications builds.
        val currentLayout =
            LayoutInflater.from(context).inflate(R.layout.paging_policy_row_sub_layout, null, false)
        val summary = describeNotifications(currentStep)
        currentLayout.findViewById<TextView>(R.id.step_tv).text = summary
        return currentLayout
    }

    // Describes a step delay given in minutes; unsupported values give an empty string
    private fun formatDelay(minutes: Int): String {
        var delay = ""
        when {
            minutes == 1 -> delay = context.getString(R.string.one_minute)
            minutes == 60 -> delay = context.getString(R.string.one_hour)
            // Only the listed minute values get wording: 15 formats any_minutes with 15, while 90
            // or 0 matches no branch and returns "".
            minutes == 5 || minutes == 10 || minutes == 15 || minutes == 20 || minutes == 25 || minutes == 30 || minutes == 45 -> delay =
                String.format(context.getString(R.string.any_minutes), minutes)
        }
        return delay
    }

    private fun describeNotifications(step: Step): String {
        // Each notification becomes one line, and its type is matched without regard to case. A
        // type other than phone, sms, email or push becomes null, and mapNotNull drops it rather
        // than showing it.
        val notifications = step.notifications.mapNotNull {
            when (it.notificationType.lowercase(Locale.getDefault())) {
                "phone" -> String.format(
                    context.getString(R.string.make_phone_call_to),
                    phones[it.contactMethodId]
                )
                "sms" -> String.format(
                    context.getString(R.string.send_sms_to),
                    phones[it.contactMethodId]
                )
                "email" -> String.format(
                    context.getString(R.string.send_email_to),
                    emails[it.contactMethodId]
                )
                "push" -> context.getString(R.string.send_push_to)
                else -> null
            }
        }
        // A phone and an email notification give two lines separated by a newline; a step with no
        // known types gives "".
        return notifications.joinToString("\n")
    }

    private fun buildTimeView(policyTime: Policy.PolicyTimeMask?): View {
        // Stored times are parsed with the 24-hour pattern and printed with the 12-hour one, so
        // "22:00" becomes "10:00 PM".
        val hourMinFormatter = DateTimeFormats.forPattern("HH:mm")
        val printableFormatter = DateTimeFormats.forPattern("h:mm a")
        val currentLayout =
            LayoutInflater.from(context).inflate(R.layout.paging_policy_row_sub_layout, null, false)
        // With a null mask, the newly inflated layout is returned with its text left untouched.
        if (policyTime != null) {
            val timeInfo = StringBuilder()
            // endAt is only parsed when startAt is present; without a start time, only the day
            // list is shown.
            if (policyTime.startAt != null) {
                val startTime = printableFormatter.print(hourMinFormatter.parseLocalTime(policyTime.startAt))
                val endTime = printableFormatter.print(hourMinFormatter.parseLocalTime(policyTime.endAt))
                val tz = TimeZone.getTimeZone(policyTime.timeZone)
                val start = hourMinFormatter.parseLocalTime(policyTime.startAt)
                // An end earlier than the start means the window runs past midnight, so 22:00 to
                // 06:00 gets "the next day".
                val nextDay =
                    if (hourMinFormatter.parseLocalTime(policyTime.endAt) < start) "the next day" else ""
                // The zone's short name takes its daylight or standard form depending on whether
                // today's date at the start time is in daylight time for that zone.
                timeInfo.append("$startTime - $endTime ${tz.getDisplayName(tz.inDaylightTime(start.toDateTimeToday().toDate()), TimeZone.SHORT)} $nextDay")
            }
            // describeDays returns text that begins with a space, so it can follow the time range
            // directly.
            timeInfo.append(describeDays(policyTime))
            currentLayout.findViewById<TextView>(R.id.step_tv).text = timeInfo.toString()
        }
        return currentLayout
    }

    private fun describeDays(policyTime: Policy.PolicyTimeMask): String {
        // When any weekday is off, or only one weekend day is on, each selected day is listed by
        // its locale name, Monday first.
        // DateFormatSymbols.weekdays is indexed by the Calendar constants, with index 0 unused.
        if (!policyTime.mon || !policyTime.tue || !policyTime.wed || !policyTime.thur || !policyTime.fri ||
            policyTime.sat != policyTime.sun) {
            val daysAndWeek = arrayListOf<String>()
            val symbols = DateFormatSymbols(Locale.getDefault())
            val weekdays = symbols.weekdays
            if (policyTime.mon) daysAndWeek += weekdays[Calendar.MONDAY]
            if (policyTime.tue) daysAndWeek += weekdays[Calendar.TUESDAY]
            if (policyTime.wed) daysAndWeek += weekdays[Calendar.WEDNESDAY]
            if (policyTime.thur) daysAndWeek += weekdays[Calendar.THURSDAY]
            if (policyTime.fri) daysAndWeek += weekdays[Calendar.FRIDAY]
            if (policyTime.sat) daysAndWeek += weekdays[Calendar.SATURDAY]
            if (policyTime.sun) daysAndWeek += weekdays[Calendar.SUNDAY]

            // In English, Monday through Friday plus Saturday alone gives " Monday, Tuesday,
            // Wednesday, Thursday, Friday, Saturday".
            return " " + daysAndWeek.joinToString(", ")
        }
        // Every weekday is on at this point, and Saturday and Sunday are both on ("Every Day") or
        // both off ("M - F").
        if (policyTime.mon && policyTime.tue && policyTime.wed && policyTime.thur && policyTime.sat && policyTime.sun) {
            return " Every Day"
        }
        return " M - F"
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StepSpinnerViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val v = inflater.inflate(R.layout.paging_policy_row_layout, parent, false)
        // The row layout's root must be a SwipeLayout or this cast throws; swiping is turned off
        // so rows don't slide open.
        val swipeLayout = v as SwipeLayout
        swipeLayout.setSwipeEnabled(false)
        return StepSpinnerViewHolder(swipeLayout)
    }

    override fun getItemCount(): Int {
        return dataSet.size
    }

    override fun getItemViewType(position: Int): Int {
        // A single constant view type makes every holder usable at any position.
        return R.id.paging_policy_view_swipe
    }

    override fun onBindViewHolder(viewHolder: StepSpinnerViewHolder, position: Int) {
        val step = dataSet[position]
        // Holders are recycled, so old step views are removed. The two views that the hidden-row
        // branch turns off are made visible again before anything is added.
        viewHolder.stepsLayout.removeAllViews()
        viewHolder.stepCount.visibility = View.VISIBLE
        viewHolder.stepsLayout.visibility = View.VISIBLE
        if (!step.isLast) {
            // position starts at zero, so the first row reads as step 1.
            val stepCount = String.format(context.getString(R.string.step_position), position + 1)
            viewHolder.stepCount.text = stepCount
            //X minutes between
            viewHolder.timeLabel.visibility = View.VISIBLE
            viewHolder.builderItemsLayout.visibility = View.GONE
            viewHolder.separatorLine.visibility = View.GONE
            // With fewer than two rows, the only row is this step, and it always takes the "every
            // ... until reached" wording.
            if (dataSet.size < 2) {
                val currentLayout = buildStepView(step)
                val stepDesc = describeNotifications(step)
                // With one notification, the row holds the description and timeLabel holds the
                // cadence. With several, the two swap, so the multi-line list goes to timeLabel.
                if (step.notifications.size == 1) {
                    viewHolder.timeLabel.visibility = View.VISIBLE
                    viewHolder.timeLabel.text = String.format(context.getString(R.string.every_until_reached), formatDelay(step.nextStepDelay))
                    currentLayout.findViewById<TextView>(R.id.step_tv).text = stepDesc
                } else {
                    //notifying... until ack/until resolved  -----two text views in a row
                    currentLayout.findViewById<TextView>(R.id.step_tv).text = String.format(context.getString(R.string.every_until_reached), formatDelay(step.nextStepDelay))
                    viewHolder.timeLabel.text = stepDesc
                    viewHolder.timeLabel.visibility = View.VISIBLE
                }
                viewHolder.stepsLayout.addView(currentLayout)

            } else {
                val currentLayout = buildStepView(step)
                // With four rows and a non-default policy, an offset of 2 selects position 2; with
                // three rows and a default policy, an offset of 1 also selects position 2.
                if (position == dataSet.size - lastStepOffset) {
                    val stepUntilValidity = currentLayout.findViewById<TextView>(R.id.step_tv)
                    //e.g. make a phone call until acked/until resolved
                    val descriptionText = describeNotifications(step)
                    viewHolder.timeLabel.text = descriptionText
                    val messageFormat = context.getString(R.string.every_until_reached)
                    stepUntilValidity.text  = String.format(messageFormat, formatDelay(step.nextStepDelay))
                    viewHolder.stepsLayout.addView(currentLayout)
                } else {
                    viewHolder.stepsLayout.addView(currentLayout)
                }
                // Every other escalation step instead says when the next step runs, such as
                // "execute next step" followed by the wording for 10 minutes.
                if (position != dataSet.size - lastStepOffset) {
                    val executeNextMessage =
                        "${context.getString(R.string.execute_next_step)} ${formatDelay(step.nextStepDelay)}"
                    viewHolder.timeLabel.text = executeNextMessage
                }
            }
        } else if (step.isLast && policy.rank != 0) {
            // The final row of a policy with a nonzero rank shows the policy's active hours and
            // days instead of notifications.
            viewHolder.stepCount.text = context.getString(R.string.time)
            viewHolder.builderItemsLayout.visibility = View.GONE
            viewHolder.stepsLayout.addView(buildTimeView(policy.timeMask))
            viewHolder.timeLabel.visibility = View.GONE
            viewHolder.builderItemsLayout.visibility = View.GONE
        } else {
            // A last row on a rank-0 policy shows nothing, because every part of the holder is
            // hidden.
            viewHolder.separatorLine.visibility = View.GONE
            viewHolder.stepCount.visibility = View.GONE
            viewHolder.builderItemsLayout.visibility = View.GONE
            viewHolder.stepsLayout.visibility = View.GONE
            viewHolder.timeLabel.visibility = View.GONE
            viewHolder.builderItemsLayout.visibility = View.GONE
        }
    }

}
