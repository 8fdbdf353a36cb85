/*
 * An Android screen for creating or editing one paging policy step, made of a delay spinner and a
 * list of notification rows, each with a type spinner and a contact spinner. The step, the email
 * and phone contact maps and the step position arrive as intent extras. If either contact map
 * arrives empty, the contact methods are fetched and refreshRows rebuilds the rows from the new
 * maps. All row listeners and the save path read the two shared maps, where the key -1 marks a
 * placeholder meaning "no contacts". Save returns a newly built Step with the position as
 * RESULT_OK; delete also returns RESULT_OK but with only the position.
 */
package com.quabero.androidclient

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import app.dialogs.ThemedAlertBuilder
import com.quabero.androidclient.networking.rest.json.Step
import app.activation.QuabeRoContacts

class PagingPolicyStepConfigActivity : VOBaseActivity() {

    /**
     * The step passed in to edit; null means a new step is being created.
     */
    private var step: Step? = null
    private lateinit var notificationsLayout: LinearLayout
    private lateinit var timeSpinner: Spinner
    private lateinit var addNotificationButton: Button
    /**
     * Set in onCreate and read when the options menu is built, to decide whether the delete item
     * is shown.
     */
    private var hasExistingStep = false
    private var editMenuItem: MenuItem? = null
    private var deleteMenuItem: MenuItem? = null
    /**
     * Maps contact method id to its display label, in HashMap iteration order, which also sets the
     * order of the contact spinner's items.
     */
    private var emailContacts: HashMap<Int, String>? = null
    private var phoneContacts: HashMap<Int, String>? = null
    private var userId: String = ""
    /**
     * Position of the step in the caller's list, sent back unchanged in both results; it stays -1
     * when no position extra was given.
     */
    private var stepPosition = -1
    /**
     * The single entry shown in the contact spinner for push rows.
     */
    private val allDevices = hashMapOf(0 to "All Of My Devices")

    companion object {
        const val STEP_EXTRA = "com.quabero.androidclient.PagingPolicyStepConfigActivity.STEP_EXTRA"
        const val STEP_EMAILS_EXTRA = "com.quabero.androidclient.PagingPolicyStepConfigActivity.STEP_EMAILS_EXTRA"
        const val STEP_PHONES_EXTRA = "com.quabero.androidclient.PagingPolicyStepConfigActivity.STEP_PHONES_EXTRA"
        const val STEP_POSITION_EXTRA = "com.quabero.androidclient.PagingPolicyStepConfigActivity.STEP_POSITION_EXTRA"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_paging_policy_step)

        userId = intent.getStringExtra("com.quabero.androidclient.fragments.PagingPolicyStepConfigActivity.USER_ID_KEY") ?: ""
        step = intent.getSerializableExtra(STEP_EXTRA) as Step?
        stepPosition = intent.getIntExtra(STEP_POSITION_EXTRA, -1)

        // Missing extras become empty maps, so the null checks below never see null and only
        // emptiness triggers the fetch.
        emailContacts = (intent.getSerializableExtra(STEP_EMAILS_EXTRA) as HashMap<Int, String>?) ?: hashMapOf()
        phoneContacts = (intent.getSerializableExtra(STEP_PHONES_EXTRA) as HashMap<Int, String>?) ?: hashMapOf()

        if (emailContacts == null || emailContacts!!.isEmpty() || phoneContacts == null
                || phoneContacts!!.isEmpty())
        {
            // The success callback rebuilds both maps from scratch, which drops any map that was
            // passed in non-empty. refreshRows returns early if the layout is not bound yet.
            QuabeRoContacts.getContactMethods2(this, userId, { _, response ->
                val contactMethods = response.body()
                emailContacts = hashMapOf()
                phoneContacts = hashMapOf()
                contactMethods?.forEach {
                    // Type matching ignores case; contact methods of any other type are left out
                    // of both maps.
                    if (it.type.equals("phone", true)) {
                        phoneContacts!!.put(it.id, it.value!!)
                    } else if (it.type.equals("email", true)) {
                        emailContacts!!.put(it.id, it.value!!)
                    }
                }
                // An empty map gets a -1 placeholder so the row listeners and collectNotifications
                // can tell that no contact exists.
                if (emailContacts!!.isEmpty()) {
                    emailContacts = hashMapOf(Pair(-1 , "No Emails"))
                }
                if (phoneContacts!!.isEmpty()) {
                    phoneContacts = hashMapOf(Pair(-1 , "No Phones"))
                }
                refreshRows()
            }, { _, _ ->
                emailContacts = hashMapOf(Pair(-1 , "No Emails"))
                phoneContacts = hashMapOf(Pair(-1 , "No Phones"))
                refreshRows()
            })
        }

        timeSpinner = findViewById(R.id.time_spinner)
        notificationsLayout = findViewById(R.id.notifications_ll)

        val toolbar = findViewById<Toolbar>(R.id.title_toolbar)
        if (step != null) {
            // The title shows a 1-based number, e.g. stepPosition 2 gives the edit_step text
            // followed by 3.
            toolbar.title = "${getString(R.string.edit_step)} ${stepPosition + 1}"
            hasExistingStep = true
            populateFromStep(step!!)
        } else {
            toolbar.title = getString(R.string.create_step)
            // A new step starts with one row, which defaults to push.
            val notificationView = createNotificationRow()
            notificationsLayout.addView(notificationView)
        }
        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }

        addNotificationButton = findViewById(R.id.add_notification_btn)
        addNotificationButton.setOnClickListener {
            val notificationView = createNotificationRow()
            notificationsLayout.addView(notificationView)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // The edit item is reused as the save action with a check icon; the info item is hidden.
        menuInflater.inflate(R.menu.vo_menu_paging_policy, menu)
        val infoMenuItem = menu?.findItem(R.id.action_info)
        infoMenuItem?.isVisible = false
        editMenuItem = menu?.findItem(R.id.action_edit_policy)
        editMenuItem?.isVisible = true
        editMenuItem?.icon = ContextCompat.getDrawable(applicationContext, R.drawable.check_blue)
        deleteMenuItem = menu?.findItem(R.id.action_delete_policy)
        deleteMenuItem?.isVisible = hasExistingStep
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Up asks for confirmation before finishing and returns true, so the superclass never
            // handles it.
            android.R.id.home -> {
                val dialogTheme = if (QuabeRoApplication.getInstance().isDarkThemeActive) {
                    R.style.MainDialogThemeDark
                } else {
                    R.style.MainDialogTheme
                }
                ThemedAlertBuilder(this, dialogTheme)
                        .setMessage(this.getString(R.string.loose_changes))
                        .setTitle(getString(R.string.discard_changes))
                        .setPositiveButton(android.R.string.yes) { _, _ -> finish() }
                        .setNegativeButton(android.R.string.no) { _, _ -> }
                        .create().show()
                return true
            }
            R.id.action_edit_policy -> {
                saveStep()
            }
            R.id.action_delete_policy -> {
                deleteStep()
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Builds a fresh Step rather than changing the one passed in, then finishes with it as the
     * result.
     */
    private fun saveStep() {
        val newStep = Step()
        // Maps the spinner index to minutes, e.g. index 7 gives 45; any other index gives 5.
        val time = when (timeSpinner.selectedItemPosition) {
            0 -> 1
            1 -> 5
            2 -> 10
            3 -> 15
            4 -> 20
            5 -> 25
            6 -> 30
            7 -> 45
            8 -> 60
            else -> 5
        }
        newStep.nextStepDelay = time
        newStep.notifications = collectNotifications()
        // An empty list means there were no rows or a row failed its check and its dialog is
        // already open, so the screen stays open.
        if (newStep.notifications.isEmpty()) {
            return
        }

        val data = Intent().apply {
            putExtra(STEP_EXTRA, newStep)
            putExtra(STEP_POSITION_EXTRA, stepPosition)
        }

        setResult(Activity.RESULT_OK, data)
        finish()
    }

    /**
     * Reads each row in layout order and classifies it by the prefix of the type spinner's label.
     * It returns an empty list as soon as one row has only the placeholder contact.
     */
    private fun collectNotifications(): ArrayList<Step.Notification> {
        val notifications = ArrayList<Step.Notification>()
        for (i: Int in 0 until notificationsLayout.childCount) {
            val notificationView = notificationsLayout.getChildAt(i)
            val spinnerType = notificationView.findViewById<Spinner>(R.id.type_spinner)
            val spinnerTo = notificationView.findViewById<Spinner>(R.id.contact_spinner)
            val selectedType = spinnerType.selectedItem as String
            val type = when {
                selectedType.startsWith("sms", ignoreCase = true) -> "sms"
                selectedType.startsWith("phone", ignoreCase = true) -> "phone"
                selectedType.startsWith("email", ignoreCase = true) -> "email"
                else -> "push"
            }

            // Push rows carry no contact method id.
            if (type == "push") {
                notifications.add(Step.Notification(type))
            } else {
                val selectedContactValue = spinnerTo.selectedItem as String
                // sms and phone rows both look up their contact in the phone map.
                val contactMap = if (selectedType.startsWith("email", ignoreCase = true)) emailContacts else phoneContacts
                // The id is recovered from the shown label, ignoring case; if two contacts share a
                // label, the first in map order wins.
                val selectedContactId = findKeyByValue(contactMap!!, selectedContactValue)
                // -1 is the placeholder key, so choosing "No Phones" or "No Emails" ends up here
                // with a type-specific message.
                if (selectedContactId == -1) {
                    var msg = getString(R.string.policy_step_no_sms)
                    msg = when {
                        selectedType.startsWith("phone", ignoreCase = true) -> getString(R.string.policy_step_no_phone)
                        selectedType.startsWith("email", ignoreCase = true) -> getString(R.string.policy_step_no_email)
                        else -> msg
                    }
                    ThemedAlertBuilder(this)
                            .setMessage(msg)
                            .setPositiveButton("Ok") { _, _ -> }
                            .create().show()
                    return ArrayList()
                }
                notifications.add(Step.Notification(type, selectedContactId))
            }

        }
        return notifications
    }

    /**
     * The result has no STEP_EXTRA, and that is the only difference from a save result.
     */
    private fun deleteStep() {
        val data = Intent().apply {
            putExtra(STEP_POSITION_EXTRA, stepPosition)
        }
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    private fun populateFromStep(step: Step) {
        // Inverts the delay mapping for the listed values; any other delay, e.g. 7, leaves the
        // spinner on its layout default.
        when (step.nextStepDelay) {
            0 -> timeSpinner.setSelection(0)
            5 -> timeSpinner.setSelection(1)
            10 -> timeSpinner.setSelection(2)
            15 -> timeSpinner.setSelection(3)
            20 -> timeSpinner.setSelection(4)
            25 -> timeSpinner.setSelection(5)
            30 -> timeSpinner.setSelection(6)
            45 -> timeSpinner.setSelection(7)
            60 -> timeSpinner.setSelection(8)
        }

        step.notifications.forEach { notification ->
            val notificationView = createNotificationView(notification)
            notificationsLayout.addView(notificationView)
        }
    }

    /**
     * Builds a row for an existing notification, preselecting its type and, after a delay, its
     * contact. Its delete button uses removeNotificationRowFromView.
     */
    private fun createNotificationView(notification: Step.Notification): View {
        val notificationView = layoutInflater.inflate(R.layout.ppp_notification_layout, null)
        val spinnerType: Spinner  = notificationView.findViewById(R.id.type_spinner)
        val spinnerTo: Spinner  = notificationView.findViewById(R.id.contact_spinner)
        val deleteBtn: TextView  = notificationView.findViewById(R.id.delete_contact_btn)
        deleteBtn.setOnClickListener {
            removeNotificationRowFromView(it)
        }

        val notificationType = notification.notificationType
        val contactMethodId = notification.contactMethodId
        when {
            // Type spinner positions are 0 push, 1 sms, 2 phone and 3 email; the row listeners
            // below use the same order.
            notificationType.startsWith("push", ignoreCase = true) -> spinnerType.setSelection(0)
            notificationType.startsWith("sms", ignoreCase = true) -> spinnerType.setSelection(1)
            notificationType.startsWith("phone", ignoreCase = true) -> spinnerType.setSelection(2)
            notificationType.startsWith("email", ignoreCase = true) -> spinnerType.setSelection(3)
        }

        // idx counts the entries before the match in HashMap iteration order, which is the order
        // populateContactSpinner uses for the adapter. For example, with phone entries {3, 7}
        // iterated as 3 then 7, contactMethodId 7 gives position 1.
        var idx = 0
        // The phone map is checked first, so an id present in both maps resolves to a phone
        // contact.
        val phoneContactIds = phoneContacts!!.keys
        if (contactMethodId in phoneContactIds) {
            idx = 0
            phoneContacts?.forEach {
                val (id, _) = it
                if (contactMethodId != null && id == contactMethodId) {
                    val selection = idx
                    // Selects the matching contact once the contact spinner has been filled
                    Handler().postDelayed({
                        spinnerTo.setSelection(selection)
                    }, 1000)
                } else {
                    idx += 1
                }
            }
        } else {
            val emailContactIds = emailContacts!!.keys
            if (contactMethodId in emailContactIds) {
                idx = 0
                emailContacts?.forEach {
                    val (id, _) = it
                    if (contactMethodId != null && id == contactMethodId) {
                        val selection = idx
                        Handler().postDelayed({
                            spinnerTo.setSelection(selection)
                        }, 1000)
                    } else {
                        idx += 1
                    }
                }
            } else {
                // An id found in neither map, including a null id for push, selects the first
                // contact item.
                spinnerTo.setSelection(0)
            }
        }


        // Fires when the type selection is applied, filling the contact spinner from the map that
        // matches the type.
        spinnerType.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parentView: AdapterView<*>, view: View?, position: Int, id: Long) {
                var hasContacts: String? = null
                when (position) {
                    0 -> populateContactSpinner(allDevices, spinnerTo)
                    1 -> {
                        // A placeholder is detected only through the first value's label;
                        // showErrorForSpinner then moves the row back to push, and the listener
                        // runs again with position 0.
                        hasContacts = phoneContacts?.values?.toTypedArray()?.getOrNull(0)
                        if (hasContacts == "No Phones" || hasContacts == "No Phone Numbers") {
                            val msg = getString(R.string.policy_step_no_sms)
                            showErrorForSpinner(msg, spinnerType)
                        } else {
                            populateContactSpinner(phoneContacts, spinnerTo)
                        }
                    }
                    2 -> {
                        hasContacts = phoneContacts?.values?.toTypedArray()?.getOrNull(0)
                        if (hasContacts == "No Phones" || hasContacts == "No Phone Numbers") {
                            val msg = getString(R.string.policy_step_no_phone)
                            showErrorForSpinner(msg, spinnerType)
                        } else {
                            populateContactSpinner(phoneContacts, spinnerTo)
                        }
                    }
                    3 -> {
                        hasContacts = emailContacts?.values?.toTypedArray()?.getOrNull(0)
                        if (hasContacts == "No Emails" || hasContacts == "No Email Addresses") {
                            val msg = getString(R.string.policy_step_no_email)
                            showErrorForSpinner(msg, spinnerType)
                        } else {
                            populateContactSpinner(emailContacts, spinnerTo)
                        }
                    }
                    else -> populateContactSpinner(allDevices, spinnerTo)
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        return notificationView
    }

    /**
     * Builds an empty row for a new notification, with the same type listener but no contact
     * preselection.
     */
    private fun createNotificationRow(): View {
        val notificationView = layoutInflater.inflate(R.layout.ppp_notification_layout, null)
        val spinnerType: Spinner  = notificationView.findViewById(R.id.type_spinner)
        val spinnerTo: Spinner  = notificationView.findViewById(R.id.contact_spinner)
        spinnerType.setSelection(0)
        spinnerType.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parentView: AdapterView<*>, selectedView: View?, position: Int, id: Long) {
                var hasContacts: String? = null
                when (position) {
                    0 -> populateContactSpinner(allDevices, spinnerTo)
                    1 -> {
                        hasContacts = phoneContacts?.values?.toTypedArray()?.getOrNull(0)
                        if (hasContacts == "No Phones" || hasContacts == "No Phone Numbers") {
                            val msg = getString(R.string.policy_step_no_sms)
                            showErrorForSpinner(msg, spinnerType)
                        } else {
                            populateContactSpinner(phoneContacts, spinnerTo)
                        }
                    }
                    2 -> {
                        hasContacts = phoneContacts?.values?.toTypedArray()?.getOrNull(0)
                        if (hasContacts == "No Phones" || hasContacts == "No Phone Numbers") {
                            val msg = getString(R.string.policy_step_no_phone)
                            showErrorForSpinner(msg, spinnerType)
                        } else {
                            populateContactSpinner(phoneContacts, spinnerTo)
                        }
                    }
                    3 -> {
                        hasContacts = emailContacts?.values?.toTypedArray()?.getOrNull(0)
                        if (hasContacts == "No Emails" || hasContacts == "No Email Addresses") {
                            val msg = getString(R.string.policy_step_no_email)
                            showErrorForSpinner(msg, spinnerType)
                        } else {
                            populateContactSpinner(emailContacts, spinnerTo)
                        }
                    }
                    else -> populateContactSpinner(allDevices, spinnerTo)
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        val deleteBtn: TextView  = notificationView.findViewById(R.id.delete_contact_btn)
        deleteBtn.setOnClickListener {
            removeNotificationRow(it)
        }
        return notificationView
    }

    /**
     * Setting a new adapter replaces all contact items, so any earlier contact choice is lost. A
     * null map throws here because of the non-null assertion.
     */
    private fun populateContactSpinner(contactList: HashMap<Int, String>?, spinner: Spinner) {
        val items = contactList!!.values.toTypedArray()
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item,
                items)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.adapter = adapter
    }

    /**
     * Runs after the contact fetch. For an existing step, every row is rebuilt from the step, so
     * any rows added or changed by the user are replaced. For a new step, each row's listener is
     * called again with its current type so its contact spinner refills from the new maps.
     */
    private fun refreshRows() {
        if (!::notificationsLayout.isInitialized) return
        val current = step
        if (current != null) {
            notificationsLayout.removeAllViews()
            populateFromStep(current)
        } else {
            for (i: Int in 0 until notificationsLayout.childCount) {
                val spinnerType = notificationsLayout.getChildAt(i).findViewById<Spinner>(R.id.type_spinner)
                spinnerType.onItemSelectedListener?.onItemSelected(spinnerType, null, spinnerType.selectedItemPosition, 0)
            }
        }
    }

    /**
     * Compares labels case-insensitively and returns null when nothing matches;
     * collectNotifications then stores that null as the contact id.
     */
    private fun findKeyByValue(map: Map<Int, String>, value: String): Int? {
        for ((key : Int, mapValue: String?) in map) {
            if (value.equals(mapValue,true)) {
                return key
            }
        }
        return null
    }

    /**
     * The cast requires the delete button's direct parent to be the row's root LinearLayout, a
     * direct child of notificationsLayout.
     */
    private fun removeNotificationRow(view: View) {
        notificationsLayout.removeView(view.parent as LinearLayout)
    }

    private fun removeNotificationRowFromView(view: View) {
        notificationsLayout.removeView(view.parent as LinearLayout)
    }

    /**
     * Moving the row back to position 0 switches it to push, so a row never stays on a type that
     * has no contacts.
     */
    private fun showErrorForSpinner(msg: String, spinner: Spinner) {
        spinner.setSelection(0)
        ThemedAlertBuilder(this)
            .setMessage(msg)
            .setPositiveButton("Ok") { _, _ -> }
            .create().show()
    }
}
