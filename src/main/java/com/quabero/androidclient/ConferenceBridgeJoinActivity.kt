/*
 * Shows the conference bridge details for one incident and lets the user open its URL or dial its
 * phone number. onCreate binds the views and then calls setUpUi, which reads the incident id, sets
 * the title and puts the screen in a loading state. Only after that does fetchBridgeInfo ask
 * ConferenceBridgeRepository for the bridge, because the request needs incidentId. On success the
 * details and the join button appear and showBridgeInfo fills or hides each row; on failure an
 * error dialog closes the screen.
 */
package com.quabero.androidclient

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import app.common.IncidentUiHelper
import com.quabero.androidclient.networking.rest.IncidentConferenceBridgeInfo
import com.quabero.androidclient.widgets.VOButton
import app.activation.ConferenceBridgeRepository
import org.slf4j.LoggerFactory

class ConferenceBridgeJoinActivity : BaseActivity() {
    private var progressBar: ProgressBar? = null
    private var detailsContainer: LinearLayout? = null
    private var joinButton: VOButton? = null
    private var urlTv: TextView? = null
    private var urlContainer: LinearLayout? = null
    private var phoneTv: TextView? = null
    private var phoneContainer: LinearLayout? = null
    private var notesTv: TextView? = null
    private var notesContainer: LinearLayout? = null
    /**
     * Set in setUpUi and read by fetchBridgeInfo and by the join dialog, so setUpUi must run
     * before either of them.
     */
    private lateinit var incidentId: String

    companion object {
        private val LOG = LoggerFactory.getLogger(ConferenceBridgeJoinActivity::class.java)
    }

    private fun setUpUi() {
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val extras = intent?.extras
        // A missing extra becomes an empty string, so the title and the fetch still run with an
        // empty id.
        incidentId = extras?.getString("incident_id") ?: ""
        supportActionBar?.title = String.format(getString(R.string.conference_bridge_title), incidentId)
        // This is the loading state: the details and the button stay hidden until a successful
        // fetch shows them.
        detailsContainer?.visibility = View.GONE
        joinButton?.visibility = View.GONE
        progressBar?.visibility = View.VISIBLE
        joinButton?.setOnClickListener {view ->
            val title = when {
                // The title uses the same priority as the confirm action below: a non-empty URL
                // wins over a phone number, and the default title is used only when both are
                // empty.
                !urlTv?.text.isNullOrEmpty() -> getString(R.string.conf_bridge_dialog_title_url)
                !phoneTv?.text.isNullOrEmpty() -> getString(R.string.conf_bridge_dialog_title_call)
                else -> getString(R.string.conf_bridge_dialog_title_default)
            }
            val msg = String.format(getString(R.string.conf_bridge_dialog_msg), incidentId)
            // The first lambda runs when the user confirms. The second runs on cancel and does
            // nothing.
            val dialog = IncidentUiHelper.createConfirmDialog(this, title, msg, {
                if (!urlTv?.text.isNullOrEmpty()) {
                    // launch url
                    val intent = Intent(Intent.ACTION_VIEW)
                    // Uri.parse does not validate the text. If no app can handle the intent,
                    // startActivity throws ActivityNotFoundException, and the catch turns that
                    // into a toast.
                    intent.data = Uri.parse(urlTv?.text.toString())
                    try {
                        startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        Toast.makeText(this, getString(R.string.conf_bridge_error_bad_url_short), Toast.LENGTH_LONG).show()
                    }
                } else if (!phoneTv?.text.isNullOrEmpty()) {
                    // call number
                    callPhone(phoneTv?.text.toString())
                }
            },{

            }, okTextRes = R.string.join)

            // Colors are set in the show listener because AlertDialog.getButton returns null until
            // the dialog has been shown.
            dialog.setOnShowListener { dialogInterface ->
                // set the colors for the buttons
                dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(
                    ContextCompat.getColor(this, R.color.tealMain))
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(
                    ContextCompat.getColor(this, R.color.redMain))
            }
            dialog.show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_conference_bridge_join)
        setSupportActionBar(findViewById<View>(R.id.conf_bridge_join_toolbar) as? Toolbar)
        progressBar = findViewById<View>(R.id.progressBar) as? ProgressBar
        detailsContainer = findViewById<View>(R.id.conf_bridge_details_container) as? LinearLayout
        joinButton = findViewById<View>(R.id.join_btn) as? VOButton
        urlTv = findViewById(R.id.url_tv)
        urlContainer = findViewById(R.id.url_container)
        phoneTv = findViewById(R.id.phone_tv)
        phoneContainer = findViewById(R.id.phone_container)
        notesTv = findViewById(R.id.notes_tv)
        notesContainer = findViewById(R.id.notes_container)
        setUpUi()
        // Must come after setUpUi, which sets incidentId.
        fetchBridgeInfo()
    }

    private fun fetchBridgeInfo() {

        ConferenceBridgeRepository.fetchConferenceBridge(
            incidentId,
            { errorMessage ->
                LOG.debug(errorMessage ?: "error fetching conference bridge info")
                showError()
            },
            { bridgeInfo ->
                LOG.debug(bridgeInfo.toString())
                // Reverses the loading state set in setUpUi.
                joinButton?.visibility = View.VISIBLE
                progressBar?.visibility = View.GONE
                detailsContainer?.visibility = View.VISIBLE
                showBridgeInfo(bridgeInfo)
            }
        )
    }

    /**
     * Each of url, phone and notes is handled the same way: if it is empty, its row is hidden and
     * its text view is left empty, which the join handler relies on. A null bridgeInfo changes
     * nothing, so the rows stay as laid out but empty.
     */
    private fun showBridgeInfo(bridgeInfo: IncidentConferenceBridgeInfo?) {
        bridgeInfo?.let { it ->
            if (it.url.isNullOrEmpty()) {
                urlContainer?.visibility = View.GONE
            } else {
                urlTv?.text = it.url
            }
            if (it.phone.isNullOrEmpty()) {
                phoneContainer?.visibility = View.GONE
            } else {
                phoneTv?.text = it.phone
            }
            if (it.notes.isNullOrEmpty()) {
                notesContainer?.visibility = View.GONE
            } else {
                notesTv?.text = it.notes
            }
        }
    }

    private fun showError() {
        progressBar?.visibility = View.GONE
        // Skips the dialog when the activity is already going away. The progress bar is still
        // hidden.
        if (isFinishing || isDestroyed) {
            return
        }
        // Pressing OK calls finish(), so a failed fetch always leaves the screen.
        IncidentUiHelper.showOkDialog(this, getString(R.string.error),
            getString(R.string.error_fetching_conf_bridge), { finish() })
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        // The inherited menu is built and then hideMenuItems hides its items.
        hideMenuItems()
        return true
    }

    /**
     * Every item, including the toolbar up arrow, is handled as a back press.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Back goes through navigateBack instead of the default finish.
     */
    override fun onBackPressed() {
        navigateBack()
    }
}
