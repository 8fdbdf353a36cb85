/*
 * Builds a personal paging policy from a form: a name, checked weekdays, a start and end time, a
 * time zone and an ordered list of notification steps. Steps are made and edited in
 * PagingPolicyStepConfigActivity, and the hosting activity hands results back through addStep and
 * updateStep. Those calls keep the steps list and the rows in stepsLayout in the same order by
 * index. Every form change calls updateSaveButton, which tells the activity whether saving is
 * allowed. save turns the form into a Policy and posts it through PersonalPagingPolicies.
 */
package app.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.TextView
import android.widget.Toast
import android.widget.ToggleButton
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import app.activation.PersonalPagingPolicies
import app.activation.QuabeRoContacts
import app.common.KeyboardVisibility
import app.dialogs.ThemedAlertBuilder
import app.dialogs.ToastHelper
import app.teams.TitledTimePickerDialog
import com.quabero.androidclient.PagingPolicyStepConfigActivity
import com.quabero.androidclient.PersonalPagingPolicyCreateActivity
import com.quabero.androidclient.R
import com.quabero.androidclient.QuabeRoApplication
import com.quabero.androidclient.networking.rest.json.Policy
import com.quabero.androidclient.networking.rest.json.Step
import com.quabero.androidclient.widgets.VOSwipeLayout
import com.quabero.androidclient.widgets.dialogs.VOThemedNumberPicker
import listeners.ConfigureOptionItemListener
import timeformat.DateTimeFormats
import java.util.Calendar
import java.util.SimpleTimeZone
import java.util.TimeZone
import java.text.SimpleDateFormat

class PersonalPagingPolicyCreateFragment : Fragment(), PersonalPagingPolicyCreateActivity.CreatePolicyListener {
    private lateinit var sundayToggle: ToggleButton
    private lateinit var mondayToggle: ToggleButton
    private lateinit var tuesdayToggle: ToggleButton
    private lateinit var wednesdayToggle: ToggleButton
    private lateinit var thursdayToggle: ToggleButton
    private lateinit var fridayToggle: ToggleButton
    private lateinit var saturdayToggle: ToggleButton
    private lateinit var startTimeButton: Button
    private lateinit var endTimeButton: Button
    private var startTime: Calendar? = null
    private var endTime: Calendar? = null
    private lateinit var timezoneLayout: LinearLayout
    private lateinit var timezoneText: TextView
    /**
     * Every zone id the platform knows. The picker shows these, and a picker value is an index
     * into this array.
     */
    private val timezoneIds: Array<String> by lazy { SimpleTimeZone.getAvailableIDs() }
    /**
     * Index of the device zone in timezoneIds, or -1 when it is not listed; callers then fall back
     * to index 0.
     */
    private val defaultTimezoneIndex: Int by lazy { timezoneIds.indexOf(defaultTimezoneId) }

    /**
     * Built on the first tap of the time zone row and reused on later taps, so the picker keeps
     * one parent.
     */
    private var timezoneDialog: AlertDialog? = null

    private val timezonePicker: VOThemedNumberPicker by lazy { VOThemedNumberPicker(requireContext()) }
    /**
     * Picker index last confirmed with OK; stays null until then, so reopening falls back to the
     * device zone.
     */
    private var selectedTimezone: Int? = null

    private lateinit var policyNameEditText: EditText
    /**
     * Step order here is the policy's step order and must match the child order of stepsLayout,
     * since updateStep finds rows by index.
     */
    private val steps = ArrayList<Step>()
    private lateinit var saveButtonListener: ConfigureOptionItemListener
    private lateinit var userID: String

    /**
     * Kept from onCreateView so addStep can inflate rows with the same parent for layout params.
     */
    private lateinit var localInflater: LayoutInflater
    private var container: ViewGroup? = null

    private val defaultTimezoneId: String = TimeZone.getDefault()?.id ?: "-"

    private lateinit var stepsLayout: LinearLayout
    private lateinit var addStepButton: Button

    /**
     * Contact method id to phone number, filled by loadContactMethods. LinkedHashMap extends
     * HashMap, so the casts in the intent extras succeed and the maps stay serializable.
     */
    val phoneNumbers: MutableMap<Int?, String> = LinkedHashMap()
    val emailAddresses: MutableMap<Int?, String> = LinkedHashMap()

    private val defaultOptions: Map<Int, String> = mapOf(0 to "All of my devices.")

    companion object Factory {
        private val USER_ID_KEY =
            "com.quabero.androidclient.fragments.PersonalPagingPolicyCreateFragment.USER_ID_KEY"

        // The user id goes into the fragment arguments so it is still there when the fragment is
        // recreated; onCreateView reads it back.
        fun newInstance(userID: String): PersonalPagingPolicyCreateFragment {
            val fragment = PersonalPagingPolicyCreateFragment()
            val args = Bundle()
            args.putString(USER_ID_KEY, userID)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Refreshes a step row in place. The label is the step's position plus one, so the third step
     * reads 3. The delay text comes from formatDelay and the notification lines from
     * describeNotifications.
     */
    private fun bindStepView(view: View, step: Step) {
        context?.let { context ->
            val txt = view.findViewById<TextView>(R.id.step_count_tv)
            if (txt != null) {
                txt.text = String.format(
                    context.getString(R.string.step_position),
                    steps.indexOf(step) + 1
                )
            }
            view.findViewById<TextView>(R.id.time_lbl)?.visibility = View.VISIBLE
            view.findViewById<LinearLayout>(R.id.builder_items_ll)?.visibility = View.GONE
            val timeTxt = view.findViewById<TextView>(R.id.time_lbl)
            if (timeTxt != null) {
                timeTxt.text = String.format(
                    context.getString(R.string.every_until_reached), formatDelay(
                        step.nextStepDelay
                    )
                )
            }
            val linearLayout = view.findViewById<LinearLayout>(R.id.steps_ll)
            val subTxt = linearLayout?.findViewById<TextView>(R.id.step_tv)
            subTxt?.text = describeNotifications(step)
        }
    }

    /**
     * Save is enabled only when the name is not blank, both times are set and at least one step
     * exists; any missing item disables it.
     */
    private fun updateSaveButton() {
        val b = !policyNameEditText.text.isBlank()
        if (b) {
            if (endTime == null || startTime == null) {
                saveButtonListener.setSaveEnabled(false)
                return
            }
            if (steps.isEmpty()) {
                saveButtonListener.setSaveEnabled(false)
                return
            }
            saveButtonListener.setSaveEnabled(true)
        } else {
            saveButtonListener.setSaveEnabled(false)
        }
    }

    /**
     * Inflated with no parent and not attached; addStep puts it into the row's steps_ll itself.
     */
    private fun createStepView(step: Step): View {
        val lf = LayoutInflater.from(context)
        val builderItems: View = lf.inflate(R.layout.paging_policy_row_sub_layout, null, false)
        val txt = builderItems.findViewById<TextView>(R.id.step_tv)
        txt.text = describeNotifications(step)
        return builderItems
    }

    /**
     * Copies the seven toggles into the mask and sends the times as 24-hour text. The buttons hold
     * text written by setTimeText in h:mm a form, so 2:05 PM is parsed and reformatted as 14:05.
     */
    private fun buildTimeMask(): Policy.PolicyTimeMask {
        val timeMask = Policy.PolicyTimeMask()
        timeMask.mon = mondayToggle.isChecked
        timeMask.tue = tuesdayToggle.isChecked
        timeMask.wed = wednesdayToggle.isChecked
        timeMask.thur = thursdayToggle.isChecked
        timeMask.fri = fridayToggle.isChecked
        timeMask.sat = saturdayToggle.isChecked
        timeMask.sun = sundayToggle.isChecked
        val startText = startTimeButton.text.toString()
        val endText = endTimeButton.text.toString()
        val f12 = DateTimeFormats.formatter("h:mm a")
        val f24 = DateTimeFormats.formatter("HH:mm")
        // Parsing fails if a button still shows text that is not in h:mm a form, which the save
        // gating is meant to prevent.
        val start24Txt = f12.parse(startText)
        val end24txt = f12.parse(endText)
        val start24 = f24.format(start24Txt)
        val end24 = f24.format(end24txt)
        timeMask.startAt = start24
        timeMask.endAt = end24
        // Sends the shown zone id, which is either the device zone or the last confirmed pick.
        timeMask.timeZone = timezoneText.text.toString()
        timeMask.timeMaskType = "daily"
        return timeMask
    }

    /**
     * Makes one line per notification, matching the type without regard to case. sms and phone
     * look up phoneNumbers by contact method id, email looks up emailAddresses, push needs no
     * address, and other types add nothing. The lines are joined with newlines.
     */
    private fun describeNotifications(step: Step): String {
        val notificationTexts = ArrayList<String?>()
        step.notifications.forEach {
            when (it.notificationType.toLowerCase()) {
                "sms" -> notificationTexts.add(
                    String.format(
                        requireContext().getString(R.string.send_sms_to),
                        phoneNumbers[it.contactMethodId]
                    )
                )
                "push" -> notificationTexts.add(requireContext().getString(R.string.send_push_to))
                "email" -> notificationTexts.add(
                    String.format(
                        requireContext().getString(R.string.send_email_to),
                        emailAddresses[it.contactMethodId]
                    )
                )
                "phone" -> notificationTexts.add(
                    String.format(
                        requireContext().getString(R.string.make_phone_call_to),
                        phoneNumbers[it.contactMethodId]
                    )
                )
            }
        }
        return notificationTexts.joinToString("\n")
    }

    /**
     * Only the listed delays have text: 1 gives the one-minute string, 5 to 45 fill any_minutes
     * with the number, and 60 gives the one-hour string. Any other value, such as 7, gives an
     * empty string.
     */
    private fun formatDelay(nextStepDelay: Int): String {
        var d = ""
        when (nextStepDelay) {
            1 -> d = requireContext().getString(R.string.one_minute)
            5, 10, 15, 20, 25, 30, 45 -> d = String.format(
                requireContext().getString(R.string.any_minutes),
                nextStepDelay
            )
            60 -> d = requireContext().getString(R.string.one_hour)
            else -> {
            }
        }
        return d
    }

    /**
     * A null calendar leaves the button text as it was.
     */
    private fun setTimeText(textView: Button, c: Calendar?) {
        if (c != null) {
            val sdf = SimpleDateFormat("h:mm a")
            val s = sdf.format(c.time)
            textView.text = s
        }
    }

    /**
     * Opens the step editor for an existing step. It passes the step, its current index, both
     * contact maps and the user id.
     */
    private fun bindStepClick(view: View, step: Step) {
        view.setOnClickListener {
            val i = Intent(activity, PagingPolicyStepConfigActivity::class.java)
            i.putExtra("com.quabero.androidclient.PagingPolicyStepConfigActivity.STEP_EXTRA", step)
            i.putExtra(
                "com.quabero.androidclient.PagingPolicyStepConfigActivity.STEP_POSITION_EXTRA", steps.indexOf(
                    step
                )
            )
            i.putExtra(
                "com.quabero.androidclient.PagingPolicyStepConfigActivity.STEP_EMAILS_EXTRA",
                emailAddresses as HashMap<Int, String>
            )
            i.putExtra(
                "com.quabero.androidclient.PagingPolicyStepConfigActivity.STEP_PHONES_EXTRA",
                phoneNumbers as HashMap<Int, String>
            )
            i.putExtra("com.quabero.androidclient.fragments.PagingPolicyStepConfigActivity.USER_ID_KEY", userID)
            // Request code 13 is for editing and 12 is for adding. The result is started on the
            // activity, so the activity's result handling decides which callback runs.
            activity?.startActivityForResult(i, 13)
        }
    }

    /**
     * Appends the step and its row together so list index and child index stay the same. It then
     * binds the row's text and click, and rechecks the save state.
     */
    override fun addStep(step: Step) {
        steps.add(step)
        val stepRowView: VOSwipeLayout = localInflater.inflate(
            R.layout.paging_policy_row_layout,
            container,
            false
        ) as VOSwipeLayout
        // Swiping is turned off on these rows; removal comes through updateStep with a null step.
        stepRowView.setSwipeEnabled(false)
        val stepView = createStepView(step)
        stepRowView.findViewById<LinearLayout>(R.id.steps_ll).addView(stepView)
        stepsLayout.addView(stepRowView)
        // Binds after the step is added to the list, so indexOf gives the new last position for
        // the label.
        bindStepView(stepRowView, step)
        bindStepClick(stepRowView, step)
        updateSaveButton()
    }

    /**
     * A non-null step replaces the entry at position and rebinds that row. A null step removes the
     * entry and row at position. A negative position leaves everything as it is.
     */
    override fun updateStep(step: Step?, position: Int) {
        if (step != null) {
            if (position > -1) {
                steps[position] = step
                val stepView = stepsLayout.getChildAt(position)
                bindStepView(stepView, step)

                bindStepClick(stepView, step)
            }
        } else {
            // Removing shifts later rows up. Every remaining row is rebound so its number matches;
            // after step 2 of 3 is removed, the old third row reads 2.
            if (position > -1) {
                steps.removeAt(position)
                stepsLayout.removeViewAt(position)
                // Only the text is rebound here. The click listeners still hold their step objects
                // and look up the index again when tapped.
                for (s in steps) {
                    val xPos = steps.indexOf(s)
                    val v = stepsLayout.getChildAt(xPos)
                    bindStepView(v, s)
                }
            }
        }
        updateSaveButton()
    }

    /**
     * Builds the policy with an empty slug and rank 99, the time mask from the form and the steps
     * in list order.
     */
    override fun save() {
        val policy = Policy()
        policy.slug = ""
        policy.name = policyNameEditText.text.toString()
        policy.rank = 99
        val mask = buildTimeMask()
        policy.timeMask = mask
        policy.steps = steps.toTypedArray()

        // The first lambda handles responses that arrive. Only status 200 closes the activity;
        // other codes leave the form open with no message. The second lambda shows a short failure
        // toast.
        PersonalPagingPolicies.addPolicy(policy, activity, userID,
            { url, response ->
                when (response.code()) {
                    200 -> activity?.finish()
                    else -> {}
                }
            }
        ) { url, response ->
            ToastHelper.makeToast(QuabeRoApplication.getInstance(), "Failed To Save", Toast.LENGTH_SHORT)
                .show()
        }
    }

    /**
     * Stores the inflater and container for later rows, reads the user id and wires every control.
     * loadContactMethods runs after userID is set because it sends that id.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        localInflater = inflater
        this.container = container
        val root = localInflater.inflate(R.layout.fragment_ppp_creation, this.container, false)
        // A missing argument becomes an empty id, which then goes into every request and intent.
        userID = requireArguments().getString(USER_ID_KEY) ?: ""
        // The host activity must implement ConfigureOptionItemListener, or this cast throws.
        saveButtonListener = activity as ConfigureOptionItemListener

        loadContactMethods()

        policyNameEditText = root.findViewById<EditText>(R.id.policy_name_et)
        policyNameEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                updateSaveButton()
            }

            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence,
                start: Int,
                before: Int,
                count: Int
            ) {
            }

        })
        policyNameEditText.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus: Boolean ->
            if (!hasFocus) KeyboardVisibility.hideKeyboard(
                activity as Activity
            )
        }
        stepsLayout = root.findViewById(R.id.steps_ll)
        addStepButton = root.findViewById(R.id.add_step_btn)
        addStepButton.setOnClickListener {
            val i = Intent(activity, PagingPolicyStepConfigActivity::class.java)

            i.putExtra(
                "com.quabero.androidclient.PagingPolicyStepConfigActivity.STEP_EMAILS_EXTRA",
                emailAddresses as HashMap<Int, String>
            )
            i.putExtra(
                "com.quabero.androidclient.PagingPolicyStepConfigActivity.STEP_PHONES_EXTRA",
                phoneNumbers as HashMap<Int, String>
            )
            i.putExtra("com.quabero.androidclient.fragments.PagingPolicyStepConfigActivity.USER_ID_KEY", userID)
            // A new step carries no STEP_EXTRA or position, only the contact maps and the user id.
            activity?.startActivityForResult(i, 12)
        }

        sundayToggle = root.findViewById<ToggleButton>(R.id.sunday_tb)
        mondayToggle = root.findViewById<ToggleButton>(R.id.monday_tb)
        tuesdayToggle = root.findViewById<ToggleButton>(R.id.tuesday_tb)
        wednesdayToggle = root.findViewById<ToggleButton>(R.id.wednesday_tb)
        thursdayToggle = root.findViewById<ToggleButton>(R.id.thursday_tb)
        fridayToggle = root.findViewById<ToggleButton>(R.id.friday_tb)
        saturdayToggle = root.findViewById<ToggleButton>(R.id.saturday_tb)
        startTimeButton = root.findViewById<Button>(R.id.start_time_btn)
        startTimeButton.setOnClickListener {
            context?.let { context ->
                val d = TitledTimePickerDialog(context, { _, hourOfDay, minute ->
                    startTime = Calendar.getInstance()
                    // Only hour and minute matter later, because setTimeText and buildTimeMask use
                    // just the clock part. The state is set before updateSaveButton so the check
                    // sees the new time.
                    startTime?.set(1970, 1, 1, hourOfDay, minute)
                    updateSaveButton()
                    setTimeText(startTimeButton, startTime)
                }, 0, 0, false)
                d.setTitle(context.getString(R.string.select_time))
                d.setCanceledOnTouchOutside(false)
                d.show()
            }
        }
        endTimeButton = root.findViewById<Button>(R.id.end_time_btn)
        endTimeButton.setOnClickListener {
            context?.let { context ->
                val d = TitledTimePickerDialog(context, { _, hourOfDay, minute ->
                    endTime = Calendar.getInstance()
                    endTime?.set(1970, 1, 1, hourOfDay, minute)
                    updateSaveButton()
                    setTimeText(endTimeButton, endTime)
                }, 0, 0, false)
                d.setTitle(context.getString(R.string.select_time))
                d.setCanceledOnTouchOutside(false)
                d.show()
            }
        }
        timezoneLayout = root.findViewById(R.id.timezone_ll)
        timezoneText = root.findViewById(R.id.timezone_tv)
        // The device zone stands until another one is picked.
        timezoneText.text = defaultTimezoneId

        // The first tap builds the dialog and sets up the picker. Later taps only reset the picker
        // value and show the same dialog.
        timezoneLayout.setOnClickListener {
            timezoneDialog?.let { dialog ->
                timezonePicker.value = when {
                    selectedTimezone != null -> selectedTimezone!!
                    defaultTimezoneIndex != -1 -> defaultTimezoneIndex
                    else -> 0
                }
                dialog.show()
            } ?: context?.let { context ->
                timezoneDialog = ThemedAlertBuilder(context)
                    .setTitle(context.getString(R.string.select_timezone))
                    .setView(timezonePicker)
                    .setPositiveButton(R.string.dialog_positive_ok) { _, _ ->
                        selectedTimezone = timezonePicker.value
                        timezoneText.text = timezoneIds[timezonePicker.value]
                    }
                    .setNegativeButton(R.string.dialog_negative_cancel, null)
                    .create().apply {
                        // minValue stays at its default of 0, so the range 0 to size minus 1
                        // matches the displayedValues indexes.
                        with(timezonePicker) {
                            maxValue = timezoneIds.size - 1
                            // Blocking descendant focus stops the picker's text field from taking
                            // focus and opening the keyboard, so values are chosen by scrolling
                            // only.
                            descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS
                            displayedValues = timezoneIds
                            wrapSelectorWheel = false
                            // The first opening also starts at the device zone, or at 0 when it is
                            // not listed.
                            value = when (defaultTimezoneIndex) {
                                -1 -> 0
                                else -> defaultTimezoneIndex
                            }
                        }
                        setCanceledOnTouchOutside(false)
                        show()
                    }
            }
        }

        return root
    }

    /**
     * Fetches the user's contact methods and splits them into phoneNumbers and emailAddresses by
     * type, without regard to case. Other types are skipped. Entries with the same id overwrite
     * earlier ones.
     */
    private fun loadContactMethods() {
        QuabeRoContacts.getContactMethods2(
            activity, userID,
            { url, response ->
                val cms = response.body()
                // A missing body adds no contacts but still reaches the placeholder checks below.
                cms?.let {
                    it.forEach { cm ->
                        if (cm.type.equals("phone", ignoreCase = true)) {
                            phoneNumbers[cm.id] = cm.value!!
                        } else if (cm.type.equals("email", ignoreCase = true)) {
                            emailAddresses[cm.id] = cm.value!!
                        }
                    }
                }
                // An empty map gets one placeholder under key 0, so the step editor always
                // receives at least one entry of each kind.
                if (phoneNumbers.isEmpty()) {
                    phoneNumbers[0] = "No Phone Numbers"
                }
                if (emailAddresses.isEmpty()) {
                    emailAddresses[0] = "No Email Addresses"
                }
            }
        ) { url, response ->
            if (phoneNumbers.isEmpty()) {
                // On failure, the same placeholders are added, and only to maps that are still
                // empty.
                phoneNumbers[0] = "No Phone Numbers"
            }
            if (emailAddresses.isEmpty()) {
                emailAddresses[0] = "No Email Addresses"
            }
        }
    }
}
