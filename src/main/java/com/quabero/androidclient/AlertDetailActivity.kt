/*
 * Shows one alert: a header with monitor name and icon, a relative time and a state line whose
 * leading word is colored by severity, plus two radio buttons that swap details and annotations
 * fragments for the alert's UUID. The header comes from JSON passed in the intent when present.
 * Otherwise a CursorLoader queries entity rows whose last_uuid matches the UUID, and
 * onLoadFinished fills the same views. alertString is the switch shared by onCreate and onResume:
 * while it is null, the loader is started and restarted on every resume. A snackbar shows debug
 * and connectivity bars.
 */
package com.quabero.androidclient

import android.content.Intent
import android.database.Cursor
import android.os.Bundle
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import app.broadcast.RequestFactory
import app.common.IncidentUiHelper
import app.common.TimelineRenderer
import app.teams.AlertDetailsFragment
import app.teams.AnnotationListFragment
import com.quabero.androidclient.data.DataContract
import com.quabero.androidclient.networking.vomessage.Alert
import decorations.HomeSnackbar
import java.io.IOException
import java.util.EnumSet
import java.util.Locale

class AlertDetailActivity : BaseActivity(), LoaderManager.LoaderCallbacks<Cursor> {

    private var detailsFragment: AlertDetailsFragment? = null
    private var annotationsFragment: AnnotationListFragment? = null
    private var detailsRadio: RadioButton? = null
    private var annotationsRadio: RadioButton? = null
    private var fragmentManager: FragmentManager? = null
    private var snackbar: HomeSnackbar? = null
    /**
     * Starts non-null, so the !! calls in onCreate fail only when extras exist but lack the UUID
     * key.
     */
    private var alertUuid: String? = ""
    /**
     * Null means no JSON was passed and the cursor drives the header; its non-null initial value
     * keeps the loader off when the intent has no extras at all.
     */
    private var alertString: String? = ""

    /**
     * Both tab handlers replace the same container, so only one fragment shows at a time; the
     * fragments are built once in onCreate and reused on each switch.
     */
    private fun showDetailsFragment(v: View) {
        val transaction = fragmentManager!!.beginTransaction()
        transaction.replace(R.id.alert_details_fragment, detailsFragment!!)
        transaction.commit()
    }

    private fun showAnnotationsFragment(v: View) {
        val transaction = fragmentManager!!.beginTransaction()
        transaction.replace(R.id.alert_details_fragment, annotationsFragment!!)
        transaction.commit()
    }

    /**
     * Parses the JSON into an Alert and fills the header views directly, without involving the
     * loader.
     */
    private fun renderAlertJson(json: String){
        val MAPPER = RequestFactory.getMapper()
        try {
            val alertJson = MAPPER.readTree(json)
            val alert = Alert(alertJson)
            var alertDisplayText: String
            val context = this.applicationContext
            val monitorImageView = findViewById<ImageView>(R.id.integration_logo_iv)
            val serviceTextView = findViewById<TextView>(R.id.alert_title_tv)

            alertDisplayText = IncidentUiHelper.getMonitorDisplayName(alert.MONITOR_TYPE)
            // Capitalizes the first letter, so "monitor" becomes "Monitor"; an empty display name
            // would make substring(0, 1) throw.
            alertDisplayText = alertDisplayText.substring(0, 1).uppercase(Locale.US) +
                    alertDisplayText.substring(1) // capitalize first letter of integration
            serviceTextView.text = alertDisplayText
            val monitorIcon = IncidentUiHelper.getMonitorIcon(alert.MONITOR_TYPE.lowercase(Locale.US))
            if (monitorIcon != null) {
                monitorImageView.setImageDrawable(monitorIcon)
            } else {
                monitorImageView.visibility = View.GONE
            }

            val fuzzyTimeTextView = findViewById<TextView>(R.id.fuzzy_time_tv)
            setTextOrEmpty(
                fuzzyTimeTextView,
                IncidentUiHelper.formatRelativeTime(alert.VO_ALERT_RCV_TIME.toLong()))

            // set state color
            var statusColor: Int
            // Problem states map to red, warning to gold, info to gray, and healthy or any
            // unrecognized state to green; states are compared lowercased.
            statusColor = if (TimelineRenderer.AlertState.problemStates.contains(alert.VO_DISPLAY_ALERT_TYPE.lowercase(Locale.US))){
                ContextCompat.getColor(context, R.color.redDark)
            }
            else if (TimelineRenderer.AlertState.warning.name == alert.VO_DISPLAY_ALERT_TYPE.lowercase(Locale.US)) {
                ContextCompat.getColor(context, R.color.accentGold)
            }
            else if (TimelineRenderer.AlertState.info.name == alert.VO_DISPLAY_ALERT_TYPE.lowercase(Locale.US)) {
                ContextCompat.getColor(context, R.color.grayLighter)
            }
            else if(TimelineRenderer.AlertState.healthyStates.contains((alert.VO_DISPLAY_ALERT_TYPE.lowercase(
                    Locale.US)))){
                ContextCompat.getColor(context, R.color.greenDark)
            }
            else{
                ContextCompat.getColor(context, R.color.greenDark)
            }

            // Falls back to SERVICEOUTPUT when there is no display name; if both are null, the !!
            // below throws a NullPointerException, which the IOException catch does not handle.
            val entityDisplayName = if (alert.VO_ENTITY_DISPLAY_NAME != null) {
                alert.VO_ENTITY_DISPLAY_NAME
            } else {
                alert.SERVICEOUTPUT
            }
            val alertTextView = findViewById<TextView>(R.id.alert_description_tv)
            val displayAlertText = alert.VO_DISPLAY_ALERT_TYPE.substring(0, 1)
                .uppercase(Locale.US) + alert.VO_DISPLAY_ALERT_TYPE.substring(1) +
                    ": " + entityDisplayName!!
            // Colors the state word plus the colon: for "warning" the length is 7, so the span
            // covers indices 0 to 8, "Warning:", and leaves the entity name uncolored.
            val colorEnd = alert.VO_DISPLAY_ALERT_TYPE.length + 1
            val coloredText = SpannableString(displayAlertText)
            coloredText.setSpan(
                ForegroundColorSpan(statusColor), 0, colorEnd, 0)
            alertTextView.setText(coloredText)

        } catch (e: IOException) {
            Log.d("JSON", e.toString())
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_alert_details)
        super.onCallSetupHook()

        val toolbar = findViewById<Toolbar>(R.id.alert_details_toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // If alertstring was passed to the activity, just render that. Otherwise do the loader
        if (intent != null && intent.extras != null) {
            alertString = intent.extras!!.getString(alertTemplateTagKey)
            if (alertString != null) {
                renderAlertJson(alertString!!)
            }
            else {
                supportLoaderManager.initLoader(0, null, this)
            }
            // Extras must carry the UUID whenever they exist; a missing key stores null and the !!
            // calls below throw.
            alertUuid = intent.extras!!.getString(alertUuidKey)
        }
        supportActionBar!!.title = getString(R.string.title_alertdetails)

        annotationsFragment = AnnotationListFragment.newInstanceForAlert(alertUuid!!)
        detailsFragment = AlertDetailsFragment.newUuidInstance(alertUuid!!)

        fragmentManager = supportFragmentManager
        val transaction = fragmentManager!!.beginTransaction()
        transaction.replace(R.id.alert_details_fragment, detailsFragment!!)
        transaction.commit()

        detailsRadio = findViewById(R.id.alert_details_rb)
        detailsRadio!!.setOnClickListener { showDetailsFragment(it) }
        annotationsRadio = findViewById(R.id.alert_annotations_rb)
        annotationsRadio!!.setOnClickListener { showAnnotationsFragment(it) }

        // add snackbar
        val snackbarLayout = findViewById<LinearLayout>(R.id.snackbarplaceholder)
        val snackbarTypes =  EnumSet.of(HomeSnackbar.BarType.DEBUG_BAR,
            HomeSnackbar.BarType.CONNECTIVITY_BAR)
        snackbar = HomeSnackbar.FACTORY.create(snackbarLayout,snackbarTypes,this)
        snackbar!!.show()
    }

    // handle toolbar back button
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        return when (item.itemId) {
            android.R.id.home -> {
                // Replaces this activity's own intent with an empty one flagged CLEAR_TOP, then
                // finishes; no result is set for the caller.
                val intent = Intent()
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                setIntent(intent)
                finish()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onResume() {
        super.onResume()
        // Re-runs the cursor query on each resume so the header reflects current rows; on first
        // start this follows the initLoader call in onCreate.
        if (alertString == null) {
            supportLoaderManager.restartLoader(0, null, this)
        }
    }

    override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor?) {

       // Only the first row is used; a null or empty cursor leaves the header untouched.
       if (data?.moveToFirst() == true) {

            val monitorImageView = findViewById<ImageView>(R.id.integration_logo_iv)
            val serviceTextView = findViewById<TextView>(R.id.alert_title_tv)
            val monitorType = data.getString(data.getColumnIndex("monitor_type"))
            var alertDisplayText = IncidentUiHelper.getMonitorDisplayName(monitorType)
            alertDisplayText = (alertDisplayText.substring(0, 1).uppercase(Locale.US) + alertDisplayText.substring(1))
            serviceTextView.text = alertDisplayText
            val monitorIcon = IncidentUiHelper.getMonitorIcon(monitorType.lowercase(Locale.US))
            if (monitorIcon != null) {
                monitorImageView.setImageDrawable(monitorIcon)
            } else {
                monitorImageView.visibility = View.GONE
            }

           val fuzzyTimeTextView = findViewById<TextView>(R.id.fuzzy_time_tv)
           // This path formats last_timestamp with formatTimeAgo, while the JSON path uses
           // formatRelativeTime on the receive time.
           val timeInMillis = data.getLong(data.getColumnIndex("last_timestamp"))
           setTextOrEmpty(
               fuzzyTimeTextView,
               IncidentUiHelper.formatTimeAgo(timeInMillis))

           val currentState = data.getString(data.getColumnIndex("current_state"))

           // Same colors as the JSON path, except that there is no info branch, so an info state
           // falls through to green here.
           val statusColor: Int = if (TimelineRenderer.AlertState.problemStates.contains(
                   currentState.lowercase(Locale.US))
           ) {
               ContextCompat.getColor(applicationContext, R.color.redDark)
           } else if (TimelineRenderer.AlertState.warning.name == currentState.lowercase(Locale.US)) {
               ContextCompat.getColor(applicationContext, R.color.accentGold)
           } else if (TimelineRenderer.AlertState.healthyStates.contains(
                   currentState.lowercase(Locale.US))
           ) {
               ContextCompat.getColor(applicationContext, R.color.greenDark)
           } else {
               ContextCompat.getColor(applicationContext, R.color.greenDark)
           }

           val serviceDetails = StringBuilder()
           val entityDisplayName = data.getString(data.getColumnIndex("service"))
           serviceDetails.append(entityDisplayName)
           val alertTextView = findViewById<TextView>(R.id.alert_description_tv)
           val displayAlertText = currentState.substring(0, 1).uppercase(Locale.US) + currentState.substring(1) +
                   ": " + serviceDetails.toString()
           // Same span rule as renderAlertJson: the state's length plus one colors the state word
           // and its colon.
           val colorEnd = currentState.length + 1
           val coloredText = SpannableString(displayAlertText)
           coloredText.setSpan(ForegroundColorSpan(statusColor), 0, colorEnd, 0)
           alertTextView.text = coloredText
        }
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        val selection = "last_uuid = ? "
        // Selects rows by last_uuid with all columns in default order; alertUuid must be non-null
        // when the loader is created.
        val selectionArgs = arrayOf(alertUuid!!)
        return CursorLoader(applicationContext, DataContract.EntitiesColumns.CONTENT_URI,
            null, selection, selectionArgs, null)
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {

    }

    /**
     * Returns true without inflating a menu or calling the superclass.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return true
    }


    override fun onBackPressed() {
       // Back is handled entirely by navigateBack; the superclass onBackPressed is not called.
       navigateBack()
    }

    /**
     * Null and empty text both end up as an empty string in the view.
     */
    private fun setTextOrEmpty(textView: TextView, text: String?) {
        if (!TextUtils.isEmpty(text)) {
            textView.text = text
        } else {
            textView.text = ""
        }
    }

    companion object {
        private val alertTemplateTagKey = "com.quabero.androidclient.AlertDetailActivity.ALERT_TEMPLATE_TAG_KEY"
        private val alertUuidKey =
            "com.quabero.androidclient.AlertDetailActivity.ALERT_UUID_KEY"
        /**
         * These getters expose the private keys so launching code can fill the intent this
         * activity reads.
         */
        fun getAlertTemplateTagKey():String{ return alertTemplateTagKey}
        fun getAlertUuidKey(): String { return alertUuidKey}
    }
}
