/*
 * Adapter for a RecyclerView that lists a paging policy's escalation steps, one row per step.
 * Every step except the one flagged isLast is shown as text built from its notifications and
 * delay. The isLast row holds a time-mask editor for weekdays, start and end time, and time zone.
 * Editor controls write straight into policy.timeMask. Tapping a step, or its add button, starts
 * PagingPolicyStepConfigActivity for a result. The host reads the edited data back through
 * getSteps and getPolicy. All rows share one lazily built time-zone dialog and picker.
 */
package adapters

import android.annotation.SuppressLint
import android.app.Activity
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.TextView
import android.widget.TimePicker
import android.widget.ToggleButton
import androidx.appcompat.app.AlertDialog
import com.quabero.androidclient.PagingPolicyStepConfigActivity
import com.quabero.androidclient.R
import com.quabero.androidclient.QuabeRoApplication
import com.quabero.androidclient.adapters.swipelayout.adapters.SwipeLayout
import com.quabero.androidclient.networking.rest.json.Policy
import com.quabero.androidclient.networking.rest.json.Step
import com.quabero.androidclient.widgets.dialogs.VOThemedNumberPicker
import base.BaseListAdapter
import app.incidents.ui.StepBuilderViewHolder
import app.dialogs.ThemedAlertBuilder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.SimpleTimeZone
import java.util.TimeZone
import app.teams.TitledTimePickerDialog

/**
 * phones and emails map a contact method id to the address or number shown in step descriptions
 * and passed to the config screen. isDefaultPolicy decides stepOffset and how the time row is
 * shown.
 */
class PagingPolicyAdapter(private val activity: Activity,// user id
                          private var userId: String, // steps
                          @get:JvmName("stepsList") var steps: ArrayList<Step>,// policy json
                          @get:JvmName("policyValue") var policy: Policy,// contact mapping
                          private var phones: Map<Int, String>,// contact mapping
                          private var emails: Map<Int, String>, private val isDefaultPolicy: Boolean) : BaseListAdapter<StepBuilderViewHolder>() {
    /**
     * Built on the first time-zone tap and reused afterwards, so the picker setup runs only once.
     */
    private var alertDialog: AlertDialog? = null
    private val timezoneIds by lazy { SimpleTimeZone.getAvailableIDs() }
    /**
     * Index of the device zone in timezoneIds, or -1 if it is absent. Because it is lazy, it is
     * first read on a click, after timezoneId below has been initialised, even though it is
     * declared first.
     */
    private val timezoneIndex by lazy { timezoneIds.indexOf(timezoneId) }
    /**
     * Falls back to "-" when there is no default zone. That id is not in the list, so the index
     * becomes -1.
     */
    private val timezoneId = TimeZone.getDefault()?.id ?: "-"
    /**
     * startTime and endTime only feed the button labels. The policy itself stores the "H:m"
     * strings.
     */
    private var startTime: Calendar? = null
    private var endTime: Calendar? = null
    /**
     * Stays null until a zone is confirmed. After that it takes priority over the device zone when
     * the dialog reopens.
     */
    private var selectedTimezoneIndex: Int? = null
    /**
     * The dialog is shared by all rows, so this records which row's label the OK button should
     * update.
     */
    private var activeTimezoneTextView: TextView? = null
    /**
     * Offset from the list end to the last editable step. With 5 steps, position 4 matches for a
     * default policy and position 3 otherwise. In the second case the final slot is left for the
     * isLast time row.
     */
    private var stepOffset = if (isDefaultPolicy) 1 else 2
    private val timezonePicker by lazy { VOThemedNumberPicker(activity) }

    /**
     * Formats as 12-hour time with a marker, e.g. 14:05 becomes "2:05 PM" (marker text follows the
     * default locale). A null calendar leaves the button text unchanged.
     */
    private fun setTimeButtonText(button: Button, calendar: Calendar?) {
        calendar?.let {
            button.text = SimpleDateFormat("h:mm a").format(calendar.time)
        }
    }

    private fun createStepRow(step: Step) : View{
        val view = LayoutInflater.from(activity).inflate(R.layout.paging_policy_row_sub_layout, null, false)
        val textView = view.findViewById<TextView>(R.id.step_tv)
        val text = describeNotifications(step)
        textView.text = text
        return view
    }

    /**
     * Builds one line per notification, joined by newlines. Type matching ignores case, and
     * unknown types are skipped. With no notifications the result is "". An id missing from the
     * map is passed to String.format as null, which prints as "null".
     */
    private fun describeNotifications(step: Step) : String {

        val strings = mutableListOf<String>()

        step.notifications.forEach {
            when (it.notificationType.toLowerCase()) {
                "email" -> {
                    val emailAddress = emails[it.contactMethodId]
                    val emailText = activity.getString(R.string.send_email_to)
                    val text = String.format(emailText, emailAddress)
                    strings += text
                }
                "sms" -> {
                    val smsNumber = phones[it.contactMethodId]
                    val smsText = activity.getString(R.string.send_sms_to)
                    val text = String.format(smsText, smsNumber)
                    strings += text
                }
                "phone" -> {
                    val phoneNumber = phones[it.contactMethodId]
                    val phoneText = activity.getString(R.string.make_phone_call_to)
                    val text = String.format(phoneText, phoneNumber)
                    strings += text
                }
                "push" -> {
                    val text = activity.getString(R.string.send_push_to)
                    strings += text
                }
            }
        }
        return strings.joinToString("\n")
    }

    /**
     * If timeMask is null, the inflated row is returned with no values or listeners bound.
     */
    private fun createTimeRow(timeMask: Policy.PolicyTimeMask?) : View{
        val view = LayoutInflater.from(activity).inflate(R.layout.paging_policy_time_row_layout, null, false)
        timeMask?.let {
            val mondayToggle : ToggleButton = view.findViewById(R.id.monday_tb)
            val tuesdayToggle : ToggleButton = view.findViewById(R.id.tuesday_tb)
            val wednesdayToggle : ToggleButton = view.findViewById(R.id.wednesday_tb)
            val thursdayToggle : ToggleButton = view.findViewById(R.id.thursday_tb)
            val fridayToggle : ToggleButton = view.findViewById(R.id.friday_tb)
            val saturdayToggle : ToggleButton = view.findViewById(R.id.saturday_tb)
            val sundayToggle : ToggleButton = view.findViewById(R.id.sunday_tb)
            val startTimeButton: Button = view.findViewById(R.id.start_time_btn)
            val endTimeButton: Button = view.findViewById(R.id.end_time_btn)
            val timezoneLayout: LinearLayout = view.findViewById(R.id.timezone_ll)
            val timezoneTextView: TextView = view.findViewById(R.id.timezone_tv)
            // Each toggle's state is set before its listener is attached, so loading the saved
            // value does not write back into the policy.
            mondayToggle.isChecked = it.mon
            // The lambda writes to policy.timeMask rather than the captured mask, so it tracks
            // whatever policy holds when the toggle changes.
            mondayToggle.setOnCheckedChangeListener { button, isChecked ->
                policy.timeMask!!.mon = isChecked
            }
            tuesdayToggle.isChecked = it.tue
            tuesdayToggle.setOnCheckedChangeListener { button, isChecked ->
                policy.timeMask!!.tue = isChecked
            }
            wednesdayToggle.isChecked = it.wed
            wednesdayToggle.setOnCheckedChangeListener { button, isChecked ->
                policy.timeMask!!.wed = isChecked
            }
            thursdayToggle.isChecked = it.thur
            thursdayToggle.setOnCheckedChangeListener { button, isChecked ->
                policy.timeMask!!.thur = isChecked
            }
            fridayToggle.isChecked = it.fri
            fridayToggle.setOnCheckedChangeListener { button, isChecked ->
                policy.timeMask!!.fri = isChecked
            }
            saturdayToggle.isChecked = it.sat
            saturdayToggle.setOnCheckedChangeListener { button, isChecked ->
                policy.timeMask!!.sat = isChecked
            }
            sundayToggle.isChecked = it.sun
            sundayToggle.setOnCheckedChangeListener { button, isChecked ->
                policy.timeMask!!.sun = isChecked
            }
            it.startAt?.let {
                // Expects "H:mm" style text: "9:05" gives hour 9, minute 5. A value without a
                // colon or with non-digits throws.
                val hour = it.split(":")[0].toInt()
                val minutes = it.split(":")[1].toInt()
                startTime = Calendar.getInstance()
                startTime?.set(1970, 1, 1, hour, minutes)
                setTimeButtonText(startTimeButton, startTime)
            }
            startTimeButton.setOnClickListener {
                // The picker always opens at 0:00 in 12-hour mode, whatever time is already
                // stored.
                val time = TitledTimePickerDialog(activity, TimePickerDialog.OnTimeSetListener { timePicker: TimePicker, hour: Int, minutes: Int ->
                    startTime = Calendar.getInstance()
                    startTime?.set(1970, 1, 1, hour, minutes)
                    // Stored without zero padding: 9:05 is saved as "9:5". The parser above still
                    // reads it back, because toInt ignores leading zeros.
                    policy.timeMask!!.startAt = hour.toString() + ":" + minutes.toString()
                    setTimeButtonText(startTimeButton, startTime)
                }, 0, 0, false)
                time.setTitle(QuabeRoApplication.appContext.getString(R.string.select_time))
                time.setCanceledOnTouchOutside(false)
                time.show()
            }
            it.endAt?.let {
                val hour = it.split(":")[0].toInt()
                val minutes = it.split(":")[1].toInt()
                endTime = Calendar.getInstance()
                endTime?.set(1970, 1, 1, hour, minutes)
                setTimeButtonText(endTimeButton, endTime)
            }
            endTimeButton.setOnClickListener {
                val time = TitledTimePickerDialog(activity, TimePickerDialog.OnTimeSetListener { timePicker: TimePicker, hour: Int, minutes: Int ->
                    endTime = Calendar.getInstance()
                    endTime?.set(1970, 1, 1, hour, minutes)
                    // Same storage format as startAt, e.g. 17:30 becomes "17:30" and 8:00 becomes
                    // "8:0".
                    policy.timeMask!!.endAt = hour.toString() + ":" + minutes.toString()
                    setTimeButtonText(endTimeButton, endTime)
                }, 0, 0, false)
                time.setTitle(QuabeRoApplication.appContext.getString(R.string.select_time))
                time.setCanceledOnTouchOutside(false)
                time.show()
            }
            timezoneLayout.setOnClickListener {
                activeTimezoneTextView = timezoneTextView
                if (alertDialog != null) {
                    // Start-value priority is the last confirmed index, then the device zone, then
                    // 0, the first id.
                    timezonePicker.value = selectedTimezoneIndex ?: if (timezoneIndex != -1) timezoneIndex else 0
                    alertDialog?.show()
                } else {
                    alertDialog = ThemedAlertBuilder(activity).setTitle(QuabeRoApplication.appContext.getString(R.string.select_timezone))
                            .setView(timezonePicker)
                            .setPositiveButton(R.string.dialog_positive_ok, DialogInterface.OnClickListener { _: DialogInterface, _: Int ->
                                this.selectedTimezoneIndex = timezonePicker.value
                                // The picker value is an index into timezoneIds, so the stored
                                // time zone is the id string itself.
                                val timezone = timezoneIds[timezonePicker.value]
                                activeTimezoneTextView?.text = timezone
                                this.policy.timeMask!!.timeZone = timezone
                            })
                            .setNegativeButton(R.string.dialog_negative_cancel, null).create()
                    // maxValue is set before displayedValues so the range matches the array length
                    // (minValue defaults to 0).
                    timezonePicker.maxValue = timezoneIds.size - 1
                    // Blocking descendant focus keeps the picker's inner text field from taking
                    // focus and opening the keyboard.
                    timezonePicker.descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS
                    timezonePicker.displayedValues = timezoneIds
                    timezonePicker.wrapSelectorWheel = false
                    timezonePicker.value = if (timezoneIndex == -1) 0 else timezoneIndex
                    alertDialog?.setCanceledOnTouchOutside(false)
                    alertDialog?.show()
                }
            }
        }
        return view
    }

    /**
     * Turns a delay in minutes into label text. For example, 1 gives the one-minute string, 15
     * formats any_minutes with 15, and 60 gives the one-hour string. Other values such as 90 give
     * "".
     */
    private fun formatRepeatDelay(nextStepDelay: Int): String {
        val delayText = when (nextStepDelay) {
            1 -> activity.getString(R.string.one_minute)
            5, 10, 15, 20, 25, 30, 45 -> {
                val foo = activity.getString(R.string.any_minutes)
                String.format(foo, nextStepDelay)
            }
            60 -> activity.getString(R.string.one_hour)
            else -> ""
        }
        return delayText
    }

    /**
     * Row views are recycled, so each bind first resets the visibility of every part it may
     * change.
     */
    override fun onBindViewHolder(viewHolder: StepBuilderViewHolder, @SuppressLint("RecyclerView") position: Int) {

        val step = steps[position]

        viewHolder.addStepButton.visibility = View.GONE

        viewHolder.addStepButton.setOnClickListener {
            openNewStepConfig(it)
        }

        viewHolder.builderItemsLayout.visibility = View.GONE
        viewHolder.stepsLayout.visibility = View.VISIBLE
        viewHolder.stepCount.visibility = View.VISIBLE
        viewHolder.separatorLine.visibility = View.VISIBLE
        viewHolder.timeLabel.visibility = View.VISIBLE


        if (!step.isLast) {

            // The step is stored on the container's tag so openStepConfig can read it back from
            // the clicked view.
            viewHolder.textContainer.setTag(R.id.text_container_ll, step)

            viewHolder.textContainer.setOnClickListener {
                openStepConfig(position, it)
            }

            viewHolder.stepCount.text = String.format(activity.getString(R.string.step_position), position + 1)


            viewHolder.stepsLayout.removeAllViews()


            // Both branches show the add button only at position steps.size - stepOffset, because
            // stepOffset is 1 for a default policy.
            if (isDefaultPolicy && position == steps.size - 1) {

                viewHolder.addStepButton.visibility = View.VISIBLE

            } else if (!isDefaultPolicy && steps.size == position + stepOffset) {

                viewHolder.addStepButton.visibility = View.VISIBLE

            }

            // The last editable step repeats until someone is reached, so its wording differs from
            // the "execute next step" text of earlier steps.
            if (steps.size == position + stepOffset) {

                viewHolder.timeLabel.visibility = View.GONE

                val v = createStepRow(step)
                val labelText = describeNotifications(step)

                viewHolder.timeLabel.visibility = View.VISIBLE

                // With one notification, the repeat text goes in timeLabel and the description in
                // the row. With more than one, the two are swapped, so the multi-line description
                // sits under the time label.
                if (step.notifications.size == 1) {

                    viewHolder.timeLabel.visibility = View.VISIBLE
                    viewHolder.timeLabel.text = String.format(activity.getString(R.string.every_until_reached), formatRepeatDelay(step.nextStepDelay))
                    v.findViewById<TextView>(R.id.step_tv).text = labelText

                } else {

                    v.findViewById<TextView>(R.id.step_tv).text = String.format(activity.getString(R.string.every_until_reached), formatRepeatDelay(step.nextStepDelay))
                    viewHolder.timeLabel.text = labelText
                    viewHolder.timeLabel.visibility = View.VISIBLE
                }

                viewHolder.stepsLayout.addView(v)
            } else {

                // Starts with the multi-notification layout, but the check below then replaces
                // both texts.
                val v = createStepRow(step)

                val newLabelText = describeNotifications(step )
                val textView: TextView = v.findViewById(R.id.step_tv)
                viewHolder.timeLabel.text =  newLabelText
                textView.text = String.format(activity.getString(R.string.every_until_reached), formatRepeatDelay(step.nextStepDelay))

                viewHolder.stepsLayout.addView(v)
                // Here steps.size never equals position + stepOffset, so this is always true in
                // this branch. The label ends as "execute next step" plus the delay, and the row
                // shows the description.
                if (position != steps.size - stepOffset) {


                    viewHolder.timeLabel.text = activity.getString(R.string.execute_next_step) + " " + formatRepeatDelay(step.nextStepDelay)
                    textView.text = newLabelText
                }
            }
        } else if (step.isLast) {
            // The isLast row shows the time-mask editor instead of notification text.
            viewHolder.stepsLayout.removeAllViews()
            // When notDefaultPolicy is false, the editor is still added but its container, count
            // and separator are hidden, so the row shows no editor.
            if ( !step.notDefaultPolicy) {

                viewHolder.stepCount.text = activity.getString(R.string.time)
                viewHolder.builderItemsLayout.visibility = View.GONE
                viewHolder.timeLabel.visibility = View.GONE
                viewHolder.stepsLayout.addView(createTimeRow(policy.timeMask))
                viewHolder.stepsLayout.visibility = View.GONE
                viewHolder.stepCount.visibility = View.GONE
                viewHolder.separatorLine.visibility = View.GONE

            } else {

                viewHolder.stepCount.text = activity.getString(R.string.time)
                viewHolder.builderItemsLayout.visibility = View.GONE
                viewHolder.timeLabel.visibility = View.GONE
                viewHolder.stepsLayout.addView(createTimeRow(policy.timeMask))
                viewHolder.stepsLayout.visibility = View.VISIBLE
                // findViewById returns the first match or null, which is why the safe call is used
                // before hiding it.
                viewHolder.stepsLayout.findViewById<TextView>(R.id.step_tv)?.let {
                    it.visibility = View.GONE
                }
                viewHolder.stepCount.visibility = View.VISIBLE
                viewHolder.separatorLine.visibility = View.VISIBLE
            }

        }
    }

    /**
     * Starts the config screen to create a new step, with no STEP_EXTRA or position. The casts
     * throw if the maps are not HashMap instances.
     */
    private fun openNewStepConfig(it: View) {
        val i = Intent(activity, PagingPolicyStepConfigActivity::class.java)
        i.putExtra("com.quabero.androidclient.PagingPolicyStepConfigActivity.STEP_EMAILS_EXTRA", emails as HashMap<Int, String>)
        i.putExtra("com.quabero.androidclient.PagingPolicyStepConfigActivity.STEP_PHONES_EXTRA", phones as HashMap<Int, String>)
        i.putExtra("com.quabero.androidclient.fragments.PagingPolicyStepConfigActivity.USER_ID_KEY", userId)
        // Request code 12 marks a new-step result, which the activity's result handler tells apart
        // from 13.
        activity.startActivityForResult(i, 12)
    }

    /**
     * Opens the config screen for an existing step. The position is sent so the result can be
     * matched to the right list entry.
     */
    private fun openStepConfig(position: Int, it: View) {
        val step = it.getTag(R.id.text_container_ll) as Step
        val i = Intent(activity, PagingPolicyStepConfigActivity::class.java)
        i.putExtra("com.quabero.androidclient.PagingPolicyStepConfigActivity.STEP_EXTRA", step)
        i.putExtra("com.quabero.androidclient.PagingPolicyStepConfigActivity.STEP_POSITION_EXTRA", position)
        i.putExtra("com.quabero.androidclient.PagingPolicyStepConfigActivity.STEP_EMAILS_EXTRA", emails as HashMap<Int, String>)
        i.putExtra("com.quabero.androidclient.PagingPolicyStepConfigActivity.STEP_PHONES_EXTRA", phones as HashMap<Int, String>)
        i.putExtra("com.quabero.androidclient.fragments.PagingPolicyStepConfigActivity.USER_ID_KEY", userId)
        // Request code 13 marks an edit of an existing step.
        activity.startActivityForResult(i, 13)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): StepBuilderViewHolder {
        // Rows use a swipe layout, but swiping is turned off for this list.
        val v = LayoutInflater.from(viewGroup.context).inflate(R.layout.paging_policy_edit_row_layout, viewGroup, false) as SwipeLayout

        v.setSwipeEnabled(false)
        return StepBuilderViewHolder(v)
    }

    override fun getItemCount(): Int {
        return steps.size
    }

    /**
     * Every row uses the same layout, so a single fixed view type is returned.
     */
    override fun getItemViewType(position: Int): Int {
        return R.id.paging_policy_view_swipe
    }

    /**
     * Returns the same list instance the adapter binds from, so changes the host makes show up
     * after the adapter is notified.
     */
    fun getSteps(): ArrayList<Step> {
        return steps
    }

    /**
     * Returns the policy that the time-mask listeners edit in place, so it includes any weekday,
     * time or time-zone edits made in the list.
     */
    fun getPolicy(): Policy {
        return policy
    }


}
