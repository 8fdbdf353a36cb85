package com.quabero.androidclient

import app.activation.BridgeStateCache
import app.activation.ConferenceBridgeRepository
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import com.google.android.material.textfield.TextInputLayout
import com.quabero.androidclient.networking.rest.IncidentConferenceBridgeInfo
import app.common.IncidentUiHelper
import app.common.KeyboardVisibility
import app.dialogs.ConferenceBridgeDialog
import app.dialogs.ProgressDialogFragment
import app.dialogs.ToastHelper
import org.slf4j.LoggerFactory
import retrofit2.Response

class ConferenceBridgeCreateActivity : BaseActivity() {

    /**
     * Assigned in readIntentExtras during onCreate, so it must be set before createBridge or
     * showSuccessDialog read it.
     */
    private lateinit var incidentId: String
    private var startButton: Button? = null
    private var urlEditText: EditText? = null
    private var urlLayout: TextInputLayout? = null
    private var phoneEditText: EditText? = null
    private var phoneLayout: TextInputLayout? = null
    private var notesEditText: EditText? = null
    private var notesLayout: TextInputLayout? = null
    /**
     * Chooses the path on Start: true stores the info locally and finishes, false sends it to the
     * repository.
     */
    private var fromAddRespondersOrMic = false

    /**
     * Built on first use, so getString runs once the activity exists; the same instance is shown
     * in createBridge and dismissed in both repository callbacks.
     */
    private val creatingDialogLazy = lazy {
        val creatingConfBridgeStr = getString(R.string.creating_conf_bridge)
        ProgressDialogFragment(creatingConfBridgeStr)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_conference_bridge_create)
        val toolbar = findViewById<View>(R.id.conf_bridge_create_toolbar) as? Toolbar
        setSupportActionBar(toolbar)
        startButton = findViewById<View>(R.id.start_conf_bridge_btn) as? Button
        phoneEditText = findViewById<View>(R.id.number_et) as? EditText
        urlEditText = findViewById<View>(R.id.url_et) as? EditText
        notesEditText = findViewById<View>(R.id.notes_et) as? EditText
        readIntentExtras()
        attachFocusListeners()
        attachStartListener()
        addTextWatchers()
    }

    private fun addTextWatchers() {
        urlEditText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                updateStartButtonState()
            }

            override fun afterTextChanged(s: Editable?) {}
        })

        phoneEditText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                updateStartButtonState()
            }

            override fun afterTextChanged(s: Editable?) {}
        })
    }

    private fun updateStartButtonState() {
        // Only emptiness is tested, so a field holding just spaces still counts as filled and
        // enables Start.
        val hasUrl = !urlEditText?.text.isNullOrEmpty()
        val hasPhone = !phoneEditText?.text.isNullOrEmpty()
        startButton?.isEnabled = hasUrl || hasPhone
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        hideMenuItems()
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Every menu item, including the up arrow enabled in readIntentExtras, goes through
        // onBackPressed, so the result is RESULT_CANCELED.
        onBackPressed()
        return true
    }

    private fun attachStartListener() {
        startButton?.setOnClickListener { onStartClicked(it) }
    }

    private fun onStartClicked(view: View) {
        // A non-empty URL must start with http:// or https://
        val url = urlEditText?.text
        if (!url.isNullOrEmpty()) {
            if (!url.startsWith("http://", ignoreCase = true) &&
                !url.startsWith("https://", ignoreCase = true)
            ) {
                showNoHttpDialog()
                return
            }
        }
        if (fromAddRespondersOrMic) {
            completeCreation()
        } else {
            createBridge()
        }
    }

    private fun createBridge() {
        // Disabled while the request runs so a second tap cannot send it again; only the error
        // callback turns it back on.
        startButton?.isEnabled = false
        val creatingDialog = creatingDialog
        creatingDialog.show(supportFragmentManager, "CREATING_CONF_BRIDGE_DIALOG_TAG")
        val incidentConferenceBridgeInfo = buildBridgeInfo()
        // The error lambda undoes the busy state and shows the message; on success, showSuccess
        // dismisses the dialog but leaves Start disabled.
        ConferenceBridgeRepository.updateConferenceBridge(
            incidentId,
            incidentConferenceBridgeInfo,
            { errorText: String? ->
                LOG.debug(errorText ?: "error attaching conference bridge info")
                this.creatingDialog.dismiss()
                startButton?.isEnabled = true
                showError(errorText)
            },
            ::showSuccess
        )
    }

    private fun buildBridgeInfo(): IncidentConferenceBridgeInfo {
        // Each empty field becomes null, so the info carries only what the user filled in; the
        // fourth constructor argument is always null here.
        val url = urlEditText?.text.toString().takeIf { it.isNotEmpty() }
        val phone = phoneEditText?.text.toString().takeIf { it.isNotEmpty() }
        val notes = notesEditText?.text.toString().takeIf { it.isNotEmpty() }
        return IncidentConferenceBridgeInfo(url, phone, notes, null)
    }

    private val creatingDialog: ProgressDialogFragment
        get() = creatingDialogLazy.value

    private fun completeCreation() {
        KeyboardVisibility.hideKeyboard(this)
        // No request is made on this path; the caller reads the cache after getting RESULT_OK.
        BridgeStateCache.conferenceBridgeInfo = buildBridgeInfo()
        setResult(RESULT_OK)
        finish()
    }

    private fun showError(errorText: String?) {
        // Repository callbacks can arrive after the user has left, so no dialog is shown on a
        // finishing or destroyed activity.
        if (!isFinishing && !isDestroyed) {
            val titleStr: String = getString(R.string.error)
            // The server's text takes priority, and the generic string is used only when errorText
            // is null.
            val message = errorText
                ?: getString(
                    R.string.error_attaching_conf_bridge
                )
            IncidentUiHelper.showOkDialog(this, titleStr, message)
        }
    }

    private fun showSuccess(incidentConferenceBridgeInfo: Response<IncidentConferenceBridgeInfo>) {
        LOG.debug(
            incidentConferenceBridgeInfo.body()?.toString() ?: "Empty successful response"
        )
        creatingDialog.dismiss()
        // The flags come from the response body, not from the local fields; a null body makes both
        // false.
        val hasUrl = !incidentConferenceBridgeInfo.body()?.url.isNullOrEmpty()
        val hasPhone = !incidentConferenceBridgeInfo.body()?.phone.isNullOrEmpty()
        showSuccessDialog(hasUrl, hasPhone)
    }

    private fun showSuccessDialog(hasUrl: Boolean, hasPhone: Boolean) {
        val title = getString(R.string.conference_bridge_added)
        val messageTemplate = getString(R.string.conf_bridge_create_message)
        // The template's placeholder is filled with incidentId, which is an empty string if the
        // extra was missing.
        val message = String.format(messageTemplate, incidentId)

        val dialog = ConferenceBridgeDialog(
            title,
            message,
            hasUrl,
            hasPhone,
            {
                // The link opened is the text still in the URL field, not the URL returned by the
                // server.
                val openIntent = Intent(Intent.ACTION_VIEW)
                openIntent.data =
                    Uri.parse(urlEditText?.text.toString())
                // When no installed app can handle the view intent, a toast is shown instead of
                // starting one.
                if (openIntent.resolveActivity(packageManager) != null) {
                    this.startActivity(openIntent)
                } else {
                    ToastHelper.makeToast(this, "No Application Installed To Handle Request.", Toast.LENGTH_SHORT).show()
                }
            },
            {
                // Dials the text still in the phone field, like the URL action above.
                callPhone(
                    phoneEditText?.text.toString()
                )
            },
            {
                // The done action is what ends the activity with RESULT_OK on the network path.
                setResult(RESULT_OK)
                finish()
            }
        )
        // Same lifecycle guard as showError, since this runs from the repository callback.
        if (!isFinishing && !isDestroyed) {
            dialog.show(
                supportFragmentManager,
                "com.quabero.androidclient.widgets.dialogs.CreateConfBridgeSuccessDialogFragment"
            )
        }
    }

    private fun attachFocusListeners() {
        urlEditText?.setOnFocusChangeListener { v, hasFocus -> updateUrlHint(v, hasFocus) }
        phoneEditText?.setOnFocusChangeListener { v, hasFocus -> updatePhoneHint(v, hasFocus) }
        notesEditText?.setOnFocusChangeListener { v, hasFocus -> updateNotesHint(v, hasFocus) }
        // The URL field takes focus when the screen opens.
        urlEditText?.requestFocus()
    }

    private fun updateUrlHint(v: View, hasFocus: Boolean) {
        if (hasFocus) {
            urlLayout?.hint = getString(R.string.url)
        } else {
            val text = urlEditText?.text
            if (text.isNullOrEmpty()) {
                urlLayout?.hint = getString(R.string.paste_url_hint)
            } else {
                urlLayout?.hint = getString(R.string.url)
            }
        }
    }

    private fun updatePhoneHint(v: View, hasFocus: Boolean) {
        if (hasFocus) {
            phoneLayout?.hint = getString(R.string.phone_number)
        } else {
            val text = phoneEditText?.text
            if (text.isNullOrEmpty()) {
                phoneLayout?.hint = getString(R.string.enter_phone_number_hint)
            } else {
                phoneLayout?.hint = getString(R.string.phone_number)
            }
        }
    }

    private fun updateNotesHint(v: View, hasFocus: Boolean) {
        if (hasFocus) {
            notesLayout?.hint = getString(R.string.notes)
        } else {
            val text = notesEditText?.text
            if (text.isNullOrEmpty()) {
                notesLayout?.hint = getString(R.string.add_notes_hint)
            } else {
                notesLayout?.hint = getString(R.string.notes)
            }
        }
    }

    private fun readIntentExtras() {
        val actionbar = supportActionBar
        actionbar?.setDisplayHomeAsUpEnabled(true)
        // Start begins disabled until a text watcher sees a URL or phone entry.
        startButton?.isEnabled = false
        val intent = intent
        // A missing extra yields an empty string, not a crash on the lateinit field.
        incidentId = intent?.extras?.getString("incident_id") ?: ""
        fromAddRespondersOrMic =
            intent?.extras?.getBoolean("from_add_responders_or_mic") ?: false
        if (fromAddRespondersOrMic) {
            // On the local path no request is sent, so the button is labelled Next instead.
            startButton?.text = getString(R.string.next)
        }
    }

    override fun onBackPressed() {
        KeyboardVisibility.hideKeyboard(this)
        // Back always reports RESULT_CANCELED, so the caller ignores any cached info from earlier
        // entries.
        setResult(RESULT_CANCELED)
        supportFinishAfterTransition()
    }

    private fun showNoHttpDialog() {
        // Title, message and OK label are read through getStringOrDefault and passed to
        // showErrorDialog with this dialog's tag.
        val title = IncidentUiHelper.getStringOrDefault(
            this,
            R.string.error
        )
        val message = IncidentUiHelper.getStringOrDefault(
            this,
            R.string.url_error
        )
        val positive = IncidentUiHelper.getStringOrDefault(
            this,
            R.string.dialog_positive_ok
        )
        val negative = ""
        val neutral = ""
        showErrorDialog("NO_HTTP_DIALOG_TAG", title, message, positive, negative, neutral)
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(ConferenceBridgeCreateActivity::class.java)
    }
}
