/*
 * Fills a list with notification policies from a fixed array, one row each showing the policy
 * name, when it is active, and how its first step notifies. onBindViewHolder builds the date line
 * with formatTimeMask, which appends the day text from formatDays. It builds the step line with
 * describeNotifications, which turns a contact method id into a phone or email string through the
 * two maps passed in. The adapter keeps no state beyond its constructor arguments.
 */
package adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import com.quabero.androidclient.R
import com.quabero.androidclient.networking.rest.json.Policy
import com.quabero.androidclient.networking.rest.json.Policy.PolicyTimeMask
import com.quabero.androidclient.networking.rest.json.Step
import base.BaseListAdapter
import java.text.DateFormatSymbols
import java.util.ArrayList
import java.util.Locale
import java.util.TimeZone
import timeformat.DateTimeFormats
import app.incidents.ui.PolicyViewHolder

/**
 * phones and emails map contact method ids to display strings. Context may be null, in which case
 * step text is left empty.
 */
class PolicyAdapter2(private val context: Context?, private val policies: Array<Policy>,
                     private val phones: Map<Int, String>, private val emails: Map<Int, String>) : BaseListAdapter<PolicyViewHolder>() {
    override fun getItemViewType(position: Int): Int {
        return R.id.custom_pp_view_swipe
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PolicyViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.profile_custom_pp_layout, parent, false) as LinearLayout
        return PolicyViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: PolicyViewHolder, position: Int) {
        val pol = policies[position]
        viewHolder.policyName.text = pol.name
        viewHolder.policyDate.text = formatTimeMask(pol.timeMask)
        // Only the first step is shown. steps must be non-null and non-empty, or binding throws.
        val step = pol.steps!![0]
        viewHolder.policyStep.text = describeNotifications(step)
    }

    override fun getItemCount(): Int {
        return policies.size
    }

    /**
     * All seven days give " Every Day", and exactly Monday to Friday gives " M - F". Any other set
     * lists localized full weekday names from Monday to Sunday, comma-separated. For example, mon,
     * wed and sun in an English locale give " Monday, Wednesday, Sunday", and no days at all gives
     * " ".
     */
    private fun formatDays(timeMask: PolicyTimeMask): String {
        var dayString = ""

        if (timeMask.mon && timeMask.tue && timeMask.wed &&
                timeMask.thur && timeMask.fri && timeMask.sat &&
                timeMask.sun) {
            return " Every Day"
        }

        if (timeMask.mon && timeMask.tue && timeMask.wed &&
                timeMask.thur && timeMask.fri && !timeMask.sat && !timeMask.sun) {
            return " M - F"
        }

        // DateFormatSymbols.getWeekdays() is indexed from Calendar.SUNDAY (1) to Calendar.SATURDAY (7)
        val casual = ArrayList<String>()
        val locale = Locale.getDefault()
        val dfs = DateFormatSymbols(locale)
        val weekdays = dfs.weekdays
        if (timeMask.mon) {
            casual.add(weekdays[2])
        }
        if (timeMask.tue) {
            casual.add(weekdays[3])
        }
        if (timeMask.wed) {
            casual.add(weekdays[4])
        }
        if (timeMask.thur) {
            casual.add(weekdays[5])
        }
        if (timeMask.fri) {
            casual.add(weekdays[6])
        }
        if (timeMask.sat) {
            casual.add(weekdays[7])
        }
        if (timeMask.sun) {
            // Sunday sits at index 1 in the weekdays array but is added last, so lists start on
            // Monday.
            casual.add(weekdays[1])
        }
        dayString = " " + casual.joinToString(", ")

        return dayString
    }

    /**
     * Describes only the first notification of the step and needs at least one to exist. A null
     * context returns an empty string. An unknown type adds no text, but "..." is still appended.
     */
    private fun describeNotifications(step: Step): String {
        val pieces = ArrayList<String>()
        if (context != null) {
            val notification = step.notifications[0]
            val notificationType = notification.notificationType.toLowerCase()

            when (notificationType) {
                "phone" -> {
                    // An id missing from the map yields null, and String.format renders that as
                    // "null".
                    val phone = phones[notification.contactMethodId]
                    val phoneLabel = context.getString(R.string.make_phone_call_to)
                    pieces.add(String.format(phoneLabel, phone))
                }

                "sms" -> {
                    val phone = phones[notification.contactMethodId]
                    val phoneLabel = context.getString(R.string.send_sms_to)
                    pieces.add(String.format(phoneLabel, phone))
                }

                "email" -> {
                    val email = emails[notification.contactMethodId]
                    val emailLabel = context.getString(R.string.send_email_to)
                    pieces.add(String.format(emailLabel, email))
                }

                "push" -> {
                    val pushLabel = context.getString(R.string.send_push_to)
                    pieces.add(pushLabel)
                }
            }
            pieces.add("...")
        }
        return pieces.joinToString("")
    }

    /**
     * A null mask gives "". Without startAt only the day text is returned. Otherwise "HH:mm" times
     * are reformatted as "h:mm a", followed by the zone's short name, a next-day note and the
     * days. For example, startAt "22:00" and endAt "06:00" with all days give "10:00 PM - 6:00
     * AM", the zone name, "the next day Every Day".
     */
    private fun formatTimeMask(timeMask: PolicyTimeMask?): String {
        val machineParser = DateTimeFormats.formatter("HH:mm")
        val humanFormatter = DateTimeFormats.formatter("h:mm a")

        if (timeMask == null) {
            return ""
        }

        val activeDescription = StringBuilder()
        if (timeMask.startAt != null) {
            val startAt = humanFormatter.format(machineParser.parse(timeMask.startAt))
            val endAt = humanFormatter.format(machineParser.parse(timeMask.endAt))
            // The short zone name is picked by whether the zone is in daylight time right now, not
            // at the window's hours. An unknown zone id makes TimeZone fall back to GMT.
            val timeZone = TimeZone.getTimeZone(timeMask.timeZone)
            val start = machineParser.parse(timeMask.startAt)
            val end = machineParser.parse(timeMask.endAt)
            // an end time before the start time means the window runs past midnight
            val isNextDay = end.compareTo(start) < 0
            activeDescription.append(startAt + " - " + endAt + " " + timeZone.getDisplayName(timeZone.inDaylightTime(java.util.Date()), TimeZone.SHORT) +
                    " " + (if (isNextDay) "the next day" else ""))
        }
        activeDescription.append(formatDays(timeMask))

        return activeDescription.toString()
    }
}
