/*
 * Runs the phone-verification step of activation. On view creation it picks the contact method
 * from saved state, arguments or the persisted activation step. It then either submits a
 * notification policy at once or asks the server to text a code. Incoming SMS is read through the
 * SMS user consent flow, and a four-digit code is pulled into the field. The text watcher sends
 * any four-digit entry for verification using the attempt id from the send request. A verified
 * code leads to a policy update, and a successful update starts a dismiss transition. Navigation
 * is held in dismissAction, which runs only when the motion layout finishes that dismiss
 * transition.
 */
package com.quabero.androidclient.activation

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.motion.widget.MotionLayout

import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.quabero.androidclient.R
import com.quabero.androidclient.activation.model.ActivationStep
import com.quabero.androidclient.networking.rest.VerifyContactMethodResponse
import com.quabero.androidclient.networking.rest.VerifyPayload
import com.quabero.androidclient.networking.rest.VerifyPayloadCode
import com.quabero.androidclient.networking.rest.json.ContactMethod
import com.quabero.androidclient.networking.rest.json.Policy

import app.activation.ActivationManager
import app.activation.PersonalPagingPolicies
import app.activation.QuabeRoContacts
import app.activation.onTransitionFinished
import app.common.BundleStore
import app.common.requestFocusAndShowKeyboard
import app.common.KeyboardVisibility
import app.roster.UserPrefs
import app.teams.BaseCursorFragment

import onboarding.NotifyOption
import onboarding.SetupStep

import java.util.regex.Pattern

import org.slf4j.LoggerFactory

import retrofit2.Call

class ActivationVerifyPhoneFragment : BaseCursorFragment() {

    companion object {
        private val logger = LoggerFactory.getLogger(ActivationVerifyPhoneFragment::class.java)

        // Request code of the SMS user consent screen
        private const val CONSENT_INTENT_REQUEST = 2
    }

    private lateinit var verifyEditText: EditText
    private lateinit var resendCodeButton: Button
    private lateinit var didNotGetCodeButton: Button
    private lateinit var motionLayout: MotionLayout
    /**
     * Run by the transition listener when the dismiss state is reached; each dismissWithAction
     * call replaces it, so only the latest action survives.
     */
    private var dismissAction: (() -> Unit)? = null
    /**
     * Read from arguments in onCreateView; when true no code is requested, and the end transition
     * skips the button fade-in and keyboard focus.
     */
    private var skipVerify = false

    private var contactMethod: ContactMethod? = null
    /**
     * Filled only by the send-code response; verifyCode returns early while it is null, so a code
     * typed before that response arrives is dropped.
     */
    private var attemptId: String? = null

    private val smsReceiver = object : BroadcastReceiver() {
        // Set after registerReceiver; stopSmsListening reads it but never clears it, so repeated
        // unregistration is absorbed by that method's IllegalArgumentException catch.
        var registered = false

        override fun onReceive(context: Context, intent: Intent) {
            logger.debug("onReceive called! $intent")
            if (SmsRetriever.SMS_RETRIEVED_ACTION == intent.action) {
                // The status extra is cast without a null check; status codes other than SUCCESS
                // and TIMEOUT fall through with no action.
                when ((intent.extras?.get(SmsRetriever.EXTRA_STATUS) as Status).statusCode) {
                    CommonStatusCodes.SUCCESS -> {
                        // Get consent intent
                        val consentIntent = intent.extras?.getParcelable<Intent>(SmsRetriever.EXTRA_CONSENT_INTENT)
                        try {
                            // Start activity to show consent dialog to user
                            logger.debug("Started Activity For Result")
                            // Returns when the fragment is no longer attached, since starting the
                            // consent screen needs a host.
                            this@ActivationVerifyPhoneFragment.context ?: return
                            // The user's answer comes back through onActivityResult under
                            // CONSENT_INTENT_REQUEST.
                            startActivityForResult(consentIntent!!, CONSENT_INTENT_REQUEST)
                        } catch (e: ActivityNotFoundException) {
                        }
                    }
                    CommonStatusCodes.TIMEOUT -> {
                        // Time out occurred
                        logger.debug("Consent Timeout")
                    }
                }
            }
        }
    }

    /**
     * Lazy so the same listener instance is both added in onCreateView and removed in
     * finishVerifyStep; removal needs the identical object.
     */
    private val globalLayoutListenerLazy by lazy {
        ViewTreeObserver.OnGlobalLayoutListener {
            // Removes itself in finishVerifyStep, so the step is persisted once per created view.
            finishVerifyStep()
        }
    }

    private val focusChangeListener = View.OnFocusChangeListener { view: View, hasFocus: Boolean ->
        onEditFocusChanged(view, hasFocus)
    }

    /**
     * Shows a bottom sheet with 2 options (Skip or New Phone).
     */
    private fun showVerifyErrorsSheet() {
        // Nothing is shown when the host is not an ActivationActivity.
        val localActivity = getActivationActivity() ?: return

        val bottomSheetDialog = BottomSheetDialog(localActivity)
        val bottomSheetDialogView =
            localActivity.layoutInflater.inflate(R.layout.bottom_sheet_activation_verify_errors, null)

        // Wire up Skip Option
        bottomSheetDialogView.findViewById<LinearLayout?>(R.id.skip_option)?.setOnClickListener { skipOptionView ->
            onSkipOptionClicked(bottomSheetDialog, skipOptionView)
        }

        // Wire up New Phone Option
        bottomSheetDialogView.findViewById<LinearLayout?>(R.id.new_phone_option)?.setOnClickListener { addPhoneOptionView ->
            onNewPhoneOptionClicked(bottomSheetDialog, addPhoneOptionView)
        }

        bottomSheetDialog.setContentView(bottomSheetDialogView)
        bottomSheetDialog.show()
    }

    /**
     * Dismiss the dialog, stop SMS listening and proceed with the selected option
     */
    private fun onSkipOptionClicked(bottomSheetDialog: BottomSheetDialog, skipOptionView: View) {
        bottomSheetDialog.dismiss()
        stopSmsListening()

        // Outcome depends on the selected option: option one is switched to skip and the policy
        // submitted, option two navigates to adding a contact, anything else does nothing.
        proceedWithSelectedOption()
    }

    /**
     * Dismiss the dialog and navigate back to Add Phone screen
     */
    private fun onNewPhoneOptionClicked(bottomSheetDialog: BottomSheetDialog, addPhoneOptionView: View) {
        bottomSheetDialog.dismiss()

        // Listening stops only after the 300 ms dismiss transition ends, so the receiver stays
        // registered during the animation.
        dismissWithAction {
            stopSmsListening()
            getActivationActivity()?.navigateTo(SetupStep.SETUP_PHONE)
        }
    }

    private fun fadeInButtons() {
        // Fades to full opacity over 500 ms and clears any listener left on the view's shared
        // animator.
        didNotGetCodeButton.animate()?.run {
            alpha(1f)
            duration = 500
            setListener(null)
        }

        resendCodeButton.animate()?.run {
            alpha(1f)
            duration = 500
            setListener(null)
        }
    }

    private fun startSmsListening() {
        val localActivity = getActivationActivity() ?: return
        val googleApiAvailability = GoogleApiAvailability.getInstance()
        val result = googleApiAvailability.isGooglePlayServicesAvailable(localActivity)

        // Without Play services reporting SUCCESS no listening starts and the code must be typed
        // by hand.
        if (result == ConnectionResult.SUCCESS) {
            // Logic to Start Listening to SMS in Order to Automatically Auto-fill SMS Verification Code
            logger.debug("Started SMS listening")
            SmsRetriever
                .getClient(localActivity).startSmsUserConsent(null)

            val intentFilter = IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION)

            // Unregisters first so repeated calls, such as each resend, do not leave a second
            // registration.
            stopSmsListening()

            // SEND_PERMISSION limits the receiver to broadcasts from senders holding the Play
            // services permission.
            localActivity.registerReceiver(smsReceiver, intentFilter, SmsRetriever.SEND_PERMISSION, null)
            smsReceiver.registered = true
        }
    }

    private fun proceedWithSelectedOption() {
        val activationActivity = getActivationActivity()
        when (activationActivity?.selectedOption) {
            NotifyOption.OptionOneNotificationCall -> {
                // Update Policy
                getActivationActivity()?.selectedOption = NotifyOption.OptionThreeSkip
                getActivationActivity()?.showAnimationDialog(getStringOr(R.string.setting_up_notifications, "Setting up notifications…"))
                submitPolicy()
            }
            NotifyOption.OptionTwoTextCall -> {
                dismissWithAction {
                    getActivationActivity()?.navigateTo(SetupStep.ADD_VO_CONTACT)
                }
            }
            else -> {
                return
            }
        }
    }

    private fun stopSmsListening() {
        if (smsReceiver.registered) {
            try {
                getActivationActivity()?.unregisterReceiver(smsReceiver)
                logger.debug("Unregistering SMS listening")
            } catch (i: IllegalArgumentException) {
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The bundle is also handed to BundleStore under KEY_BUNDLE_SAVE, and onCreateView
        // restores from there, not from savedInstanceState.
        outState.putParcelable("KEY_CONTACT_METHOD", contactMethod)
        BundleStore.putBundle("KEY_BUNDLE_SAVE", outState)
    }

    override fun onDestroyView() {
        // Unregisters while the activity is still reachable, before the view is torn down.
        stopSmsListening()
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Runs after onCreateView, so the lateinit views are already bound.
        setupTextWatcher()
        bindButtonListeners()
        verifyEditText.onFocusChangeListener = focusChangeListener
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        logger.debug("Received onActivityResult: $requestCode, $resultCode, $data")

        // Only a consent result that the user accepted, with data, is used.
        if (requestCode == CONSENT_INTENT_REQUEST && resultCode == Activity.RESULT_OK && data != null) {
            // Get SMS message content
            val message = data.getStringExtra(
                SmsRetriever.EXTRA_SMS_MESSAGE
            )
            message?.let {
                logger.debug("Received onActivityResult For EXTRA SMS MESSAGE")

                // Takes the first four consecutive digits anywhere: "Your code 1234 expires in 10
                // minutes" gives 1234, and "Code 98765" gives 9876. Setting the text fires the
                // text watcher, which submits it.
                val patternObject = Pattern.compile("[0-9]{4}")
                val matcher = patternObject.matcher(it)
                when {
                    matcher.find() -> {
                        val code = matcher.group()
                        code?.let {
                            verifyEditText.setText(code)
                        }
                    }
                    it.length == 4 -> {
                        verifyEditText.setText(
                            it.substring(
                                it.length - 4,
                                it.length
                            )
                        )
                    }
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.activation_verify_phone_fragment, container, false)
        // The first layout pass persists the step through finishVerifyStep.
        view.viewTreeObserver?.addOnGlobalLayoutListener(globalLayoutListenerLazy)

        verifyEditText = view.findViewById(R.id.verify_et)
        resendCodeButton = view.findViewById(R.id.resend_code_btn)
        didNotGetCodeButton = view.findViewById(R.id.did_not_get_code_btn)
        motionLayout = view.findViewById(R.id.motionLayout)

        // Restore Saved Contact Method instance State if possible
        BundleStore.takeBundle("KEY_BUNDLE_SAVE")?.getParcelable<ContactMethod>("KEY_CONTACT_METHOD")?.let {
            contactMethod = it
        }

        // Prioritize contact method in arguments
        arguments?.getParcelable<ContactMethod>("KEY_CONTACT_METHOD")?.let {
            contactMethod = it
        }

        // Restore State Start
        val activationStep = ActivationManager.loadActivationStep()
        // Runs last, so a persisted verify step overrides both the saved bundle and the arguments;
        // it also restores the selected option.
        activationStep.asVerifyPhone()?.let { verifyPhone ->
            contactMethod = verifyPhone.userInfo.contactMethod
            getActivationActivity()?.selectedOption = verifyPhone.userInfo.selection
        }

        // The request starts here in onCreateView, before the entry transition has played.
        skipVerify = arguments?.getBoolean("KEY_SHOULD_CREATE_POLICY_SKIPPING_VERIFY") ?: false
        if (skipVerify) {
            getActivationActivity()?.showAnimationDialog(getString(R.string.verifying))
            submitPolicy()
        } else {
            // Sends nothing when no contact method id is known.
            sendVerificationCode()
        }

        view.findViewById<TextView>(R.id.sub_header)?.let { subHeaderTextView ->
            val textSentToString = getStringOr(
                R.string.text_sent_to_w_number,
                "Text Message Sent to:\n${contactMethod?.value}"
            )
            // The contact value fills the format placeholder; a null value is formatted as "null".
            subHeaderTextView.text = String.format(textSentToString, contactMethod?.value)
        }

        motionLayout?.onTransitionFinished { id ->
            when (id) {
                // Reached only through dismissWithAction, which runs the stored navigation.
                R.id.dismiss -> {
                    dismissAction?.invoke()
                }
                // End of the entry transition started below.
                R.id.end -> {
                    if (!skipVerify) {
                        scheduleButtonFadeIn()

                        // Focus and keyboard come 250 ms after the entry finishes.
                        Handler().postDelayed({
                            verifyEditText.requestFocusAndShowKeyboard()
                        }, 250)
                    }
                }
            }
        }

        // Plays the entry animation; its end triggers the listener above.
        motionLayout?.transitionToEnd()

        return view
    }

    private fun finishVerifyStep() {
        // Persist Contact Method (if possible)
        contactMethod?.let {
            // Defaults to option one when there is no host or no selection.
            val selection = getActivationActivity()?.selectedOption ?: NotifyOption.OptionOneNotificationCall
            val userInfo = ActivationStep.VerifyPhoneNumber.UserInfo(
                contactMethod = it,
                selection = selection
            )
            val verifyStep = ActivationStep.VerifyPhoneNumber(userInfo)
            // Read back by ActivationManager.loadActivationStep in onCreateView when the fragment
            // is recreated.
            ActivationManager.saveActivationStep(verifyStep)
        }

        view?.viewTreeObserver?.removeOnGlobalLayoutListener(globalLayoutListenerLazy)
    }

    private fun scheduleButtonFadeIn() {
        Handler().postDelayed({
            // Resend and help buttons appear 5 seconds after the entry animation ends.
            fadeInButtons()
        }, 5_000)
    }

    private fun bindButtonListeners() {
        resendCodeButton.setOnClickListener { view -> onResendClicked(view) }
        didNotGetCodeButton.setOnClickListener { view -> onDidNotGetCodeClicked(view) }
    }

    private fun onResendClicked(view: View) {
        // A new attempt id replaces the old one when the response arrives; the toast shows
        // whatever the request's outcome.
        sendVerificationCode()

        getActivationActivity()?.let {
            Toast.makeText(it, it.getString(R.string.code_resent), Toast.LENGTH_SHORT).apply {
                // Top-centred with a 40 pixel vertical offset.
                setGravity(Gravity.TOP or Gravity.CENTER_HORIZONTAL, 0, 40)
                show()
            }
        }
    }

    private fun onDidNotGetCodeClicked(view: View) {
        showVerifyErrorsSheet()
    }

    private fun onEditFocusChanged(view: View, hasFocus: Boolean) {
        if (hasFocus) {
            // The hint is hidden while focused and restored on blur.
            verifyEditText.hint = ""
        } else {
            verifyEditText.setHint(R.string.code_goes_here)
        }
    }

    private fun setupTextWatcher() {
        verifyEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                // Verifies only text that is all digits and exactly four long: "1234" is sent,
                // while "123" or "12a4" is ignored. Each edit that reaches four digits sends
                // again.
                if (TextUtils.isDigitsOnly(verifyEditText.text.toString())) {
                    if (verifyEditText.text.toString().length == 4) {
                        getActivationActivity()?.let {
                            KeyboardVisibility.hideKeyboard(it)
                        }
                        verifyCode(verifyEditText.text.toString())
                    }
                }
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) = Unit

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) = Unit
        })
    }

    private fun submitPolicy() {
        val policy = buildPolicy()

        // Updates the "primary-paging-policy"; an unsuccessful response or a failure only closes
        // the animation dialog, with no error shown.
        PersonalPagingPolicies.updatePolicy("primary-paging-policy", policy, getActivationActivity(), UserPrefs.username, { call, response ->
            if (response.isSuccessful) {
                requestDismissAndShowSummary()
            } else {
                getActivationActivity()?.dismissAnimationDialog()
            }
        }, { _, _ ->
            getActivationActivity()?.dismissAnimationDialog()
        })
    }

    private fun verifyCode(code: String) {
        val activityLocal = getActivationActivity() ?: return
        // Returns silently, with no dialog, until a send-code response has supplied an attempt id.
        val attemptLocal = attemptId ?: return

        activityLocal.showAnimationDialog(activityLocal.getString(R.string.verifying))

        val vo = VerifyPayloadCode(code = code, attempt_id = attemptLocal)
        // A missing contact id is sent as 0. Success needs both an HTTP success and the body
        // status "verified"; anything else shows the error dialog.
        QuabeRoContacts.sendVerificationCode2(
            forUserID = UserPrefs.username,
            type = "phone",
            id = contactMethod?.id ?: 0,
            verify = vo,
            activity = activityLocal.parent,
            success = { _, response ->
                val body = response.body()

                if (response.isSuccessful && body?.status == "verified") {
                    submitPolicy()
                } else {
                    getActivationActivity()?.dismissAnimationDialog()
                    getActivationActivity()?.showErrorDialog(
                        message = getStringOr(R.string.error_failed_to_verify, "There was an issue verifying your contact method.")
                    )
                }
            },
            failure = { call, throwable ->
                getActivationActivity()?.dismissAnimationDialog()
            }
        )
    }

    private fun buildPolicy(): Policy {
        // Option one and option two build from the contact id; any other value, including a
        // missing host, yields the skip policy.
        return when (getActivationActivity()?.selectedOption) {
            NotifyOption.OptionOneNotificationCall -> {
                Policy.makeActivationOptionOne(contactMethod?.id)
            }
            NotifyOption.OptionTwoTextCall -> {
                Policy.makeActivationOptionTwo(contactMethod?.id)
            }
            else -> {
                Policy.makeActivationOptionSkip()
            }
        }
    }

    private fun sendVerificationCode() {
        // Without a contact id neither listening nor the request starts.
        val contactId = contactMethod?.id ?: return

        // Listening begins before the request is sent, so a quickly arriving SMS can still be
        // caught.
        startSmsListening()
        QuabeRoContacts.verifyContactMethod2(
            forUserID = UserPrefs.username,
            type = "phone",
            id = contactId,
            verify = VerifyPayload("phone"),
            activity = getActivationActivity(),
            success = { call, response ->
                attemptId = response.body()?.attempt_id
            },
            failure = IgnoreFailureCallback
        )
    }

    /**
     * Failures of the send request are ignored, leaving attemptId as it was.
     */
    private object IgnoreFailureCallback : (Call<VerifyContactMethodResponse>, Throwable) -> Unit {
        override fun invoke(p1: Call<VerifyContactMethodResponse>, p2: Throwable) = Unit
    }

    private fun requestDismissAndShowSummary() {
        // Navigation waits until the activity invokes the animation callback, then runs the
        // dismiss transition, then opens the summary with the contact value.
        getActivationActivity()?.setAnimationCallback {
            stopSmsListening()
            dismissWithAction {
                val bundle = Bundle()
                bundle.putString("KEY_CONTACT_METHOD", contactMethod?.value)
                getActivationActivity()?.navigateTo(SetupStep.NOTIFICATION_SUMMARY, bundle)
            }
        }
    }

    private fun dismissWithAction(action: () -> Unit) {
        dismissAction = action
        // Builds the transition from whatever state the layout is in, so the dismiss can start
        // from any state.
        motionLayout.setTransition(motionLayout.currentState, R.id.dismiss)
        motionLayout.progress = 0f // the dismiss runs from its start
        motionLayout.setTransitionDuration(300)
        motionLayout.transitionToEnd()
    }

    private fun getActivationActivity(): ActivationActivity? {
        // Null when detached or hosted elsewhere; callers then skip their work.
        return activity as? ActivationActivity
    }
}
