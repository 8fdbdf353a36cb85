/*
 * Settings screen for night mode: an enable switch, an always-on switch and start and end time
 * rows. onResume reads every setting from the application object, fills the views and wires
 * listeners. A switch click posts an update 300 ms later that writes the flag, adjusts which views
 * are visible or enabled and broadcasts the change. The time rows open pickers seeded from stored
 * "H:MM" strings, write the chosen time back in that form and show it in 12-hour form through
 * formatTime. The companion functions hold no state and get every view they touch as parameters.
 */
package com.quabero.androidclient

import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.TimePicker
import androidx.appcompat.widget.Toolbar
import androidx.core.content.res.ResourcesCompat
import app.common.IncidentUiHelper
import app.teams.TitledTimePickerDialog

class VONightModeMenuActivity : VOBaseActivity() {
    /**
     * Created while the activity is constructed, so it binds to the main looper, and every delayed
     * update below runs on the UI thread.
     */
    private val handler = Handler()

    companion object {
        private fun onAlwaysEnableClicked(
            activity: VONightModeMenuActivity,
            alwaysEnableSwitch: Switch,
            enableSwitch: Switch,
            startTimeLl: LinearLayout,
            endTimeLl: LinearLayout,
            startTimeTitleTV: TextView,
            endTimeTitleTV: TextView,
            v: View
        ) {
            postAlwaysEnableUpdate(activity, alwaysEnableSwitch, enableSwitch, startTimeLl, endTimeLl, startTimeTitleTV, endTimeTitleTV, v)
        }

        private fun postAlwaysEnableUpdate(
            activity: VONightModeMenuActivity,
            alwaysEnableSwitch: Switch,
            enableSwitch: Switch,
            startTimeLl: LinearLayout,
            endTimeLl: LinearLayout,
            startTimeTitleTV: TextView,
            endTimeTitleTV: TextView,
            v: View
        ) {
            // The switch states are read when the runnable runs, not at click time, so a second
            // toggle within 300 ms is what gets applied.
            activity.handler.postDelayed({
                applyDelayedAlwaysEnableState(alwaysEnableSwitch, activity, enableSwitch, startTimeLl, endTimeLl, startTimeTitleTV, endTimeTitleTV)
            }, 300)
        }

        private fun applyDelayedAlwaysEnableState(
            alwaysEnableSwitch: Switch,
            activity: VONightModeMenuActivity,
            enableSwitch: Switch,
            startTimeLl: LinearLayout,
            endTimeLl: LinearLayout,
            startTimeTitleTV: TextView,
            endTimeTitleTV: TextView
        ) {
            // Only on releases above Android 9, and only when always-on has just been turned off,
            // is the system night flag checked. A light system applies the change at once, a dark
            // system gets a warning first, and any other mask value, such as
            // UI_MODE_NIGHT_UNDEFINED, matches neither branch, so nothing is applied.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P && !alwaysEnableSwitch.isChecked) {
                val uiMode = activity.resources.configuration.uiMode
                when (uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                    Configuration.UI_MODE_NIGHT_NO -> applyNightModeState(
                        alwaysEnableSwitch,
                        enableSwitch,
                        startTimeLl,
                        endTimeLl,
                        startTimeTitleTV,
                        endTimeTitleTV
                    )
                    Configuration.UI_MODE_NIGHT_YES -> showDarkDeviceWarning(activity, alwaysEnableSwitch, enableSwitch, startTimeLl, endTimeLl, startTimeTitleTV, endTimeTitleTV)
                }
            } else {
                // Reached on Android 9 or lower, or when always-on was just switched on.
                applyNightModeState(
                    alwaysEnableSwitch,
                    enableSwitch,
                    startTimeLl,
                    endTimeLl,
                    startTimeTitleTV,
                    endTimeTitleTV
                )
            }
        }

        // Writes the always-on flag, then applies the view rules that onResume,
        // applyDelayedEnableState and the warning callback repeat. The always-on switch and both
        // time rows appear only while night mode is enabled, and the time rows are disabled while
        // always-on is checked.
        private fun applyNightModeState(
            alwaysEnableSwitch: Switch,
            enableSwitch: Switch,
            startTimeLl: LinearLayout,
            endTimeLl: LinearLayout,
            startTimeTitleTV: TextView,
            endTimeTitleTV: TextView
        ) {
            QuabeRoApplication.getInstance().setFullTimeDarkTheme(alwaysEnableSwitch.isChecked)
            alwaysEnableSwitch.visibility = if (enableSwitch.isChecked) View.VISIBLE else View.GONE
            startTimeLl.visibility = if (enableSwitch.isChecked) View.VISIBLE else View.GONE
            endTimeLl.visibility = if (enableSwitch.isChecked) View.VISIBLE else View.GONE

            startTimeLl.isEnabled = !alwaysEnableSwitch.isChecked
            endTimeLl.isEnabled = !alwaysEnableSwitch.isChecked
            // The titles copy their row's isEnabled, so the rows must be set first.
            startTimeTitleTV.isEnabled = startTimeLl.isEnabled
            endTimeTitleTV.isEnabled = endTimeLl.isEnabled

            // Broadcast only after the flag and views are updated, so listeners see the new
            // setting.
            QuabeRoApplication.getInstance().broadcastNightModeChange()
        }

        private fun showDarkDeviceWarning(
            activity: VONightModeMenuActivity,
            alwaysEnableSwitch: Switch,
            enableSwitch: Switch,
            startTimeLl: LinearLayout,
            endTimeLl: LinearLayout,
            startTimeTitleTV: TextView,
            endTimeTitleTV: TextView
        ) {
            val warning = activity.getString(R.string.warning)
            val msg = activity.getString(R.string.dark_theme_warning)
            // The trailing lambda handed to showOkDialog redoes the same visibility and enabled
            // rules and broadcasts the change.
            IncidentUiHelper.showOkDialog(activity, warning, msg) {
                alwaysEnableSwitch.visibility = if (enableSwitch.isChecked) View.VISIBLE else View.GONE
                startTimeLl.visibility = if (enableSwitch.isChecked) View.VISIBLE else View.GONE
                endTimeLl.visibility = if (enableSwitch.isChecked) View.VISIBLE else View.GONE

                startTimeLl.isEnabled = !alwaysEnableSwitch.isChecked
                endTimeLl.isEnabled = !alwaysEnableSwitch.isChecked
                startTimeTitleTV.isEnabled = startTimeLl.isEnabled
                endTimeTitleTV.isEnabled = endTimeLl.isEnabled

                QuabeRoApplication.getInstance().broadcastNightModeChange()
            }
        }

        // Opens a time picker starting at the stored end time and keeps it open when the user
        // touches outside it.
        private fun showEndTimePicker(activity: VONightModeMenuActivity, endTimeTV: TextView, v: View) {
            val endTimes = QuabeRoApplication.getInstance()
                .darkThemeEndTime.split(":")

            // The stored value must split on ":" into at least two numeric parts: "7:05" gives
            // hour 7 and minute 5, while a string without ":" fails on index 1 and a non-number
            // throws NumberFormatException.
            val endHour = Integer.parseInt(endTimes[0])
            val endMin = Integer.parseInt(endTimes[1])
            val picker = TitledTimePickerDialog(
                activity,
                { timePicker: TimePicker, hour: Int, minute: Int ->
                    onEndTimeSet(endTimeTV, activity, timePicker, hour, minute)
                },
                endHour,
                endMin,
                false
            )
            picker.setTitle(activity.getString(R.string.select_time))

            // Prevent the dialog from dismissing when touched outside
            picker.setCanceledOnTouchOutside(false)

            picker.show()
        }

        // Stores the picked end time in 24-hour "H:MM" form and shows it in 12-hour form.
        private fun onEndTimeSet(
            endTimeTV: TextView,
            activity: VONightModeMenuActivity,
            v: TimePicker,
            hour: Int,
            minute: Int
        ) {
            // Only the minute is zero-padded: hour 7 and minute 5 store "7:05", and hour 19 and
            // minute 30 store "19:30", shown as "7:30 PM".
            val min: String = if (minute < 10) {
                "0$minute"
            } else {
                minute.toString()
            }

            val endTimeString = "$hour:$min"
            val endTimeFormatted = activity.formatTime(hour, minute)
            endTimeTV.text = endTimeFormatted
            QuabeRoApplication.getInstance().darkThemeEndTime = endTimeString
            QuabeRoApplication.getInstance().broadcastNightModeChange()
        }

        // Same as showEndTimePicker, but it reads and writes the start time.
        private fun showStartTimePicker(activity: VONightModeMenuActivity, startTimeTV: TextView, v: View) {
            val startTimes = QuabeRoApplication.getInstance()
                .darkThemeStartTime.split(":")
            val startHour = Integer.parseInt(startTimes[0])
            val startMin = Integer.parseInt(startTimes[1])
            val picker = TitledTimePickerDialog(
                activity,
                { timePicker: TimePicker, hour: Int, minute: Int ->
                    onStartTimeSet(startTimeTV, activity, timePicker, hour, minute)
                },
                startHour,
                startMin,
                false
            )
            picker.setTitle(activity.getString(R.string.select_time))

            // Prevent the dialog from dismissing when touched outside
            picker.setCanceledOnTouchOutside(false)

            picker.show()
        }

        // Mirror of onEndTimeSet for the start time: for example, 0 and 0 store "0:00" and show
        // "12:00 AM".
        private fun onStartTimeSet(
            startTimeTV: TextView,
            activity: VONightModeMenuActivity,
            v: TimePicker,
            hour: Int,
            minute: Int
        ) {
            val min: String = if (minute < 10) {
                "0$minute"
            } else {
                minute.toString()
            }

            val startTimeString = "$hour:$min"
            val startTimeFormatted = activity.formatTime(hour, minute)
            startTimeTV.text = startTimeFormatted
            QuabeRoApplication.getInstance().darkThemeStartTime = startTimeString
            QuabeRoApplication.getInstance().broadcastNightModeChange()
        }

        // Like the always-on switch, the enable switch defers its update by 300 ms on the activity
        // handler.
        private fun onEnableSwitchClicked(
            activity: VONightModeMenuActivity,
            enableSwitch: Switch,
            alwaysEnableSwitch: Switch,
            startTimeLl: LinearLayout,
            endTimeLl: LinearLayout,
            startTimeTitleTV: TextView,
            endTimeTitleTV: TextView,
            v: View
        ) {
            activity.handler.postDelayed({
                applyDelayedEnableState(enableSwitch, alwaysEnableSwitch, startTimeLl, endTimeLl, startTimeTitleTV, endTimeTitleTV)
            }, 300)
        }

        // Same view rules as applyNightModeState, but the setting written is whether night mode is
        // enabled, not the always-on flag.
        private fun applyDelayedEnableState(
            enableSwitch: Switch,
            alwaysEnableSwitch: Switch,
            startTimeLl: LinearLayout,
            endTimeLl: LinearLayout,
            startTimeTitleTV: TextView,
            endTimeTitleTV: TextView
        ) {
            QuabeRoApplication.getInstance().setNightModeEnabled(enableSwitch.isChecked)
            alwaysEnableSwitch.visibility = if (enableSwitch.isChecked) View.VISIBLE else View.GONE
            startTimeLl.visibility = if (enableSwitch.isChecked) View.VISIBLE else View.GONE
            endTimeLl.visibility = if (enableSwitch.isChecked) View.VISIBLE else View.GONE

            startTimeLl.isEnabled = !alwaysEnableSwitch.isChecked
            endTimeLl.isEnabled = !alwaysEnableSwitch.isChecked
            startTimeTitleTV.isEnabled = startTimeLl.isEnabled
            endTimeTitleTV.isEnabled = endTimeLl.isEnabled

            QuabeRoApplication.getInstance().broadcastNightModeChange()
        }
    }

    /**
     * Inflates the layout and sets up the toolbar with its title and an up arrow. All view state
     * is filled in onResume instead.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_night_mode_preference)
        val toolbar = findViewById<Toolbar>(R.id.title_toolbar)
        toolbar.title = getString(R.string.night_mode)
        setSupportActionBar(toolbar)
        val ab = supportActionBar
        ab?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow returns an extra naming the settings subscreen, so the caller knows to show
        // settings again.
        if (item.itemId == android.R.id.home) {
            val data = Intent()
            data.putExtra("com.quabero.androidclient.QuabeRoActivity.SUBSCREEN",
                "com.quabero.androidclient.QuabeRoActivity.SUBSCREEN_SETTINGS")
            this.setResult(RESULT_OK, data)
            finish()
        }
        // Returns true for every item, so no menu selection reaches the superclass.
        return true
    }

    /**
     * Runs on every resume, so switch states and times are reloaded from the application object
     * and listeners are bound again each time.
     */
    override fun onResume() {
        super.onResume()

        val alwaysEnableSwitch = findViewById<Switch>(R.id.always_night_mode_switch)
        alwaysEnableSwitch.typeface = ResourcesCompat.getFont(this, R.font.splunk_data_sans)

        val startTimeTV = findViewById<TextView>(R.id.start_time_tv)
        val endTimeTV = findViewById<TextView>(R.id.end_time_tv)

        val startTimeLl = findViewById<LinearLayout>(R.id.start_time_ll)
        val startTimeTitleTV = startTimeLl.findViewById<TextView>(R.id.start_time_header_tv)
        val endTimeLl = findViewById<LinearLayout>(R.id.end_time_ll)
        val endTimeTitleTV = endTimeLl.findViewById<TextView>(R.id.end_time_header_tv)

        val enableSwitch = findViewById<Switch>(R.id.enable_night_mode_switch)
        enableSwitch.typeface = ResourcesCompat.getFont(this, R.font.splunk_data_sans)

        //set display from app settings
        alwaysEnableSwitch.isChecked = QuabeRoApplication.getInstance().isFullTimeDarkTheme()
        // The always-on switch uses a named listener class, while the other views use lambdas;
        // both routes end in companion functions.
        alwaysEnableSwitch.setOnClickListener(AlwaysEnableClickListener(this, alwaysEnableSwitch, enableSwitch, startTimeLl, endTimeLl, startTimeTitleTV, endTimeTitleTV)
        )

        enableSwitch.isChecked = QuabeRoApplication.getInstance().isNightModeEnabled()
        enableSwitch.setOnClickListener { v -> onEnableSwitchClicked(this, enableSwitch, alwaysEnableSwitch, startTimeLl, endTimeLl, startTimeTitleTV, endTimeTitleTV, v) }

        // Expects the same "H:MM" form that onStartTimeSet writes; any other shape fails while the
        // screen resumes.
        val startTimes = QuabeRoApplication.getInstance()
            .darkThemeStartTime.split(":")
        val startTimeString =
            formatTime(Integer.parseInt(startTimes[0]), Integer.parseInt(startTimes[1]))
        startTimeTV.text = startTimeString

        startTimeLl.setOnClickListener { v -> showStartTimePicker(this, startTimeTV, v) }

        val endTimes = QuabeRoApplication.getInstance()
            .darkThemeEndTime.split(":")
        val endTimeString = formatTime(Integer.parseInt(endTimes[0]), Integer.parseInt(endTimes[1]))
        endTimeTV.text = endTimeString

        endTimeLl.setOnClickListener { v -> showEndTimePicker(this, endTimeTV, v) }

        // Initial view state, using the same rules as applyNightModeState.
        alwaysEnableSwitch.visibility = if (enableSwitch.isChecked) View.VISIBLE else View.GONE
        startTimeLl.visibility = if (enableSwitch.isChecked) View.VISIBLE else View.GONE
        endTimeLl.visibility = if (enableSwitch.isChecked) View.VISIBLE else View.GONE

        startTimeLl.isEnabled = !alwaysEnableSwitch.isChecked
        endTimeLl.isEnabled = !alwaysEnableSwitch.isChecked
        startTimeTitleTV.isEnabled = startTimeLl.isEnabled
        endTimeTitleTV.isEnabled = endTimeLl.isEnabled
    }

    /**
     * Converts a 24-hour time to "h:mm AM/PM".
     */
    private fun formatTime(hour: Int, min: Int): String {
        val sb = StringBuilder()
        // The AM or PM half is chosen from the raw hour before it is adjusted: 12 gives "12:00
        // PM", 0 gives "12:05 AM" for minute 5, and 23 with minute 9 gives "11:09 PM".
        val dayHalf = if (hour < 12) "AM" else "PM"
        var displayHour = hour
        var displayMin = min
        if (displayHour > 12) displayHour -= 12
        // Midnight becomes 12, since after the step above only hour 0 is left at zero.
        if (displayHour == 0) displayHour = 12
        sb.append(displayHour)
            .append(":")
        if (displayMin <= 9) sb.append("0$displayMin") else sb.append(displayMin)
        sb.append(" ")
            .append(dayHalf)
        return sb.toString()
    }

    /**
     * Holds the views the always-on handler needs, so a click can pass them to the companion
     * function.
     */
    private class AlwaysEnableClickListener(
        private val activity: VONightModeMenuActivity,
        private val alwaysEnableSwitch: Switch,
        private val enableSwitch: Switch,
        private val startTimeLl: LinearLayout,
        private val endTimeLl: LinearLayout,
        private val startTimeTitleTV: TextView,
        private val endTimeTitleTV: TextView
    ) :
        View.OnClickListener {
        /**
         * Forwards the click and its view to onAlwaysEnableClicked, which posts the 300 ms delayed
         * update.
         */
        override fun onClick(v: View) {
            onAlwaysEnableClicked(
                activity,
                alwaysEnableSwitch,
                enableSwitch,
                startTimeLl,
                endTimeLl,
                startTimeTitleTV,
                endTimeTitleTV,
                v
            )
        }
    }
}
