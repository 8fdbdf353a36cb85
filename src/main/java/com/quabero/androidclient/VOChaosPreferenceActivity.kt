/*
 * A settings screen for chaos mode. onResume loads every value from the default shared preferences
 * into the views and attaches the listeners. Changes are written back straight away: the delay
 * seek bar writes when a drag ends, and the switch writes on click. Each of the four drop/delay
 * rows opens a single-choice dialog of message names through showSelectionDialog. The dialog calls
 * back with the chosen name, which is stored under that row's key, while the other three keys are
 * reset to "NONE". The up button finishes the activity with a result that names the settings
 * subscreen.
 */
package com.quabero.androidclient

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.view.MenuItem
import android.view.View
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import app.dialogs.ThemedAlertBuilder
import app.settings.PrefKeys

class VOChaosPreferenceActivity : VOBaseActivity() {

    private val handler = Handler()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chaos_preference)
        val toolbar = findViewById<Toolbar>(R.id.title_toolbar)
        toolbar.title = getString(R.string.chaos)

        setSupportActionBar(toolbar)
        // supportActionBar is nullable, so the up arrow is enabled only when setSupportActionBar
        // actually produced one.
        if (supportActionBar!=null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
    }

    /**
     * Returns true for every item, so no menu selection reaches the superclass. Only the home/up
     * item sets a result and finishes.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            val resultIntent = Intent()
            // The caller receives this key/value pair in its result Intent together with
            // RESULT_OK.
            resultIntent.putExtra("com.quabero.androidclient.QuabeRoActivity.SUBSCREEN",
                    "com.quabero.androidclient.QuabeRoActivity.SUBSCREEN_SETTINGS")
            setResult(RESULT_OK, resultIntent)
            finish()
        }

        return true
    }

    /**
     * Keeps the delay label in step with the bar while it is dragged. It holds the label view and
     * the activity, so the preference can be written when the drag stops.
     */
    class SeekBarListener(private val textView: TextView,
    private val activity: VOChaosPreferenceActivity) : SeekBar.OnSeekBarChangeListener {
        private var progress = 0
        override fun onProgressChanged(seekBar: SeekBar, value: Int, fromUser: Boolean) {
            // Integer division rounds down to a multiple of 100 ms. For example, 12345 becomes
            // 12300, and the label then shows "Delay 12 Sec" because 12300 / 1000 = 12.
            progress = (value / 100) * 100
            // Only the exact value 60000 gets the MAX wording. Anything below it shows whole
            // seconds, rounded down.
            if (progress == 60000) {
                textView.text = "Delay MAX (60 Sec)"
            } else {
                textView.text = "Delay ${progress / 1000} Sec"
            }
        }

        /**
         * Nothing happens when a drag starts; all the work is done on progress changes and on
         * release.
         */
        override fun onStartTrackingTouch(seekBar: SeekBar) {

        }

        /**
         * The preference is written once, when the drag ends, not on every tick. It stores the
         * bar's current value, rounded down to a multiple of 100 ms.
         */
        override fun onStopTrackingTouch(seekBar: SeekBar) {
            val sharedPref = PreferenceManager.getDefaultSharedPreferences(activity.applicationContext)
            val editor = sharedPref.edit()
            editor.putInt(PrefKeys.chaosDelayKey(), (seekBar.progress / 100) * 100)
            editor.apply()
        }
    }

    /**
     * Runs every time the activity returns to the foreground. All views are therefore refreshed
     * from the stored preferences, and the listeners are attached again, on each resume.
     */
    override fun onResume() {
        super.onResume()

        val sharedPref = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        val enableSwitch = findViewById<Switch>(R.id.enable_chaos_mode_switch)
        val dropIncoming = findViewById<TextView>(R.id.drop_incoming_tv)
        val dropOutgoing = findViewById<TextView>(R.id.drop_outgoing_tv)
        val delayIncoming = findViewById<TextView>(R.id.delay_incoming_tv)
        val delayOutgoing = findViewById<TextView>(R.id.delay_outgoing_tv)

        val dropIncomingLayout = findViewById<LinearLayout>(R.id.drop_incoming_ll)
        val dropOutgoingLayout = findViewById<LinearLayout>(R.id.drop_outgoing_ll)
        val delayIncomingLayout = findViewById<LinearLayout>(R.id.delay_incoming_ll)
        val delayOutgoingLayout = findViewById<LinearLayout>(R.id.delay_outgoing_ll)

        val delayTime = findViewById<TextView>(R.id.chaos_delay_amount_tv)
        val seekBar = findViewById<SeekBar>(R.id.resolvedToLoad_sb)

        // If no delay has ever been stored, 200 is used. With that default the label reads "Delay
        // 0 Sec", since 200 / 1000 = 0.
        val delayValue = sharedPref.getInt(PrefKeys.chaosDelayKey(), 200)
        seekBar.progress = delayValue
        // This label text repeats the formatting in SeekBarListener.onProgressChanged, including
        // the MAX case at 60000; change both together.
        if (delayValue == 60000) {
            delayTime.text = "Delay MAX (60 Sec)"
        } else {
            delayTime.text = "Delay ${delayValue/1000} Sec"
        }
        seekBar.setOnSeekBarChangeListener(SeekBarListener(delayTime, this))
        enableSwitch.isChecked = sharedPref.getBoolean(
                PrefKeys.chaosEnabledKey(), false)

        // An alias of the activity that is handed to the companion handlers, because they take the
        // activity as an explicit argument.
        val me = this

        // By the time the click listener runs, the switch has already toggled, so the state it
        // stores is the new one.
        enableSwitch.setOnClickListener { view ->  VOChaosPreferenceActivity.onEnableSwitchClick(me, enableSwitch, view)}
        // When a key has never been written, the row shows "NONE", matching the option each dialog
        // lists first.
        val drop_incoming = sharedPref.getString(PrefKeys.dropIncomingKey(), "NONE")
        dropIncoming.text = drop_incoming
        dropIncomingLayout.setOnClickListener { view -> onDropIncomingClick(me, dropIncoming, dropOutgoing, delayIncoming, delayOutgoing, view) }

        dropOutgoing.text = sharedPref.getString(PrefKeys.dropOutgoingKey(), "NONE")
        dropOutgoingLayout.setOnClickListener { view -> onDropOutgoingClick(me, dropIncoming, dropOutgoing, delayIncoming, delayOutgoing, view) }

        delayIncoming.text = sharedPref.getString(PrefKeys.delayIncomingKey(), "NONE")
        delayIncomingLayout.setOnClickListener { view -> onDelayIncomingClick(me, dropIncoming, dropOutgoing, delayIncoming, delayOutgoing, view) }

        delayOutgoing.text = sharedPref.getString(PrefKeys.delayOutgoingKey(), "NONE")
        delayOutgoingLayout.setOnClickListener { view -> onDelayOutgoingClick(me, dropIncoming, dropOutgoing, delayIncoming, delayOutgoing, view) }
    }

    /**
     * The handlers receive the activity and all four row labels as arguments. They need every
     * label because one choice rewrites all four.
     */
    companion object {
        private fun onEnableSwitchClick(activity: VOChaosPreferenceActivity, s: Switch, view: View) {
            val sharedPref = PreferenceManager.getDefaultSharedPreferences(activity.applicationContext)
            val editor = sharedPref.edit()
            editor.putBoolean(PrefKeys.chaosEnabledKey(), s.isChecked)
            editor.apply()
        }

        private fun onDropIncomingClick(activity: VOChaosPreferenceActivity, dropIncoming: TextView,
                                        dropOutgoing: TextView, delayIncoming: TextView,
                                        delayOutgoing: TextView, view: View) {
            // This list has the same entries as the one in onDelayIncomingClick, but the two are
            // separate literals, so any change to one must be repeated in the other.
            val options = listOf("NONE",
                                 "GROUP_LIST_REPLY_MESSAGE",
                "TIMELINE_LIST_REPLY_MESSAGE",
                "ALERT_DETAIL_REPLY_MESSAGE",
                "INCIDENT_DETAIL_REPLY_MESSAGE",
                "DEVICE_REGISTER_REPLY_MESSAGE",
                "DEVICE_UNREGISTER_REPLY_MESSAGE",
                "LOGIN_REPLY_MESSAGE",
                "TOKEN_LOGIN_REPLY_MESSAGE",
                "USER_VERSION_LIST_REPLY_MESSAGE",
                "USER_LIST_REPLY_MESSAGE",
                "ALERT_NOTIFY_MESSAGE",
                "CHAT_NOTIFY_MESSAGE",
                "INCIDENT_NOTIFY_MESSAGE",
                "ONCALL_NOTIFY_MESSAGE",
                "PAGING_NOTIFY_MESSAGE",
                "ACK_INCIDENTS_MESSAGE",
                "ENTITY_STATE_NOTIFY_MESSAGE",
                "STATE_NOTIFY_MESSAGE",
                "GROUP_LIST",
                "ONCALL_LIST",
                "USER_STATUS_LIST",
                "SYSTEM_INCIDENT_STATE",
                "USER_VERSION_LIST",
                "CHAT_CHECKPOINT_LIST",
                "ACCOUNT_STATE",
                "CONF_CALL")
            // The lambda runs only when a row is picked. Cancel just dismisses the dialog, so the
            // stored values and labels stay as they were.
            activity.showSelectionDialog(options) {
                item: String ->
                val sharedPref = PreferenceManager.getDefaultSharedPreferences(activity.applicationContext)
                val editor = sharedPref.edit()
                editor.putString(PrefKeys.dropIncomingKey(), item)
                // Choosing a drop-incoming message resets the other three rules to "NONE". After
                // any choice made on this screen, only one of the four keys can hold a value other
                // than "NONE".
                editor.putString(PrefKeys.dropOutgoingKey(), "NONE")
                editor.putString(PrefKeys.delayIncomingKey(), "NONE")
                editor.putString(PrefKeys.delayOutgoingKey(), "NONE")
                // The labels are updated at the same time as the editor, so the screen shows the
                // new state without waiting for the next onResume.
                dropIncoming.text = item
                dropOutgoing.text = "NONE"
                delayIncoming.text = "NONE"
                delayOutgoing.text = "NONE"
                // apply() commits all four puts together and writes to disk asynchronously.
                editor.apply()
            }
        }

        /**
         * Same pattern as onDropIncomingClick, but it offers the outgoing request/action names and
         * keeps only the drop-outgoing key.
         */
        private fun onDropOutgoingClick(activity: VOChaosPreferenceActivity, dropIncoming: TextView,
                    dropOutgoing: TextView, delayIncoming: TextView,
                    delayOutgoing: TextView, view: View) {
            // This list has the same entries as the one in onDelayOutgoingClick; keep the two in
            // step.
            val options = listOf("NONE",
                                 "USER_LIST_REQUEST_MESSAGE",
                "DEVICE_UNREGISTER_REQUEST_MESSAGE",
                "GROUP_LIST_REQUEST_MESSAGE",
                "DEVICE_REGISTER_REQUEST_MESSAGE",
                "TIMELINE_LIST_REQUEST_MESSAGE",
                "ALERT_DETAIL_REQUEST_MESSAGE",
                "INCIDENT_DETAIL_REQUEST_MESSAGE",
                "SNOOZE_REQUEST_MESSAGE",
                "ESCALATE_INCIDENT_REQUEST_MESSAGE",
                "ROUTE_INCIDENT_REQUEST_MESSAGE",
                "USER_VERSION_LIST_REQUEST_MESSAGE",
                "TOKEN_LOGIN_REQUEST_MESSAGE",
                "LOGIN_REQUEST_MESSAGE",
                "CHAT_ACTION_MESSAGE",
                "CHAT_CHECKPOINT_ACTION_MESSAGE",
                "UNSUBSCRIBE_ACTION_MESSAGE",
                "ONCALL_ACTION_MESSAGE")
            activity.showSelectionDialog(options) {
                item: String ->
                val sharedPref = PreferenceManager.getDefaultSharedPreferences(activity.applicationContext)
                val editor = sharedPref.edit()
                editor.putString(PrefKeys.dropIncomingKey(), "NONE")
                editor.putString(PrefKeys.dropOutgoingKey(), item)
                editor.putString(PrefKeys.delayIncomingKey(), "NONE")
                editor.putString(PrefKeys.delayOutgoingKey(), "NONE")
                dropIncoming.text = "NONE"
                dropOutgoing.text = item
                delayIncoming.text ="NONE"
                delayOutgoing.text = "NONE"
                editor.apply()
            }
        }

        /**
         * Same pattern, but the chosen incoming message goes to the delay-incoming key and the
         * other three keys are reset.
         */
        private fun onDelayIncomingClick(activity: VOChaosPreferenceActivity, dropIncoming: TextView,
                                         dropOutgoing: TextView, delayIncoming: TextView,
                                         delayOutgoing: TextView, view: View) {
            val options = listOf("NONE",
                                 "GROUP_LIST_REPLY_MESSAGE",
                "TIMELINE_LIST_REPLY_MESSAGE",
                "ALERT_DETAIL_REPLY_MESSAGE",
                "INCIDENT_DETAIL_REPLY_MESSAGE",
                "DEVICE_REGISTER_REPLY_MESSAGE",
                "DEVICE_UNREGISTER_REPLY_MESSAGE",
                "LOGIN_REPLY_MESSAGE",
                "TOKEN_LOGIN_REPLY_MESSAGE",
                "USER_VERSION_LIST_REPLY_MESSAGE",
                "USER_LIST_REPLY_MESSAGE",
                "ALERT_NOTIFY_MESSAGE",
                "CHAT_NOTIFY_MESSAGE",
                "INCIDENT_NOTIFY_MESSAGE",
                "ONCALL_NOTIFY_MESSAGE",
                "PAGING_NOTIFY_MESSAGE",
                "ACK_INCIDENTS_MESSAGE",
                "ENTITY_STATE_NOTIFY_MESSAGE",
                "STATE_NOTIFY_MESSAGE",
                "GROUP_LIST",
                "ONCALL_LIST",
                "USER_STATUS_LIST",
                "SYSTEM_INCIDENT_STATE",
                "USER_VERSION_LIST",
                "CHAT_CHECKPOINT_LIST",
                "ACCOUNT_STATE",
                "CONF_CALL")
            activity.showSelectionDialog(options) {
                item: String ->
                val sharedPref = PreferenceManager.getDefaultSharedPreferences(activity.applicationContext)
                val editor = sharedPref.edit()
                editor.putString(PrefKeys.dropIncomingKey(), "NONE")
                editor.putString(PrefKeys.dropOutgoingKey(), "NONE")
                editor.putString(PrefKeys.delayIncomingKey(), item)
                editor.putString(PrefKeys.delayOutgoingKey(), "NONE")
                dropIncoming.text = "NONE"
                dropOutgoing.text = "NONE"
                delayIncoming.text = item
                delayOutgoing.text = "NONE"
                editor.apply()
            }
        }

        /**
         * Same pattern, but the chosen outgoing message goes to the delay-outgoing key and the
         * other three keys are reset.
         */
        private fun onDelayOutgoingClick(activity: VOChaosPreferenceActivity, dropIncoming: TextView,
                                         dropOutgoing: TextView, delayIncoming: TextView,
                                         delayOutgoing: TextView, view: View) {
            val options = listOf("NONE",
                    "USER_LIST_REQUEST_MESSAGE",
                    "DEVICE_UNREGISTER_REQUEST_MESSAGE",
                    "GROUP_LIST_REQUEST_MESSAGE",
                    "DEVICE_REGISTER_REQUEST_MESSAGE",
                    "TIMELINE_LIST_REQUEST_MESSAGE",
                    "ALERT_DETAIL_REQUEST_MESSAGE",
                    "INCIDENT_DETAIL_REQUEST_MESSAGE",
                    "SNOOZE_REQUEST_MESSAGE",
                    "ESCALATE_INCIDENT_REQUEST_MESSAGE",
                    "ROUTE_INCIDENT_REQUEST_MESSAGE",
                    "USER_VERSION_LIST_REQUEST_MESSAGE",
                    "TOKEN_LOGIN_REQUEST_MESSAGE",
                    "LOGIN_REQUEST_MESSAGE",
                    "CHAT_ACTION_MESSAGE",
                    "CHAT_CHECKPOINT_ACTION_MESSAGE",
                    "UNSUBSCRIBE_ACTION_MESSAGE",
                    "ONCALL_ACTION_MESSAGE")
            activity.showSelectionDialog(options) {
                item: String ->
                val sharedPref = PreferenceManager.getDefaultSharedPreferences(activity.applicationContext)
                val editor = sharedPref.edit()
                editor.putString(PrefKeys.dropIncomingKey(), "NONE")
                editor.putString(PrefKeys.dropOutgoingKey(), "NONE")
                editor.putString(PrefKeys.delayIncomingKey(), "NONE")
                editor.putString(PrefKeys.delayOutgoingKey(),item)
                dropIncoming.text = "NONE"
                dropOutgoing.text = "NONE"
                delayIncoming.text = "NONE"
                delayOutgoing.text = item
                editor.apply()
            }
        }

        /**
         * The (DialogInterface, Int) signature lets showSelectionDialog pass this function by
         * reference as the cancel button's click handler. The index is ignored.
         */
        private fun dismissDialog(dialog: DialogInterface, int: Int) {
            dialog.dismiss()
        }

        /**
         * Looks up the picked row's text by the position the dialog reports. A null item is passed
         * on as an empty string, so the callback always receives a non-null String.
         */
        private fun onItemSelected(arrayAdapter: ArrayAdapter<String>,
                                   callback: (String) -> Unit,
                                   dialog: DialogInterface, i: Int) {
            val strName = arrayAdapter.getItem(i)
            callback(strName ?: "")
        }

    }

    /**
     * Builds and shows a single-choice list dialog. The strings are added to the adapter in list
     * order, so the position that the dialog reports to onItemSelected is the index in list.
     */
    private fun showSelectionDialog(list: List<String>, callback: (String) -> Unit) {
        val builderSingle = ThemedAlertBuilder(this)
        builderSingle.setTitle("Select One Message:")
        val arrayAdapter = ArrayAdapter<String>(this,
                R.layout.select_dialog_singlechoice_custom)
        for (item in list) {
            arrayAdapter.add(item)
        }
        builderSingle.setNegativeButton("cancel", VOChaosPreferenceActivity.Companion::dismissDialog)
        // A tap on a row hands the adapter, the callback and the tapped position to
        // onItemSelected, which calls back with that row's text.
        builderSingle.setAdapter(arrayAdapter, { dialog, which ->
            onItemSelected(arrayAdapter, callback, dialog, which)
        })
        builderSingle.show()
    }
}
