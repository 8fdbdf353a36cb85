/*
 * Lets a user choose start and end date-times and submit a schedule override for themselves or, if
 * they are an admin, for a person picked from a people picker. onCreate binds the views, fills in
 * defaults (the current user, the device timezone id and "-" placeholders for both times) and
 * wires the click listeners. Each date change reruns updateSaveVisibility, so the toolbar create
 * item appears only once both dates are set and the timezone is not "-". Submitting formats both
 * dates, sends them with the timezone and userId through ScheduleService, and on success returns a
 * result asking the caller to show the calendar subscreen before finishing.
 */
package com.quabero.androidclient

import android.app.DatePickerDialog
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import app.activation.RestClient
import app.activation.TeamUserRequests
import app.common.IncidentUiHelper
import app.dialogs.ToastHelper
import app.roster.Person
import app.roster.UserPrefs
import app.teams.TitledTimePickerDialog
import com.quabero.androidclient.networking.rest.OverrideCreateData
import com.quabero.androidclient.networking.rest.RestUtil
import com.quabero.androidclient.networking.rest.ScheduleService
import com.quabero.androidclient.networking.rest.json.calendar.Overlay
import com.quabero.androidclient.widgets.dialogs.VOThemedNumberPicker
import org.json.JSONArray
import retrofit2.Call
import retrofit2.Response
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.SimpleTimeZone
import java.util.TimeZone

class OverrideCreationActivity : BaseActivity() {
    /**
     * Both dates stay null until picked; submitOverride formats them without checks, so only the
     * hidden create item keeps a submit from happening first.
     */
    private var startDate: Date? = null
    private var endDate: Date? = null

    //This is the item that shows in the top toolbar of the screen.
    private var createOverrideItem: MenuItem? = null
    /**
     * Assigned in onCreate before setupViews reads it, and replaced by any person returned from
     * the people picker.
     */
    private lateinit var userId: String // username or id of the person the override is for.

    //View references
    //This is the top item on the form that shows the person this override is for.
    // This will default to the current user.
    private lateinit var overrideForUserView: TextView
    private lateinit var endTimeView: TextView
    private lateinit var timezoneView: TextView
    private lateinit var startTimeView: TextView
    private lateinit var startTimeLayout: LinearLayout

    private lateinit var overrideForUserLayout: LinearLayout
    private lateinit var endTimeLayout: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Falls back to the stored username when there is no intent or it lacks the extra.
        userId = intent?.getStringExtra("USER_FOR_OVERRIDE_INTENT_NAME") ?: UserPrefs.username
        setContentView(R.layout.activity_override_creation)

        setSupportActionBar(findViewById(R.id.create_override_toolbar))

        overrideForUserView = findViewById(R.id.override_for_user)
        endTimeView = findViewById(R.id.end_time_tv)
        timezoneView = findViewById(R.id.timezone_tv)
        startTimeView = findViewById(R.id.start_time_tv)
        startTimeLayout = findViewById(R.id.start_time_ll)

        overrideForUserLayout = findViewById(R.id.override_for_user_ll)
        endTimeLayout = findViewById(R.id.end_time_ll)

        // Must run after the findViewById calls, because setupViews writes into the lateinit
        // views.
        setupViews()
        setupClickListeners()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        hideMenuItems()
        // Kept so later date changes can toggle it; before the menu exists, the safe call in
        // updateSaveVisibility makes that a no-op.
        createOverrideItem = menu.findItem(R.id.action_create_override)
        updateSaveVisibility()
        return true
    }

    private fun updateSaveVisibility()
    {
        // Example: picking only a start date also fills the end date, so this becomes true after
        // one pick, unless the device had no default timezone and the field still reads "-".
        createOverrideItem?.isVisible =
            startDate != null &&
            endDate != null &&
            timezoneView.text != "-"
    }

    // handle button activities
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The create item submits and then falls through to super; every other item, including the
        // up arrow, acts as back and is consumed.
        if (item.itemId == R.id.action_create_override) {
            submitOverride()
        } else {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        supportFinishAfterTransition()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // 20 is the request code that setupClickListeners uses for the people picker; results
            // for other codes are ignored and never reach super.
            20 -> {
                if (resultCode == RESULT_OK && data != null) {
                    val results = data.getSerializableExtra("com.quabero.androidclient.PeoplePickerActivity.SELECTED_PEOPLE") as ArrayList<Person>

                    // The picker is opened in single-selection mode; if several people came back,
                    // the last one's key wins for both the label and userId.
                    for (result in results) {
                        userId = result.key
                        overrideForUserView.text = result.key
                    }
                }
                super.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    private fun setupClickListeners()
    {
        // Only global or team admins get a listener, so other users cannot change whom the
        // override is for.
        if(TeamUserRequests.isAdmin() || TeamUserRequests.isAnyTeamAdmin()) {
            overrideForUserLayout.setOnClickListener{it ->
                val intent = Intent(this, PeoplePickerActivity::class.java)
                intent.putExtra("com.quabero.androidclient.PeoplePickerActivity.PEOPLE_PICKER_SINGLE_SELECTION_MODE", true) //limit to 1
                intent.putExtra("com.quabero.androidclient.PeoplePickerActivity.PEOPLE_PICKER_IS_GLOBAL_ADMIN_FROM_CREATE_OVERRIDE", TeamUserRequests.isAdmin())
                intent.putExtra("com.quabero.androidclient.PeoplePickerActivity.PEOPLE_PICKER_IS_TEAM_ADMIN_FROM_CREATE_OVERRIDE", TeamUserRequests.isAnyTeamAdmin())
                startActivityForResult(intent, 20)
            }
        }

        // Time and date picker listeners
        startTimeLayout.setOnClickListener(this::showStartTimePicker)
        endTimeLayout.setOnClickListener(this::showEndTimePicker)
    }

    private fun setupViews() {

        //supportActionbar shows the window specific top toolbar.
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
        }
        supportActionBar?.setTitle(this.getString(R.string.create_override))
        overrideForUserView.text = userId
        overrideForUserView.setTextColor(getOverrideUserColor())
        timezoneView.text = defaultTimeZoneId
        startTimeView.text = "-"
        endTimeView.text = "-"
    }

    /**
     * Admins get grayMain in the light theme and grayLighter2 in the dark theme; non-admins always
     * get grayLighter2.
     */
    private fun getOverrideUserColor(): Int {
        return if(TeamUserRequests.isAnyTeamAdmin() || TeamUserRequests.isAdmin()) {
            val appInstance = QuabeRoApplication.getInstance()
            if (appInstance.isDarkThemeActive) {
                ContextCompat.getColor(this, com.quabero.androidclient.R.color.grayLighter2)
            } else {
                ContextCompat.getColor(this, com.quabero.androidclient.R.color.grayMain)
            }
        } else {
            ContextCompat.getColor(this, com.quabero.androidclient.R.color.grayLighter2)
        }
    }

    private fun submitOverride() {
        val loadingDialog = ProgressDialog(this)
        // Produces local time with milliseconds and a numeric offset such as +0100; Locale.US
        // keeps the digits and separators fixed whatever the device language.
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US)
        val startDateString = format.format(startDate)
        val endDateString = format.format(endDate)
        val timezone = timezoneView.text.toString()
        val overrideData = OverrideCreateData(
            startDateString,
            endDateString,
            timezone,
            userId
        )
        val call = RestClient.createRetrofit().create(ScheduleService::class.java)
            .createOverride(RestUtil.getUserAuthenticationCredentials(), UserPrefs.companyId, overrideData)
        loadingDialog.isIndeterminate = true
        loadingDialog.setMessage(getString(R.string.creating_override_title))
        loadingDialog.show()
        // The first lambda handles any HTTP response and the second handles transport failures;
        // each branch dismisses the loading dialog itself.
        RestClient.enqueue(this, call,
            { _, response: Response<Overlay> ->
                if (response.isSuccessful) {
                    // Ask the caller to show the calendar subscreen
                    val intent = Intent()
                    intent.putExtra(
                        "com.quabero.androidclient.QuabeRoActivity.SUBSCREEN",
                        "com.quabero.androidclient.QuabeRoActivity.SUBSCREEN_CALENDAR"
                    )
                    // Set before finish so the result reaches the calling activity.
                    this.setResult(RESULT_OK, intent)

                    loadingDialog.dismiss()
                    val override = response.body()
                    Log.d("OverrideCreation", "Succeeded creating override: $override")
                    ToastHelper.makeToast(
                        this, getString(R.string.override_created_toast_msg),
                        Toast.LENGTH_LONG
                    ).show()
                    finish()
                } else {
                    loadingDialog.dismiss()
                    Log.d(
                        "OverrideCreation",
                        "Failed creating override: " + response.code() + " : " + response.message()
                    )
                    try {
                        // Expects the error body to be a JSON array whose first object holds an
                        // "errors" array, and shows its first string. A missing first object gives
                        // "Decoding Error", while unparsable JSON or a missing key throws and is
                        // only logged, with no toast.
                        val errorBody = JSONArray(response.errorBody()?.string())
                        val errorJsonObject = errorBody.optJSONObject(0)
                        val errorMessageArray = errorJsonObject?.getJSONArray("errors")
                        val errorMessage = errorMessageArray?.getString(0)
                        ToastHelper.makeToast(
                            this,
                            errorMessage ?: "Decoding Error",
                            Toast.LENGTH_LONG
                        ).show()
                    } catch (e: Exception) {
                        Log.d(
                            "OverrideCreation",
                            "Unable to decode error body message with exception: " + e.message + "}"
                        )
                    }
                }
            },
            { _: Call<Overlay>, t: Throwable ->
            loadingDialog.dismiss()
            // Falls back to "Override Error" when the throwable carries no message.
            ToastHelper.makeToast(
                this,
                t.message ?: "Override Error",
                Toast.LENGTH_LONG
            ).show()
            Log.d("OverrideCreation", "Failed to create override: " + t.message)
        })
    }

    /**
     * The unused View parameter lets this be passed as a click listener method reference.
     */
    private fun showStartTimePicker(v: View) {
        showDatePicker { date: Calendar ->
            startTimeView.text = IncidentUiHelper.formatDate(date.time.time, "MMM dd, yyyy h:mm a")
            setStartDate(date.time)
        }
    }

    private fun showEndTimePicker(v: View) {
        showDatePicker { date: Calendar ->
            endTimeView.text = IncidentUiHelper.formatDate(date.time.time, "MMM dd, yyyy h:mm a")
            setEndDate(date.time)
        }
    }

    /**
     * Clearing or replacing the start never moves an end that is already set; only a missing end
     * is copied from the start and shown in its view.
     */
    private fun setStartDate(date: Date?) {
        startDate = date
        updateSaveVisibility()

        if(endDate == null) {
            setEndDate(date)
            date?.let {
                val endTimeText = IncidentUiHelper.formatDate(date.time, "MMM dd, yyyy h:mm a")
                endTimeView.text = endTimeText
            }
        }
    }

    private fun setEndDate(date: Date?) {
        endDate = date
        updateSaveVisibility()
    }

    /**
     * A fresh Calendar starts at now, so the date dialog opens on today. Choosing a date then
     * opens the time dialog with hour and minute 0. Cancelling either dialog never calls the
     * callback, so nothing changes.
     */
    private fun showDatePicker(callback: (Calendar) -> Unit) {
        val date = Calendar.getInstance()
        val datePickerDialog =
            DatePickerDialog(this, { _, year, month, day ->
                date.set(year, month, day)
                val timePickerDialog = TitledTimePickerDialog(
                    this, { _, hour, minute ->
                        date.set(Calendar.HOUR_OF_DAY, hour)
                        date.set(Calendar.MINUTE, minute)
                        // Zeroing seconds and milliseconds keeps submitted times on whole minutes,
                        // matching what the formatted label shows.
                        date.set(Calendar.SECOND, 0)
                        date.set(Calendar.MILLISECOND, 0)
                        callback(date)
                    }, 0, 0, false
                )
                timePickerDialog.setTitle(getString(R.string.select_time))
                timePickerDialog.setCanceledOnTouchOutside(false)
                timePickerDialog.show()
            }, date[Calendar.YEAR], date[Calendar.MONTH], date[Calendar.DAY_OF_MONTH])

        // The cast picks the CharSequence overload of setTitle, leaving the date dialog without a
        // title.
        datePickerDialog.setTitle(null as CharSequence?)
        datePickerDialog.setCanceledOnTouchOutside(false)
        datePickerDialog.show()
    }

    /**
     * Fetched only on first access rather than when the activity is constructed.
     */
    private val timeZoneIds: Array<String> by lazy {
        SimpleTimeZone.getAvailableIDs()
    }

    private val defaultTimeZoneIndex: Int by lazy {
        // Gives -1 when the default id is "-" or is not among the available ids.
        timeZoneIds.indexOf(defaultTimeZoneId)
    }

    /**
     * Created only on first access, with this activity as its context.
     */
    private val numberPicker: VOThemedNumberPicker by lazy {
        VOThemedNumberPicker(this)
    }

    // The device's default timezone id, or "-" if there is none.
    private val defaultTimeZoneId =
        TimeZone.getDefault()?.id ?: "-"

    companion object
}
