/*
 * Collects the user's phone number during activation, registers it as a contact method on the
 * server, and plays a MotionLayout dismiss transition whose completion opens the phone
 * verification step. onCreateView restores or creates the saved EnterPhoneNumber step and sets the
 * header from the chosen notify option. onViewCreated wires the text watchers, the button and the
 * transition listener, and checks a restored valid number against the server's contact list
 * without navigating. Typing a different number resets verificationState and contactMethod, so
 * Next submits again, while a server match makes Next go straight to the dismiss. The step is
 * saved on every pause.
 */
package com.quabero.androidclient.activation

import android.os.Bundle
import android.os.Handler
import android.telephony.PhoneNumberFormattingTextWatcher
import android.telephony.PhoneNumberUtils
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.motion.widget.MotionLayout
import app.activation.ActivationManager
import app.activation.QuabeRoContacts
import app.activation.onTransitionFinished
import app.common.requestFocusAndShowKeyboard
import app.common.InputValidator
import app.dialogs.PhoneErrorDialogFragment
import app.teams.BaseCursorFragment
import com.quabero.androidclient.R
import com.quabero.androidclient.activation.model.ActivationStep
import com.quabero.androidclient.networking.rest.Method
import com.quabero.androidclient.networking.rest.json.ContactMethod
import onboarding.NotifyOption
import onboarding.SetupStep
import app.roster.UserPrefs

class ActivationSetupPhoneFragment : BaseCursorFragment() {

    private var phoneNumberEditText: EditText? = null
    private var nextButton: Button? = null
    private var progressBar: ProgressBar? = null
    private var motionLayout: MotionLayout? = null
    private var errorDialog: PhoneErrorDialogFragment? = null
    private var contactMethod: ContactMethod? = null
    /**
     * Normal means no server match is known, so Next submits the number; the two Server states
     * come from matchServerContacts and make Next skip the submit, with ServerVerified also adding
     * the skip-verify flag when navigating.
     */
    private enum class PhoneVerificationState {
        Normal,
        ServerUnverified,
        ServerVerified
    }

    private var verificationState: PhoneVerificationState = PhoneVerificationState.Normal
    /**
     * Starts as an empty step and is replaced in onCreateView by a loaded or start-again step; it
     * carries the filtered phone number and the notify selection that ActivationManager persists.
     */
    private var enterPhoneStep = ActivationStep.EnterPhoneNumber()

    companion object

    /**
     * Sends the field's displayed text, which may include formatting from the formatting watcher,
     * rather than the filtered number. A duplicate rejection is not treated as an error: the
     * server list is searched with navigateOnResult true, so an existing match proceeds to the
     * dismiss.
     */
    private fun submitPhoneNumber() {
        QuabeRoContacts.addContactMethodWithDuplicateCheck(
            forUserID = UserPrefs.username,
            method = Method(
                label = "Primary Phone",
                value = phoneNumberEditText?.text.toString(),
            ),
            success = { _, response, isDuplicate ->
                if (response.isSuccessful) {
                    restoreInputs()
                    contactMethod = response.body()
                    animateDismiss()
                } else {
                    // Inputs are not restored here because both callbacks of matchServerContacts
                    // call restoreInputs themselves.
                    if (isDuplicate) {
                        matchServerContacts(navigateOnResult = true)
                    } else {
                        restoreInputs()
                        showErrorDialog()
                    }
                }
            },
            failure = { _, _ ->
                restoreInputs()
                showErrorDialog()
            }
        )
    }

    /**
     * Undoes showLoading, including the button label that showLoading cleared.
     */
    private fun restoreInputs() {
        phoneNumberEditText?.isEnabled = true
        nextButton?.isEnabled = true
        progressBar?.visibility = View.INVISIBLE
        nextButton?.text = getStringOr(R.string.next_verify_number_btn_title, "Next: Verify Number")
    }

    /**
     * A matched number skips the network call, because the server already holds it and
     * contactMethod was set by matchServerContacts.
     */
    private fun onNextClicked(view: View?) {
        when(verificationState) {
            PhoneVerificationState.ServerUnverified -> {
                animateDismiss()
            }
            PhoneVerificationState.ServerVerified -> {
                animateDismiss()
            }
            PhoneVerificationState.Normal -> {
                showLoading()
                submitPhoneNumber()
            }
        }
    }

    private fun installPhoneTextWatcher() {
        phoneNumberEditText?.addTextChangedListener(PhoneNumberFormattingTextWatcher())
        phoneNumberEditText?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {}
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                // keep only digits and '+'
                val txt = phoneNumberEditText?.text.toString().filter { ch ->
                    Character.isDigit(ch) || ch.toString() == "+"
                }

                // A different number no longer matches the earlier server contact.
                if (txt != enterPhoneStep.userInfo.phoneNumber) {
                    // For example, a restored "+15551234567" with one digit deleted no longer
                    // equals the stored number, so the earlier match is dropped and Next submits
                    // again.
                    verificationState = PhoneVerificationState.Normal
                    contactMethod = null
                }
                // Only digits and '+' are stored, e.g. "(555) 123-4567" becomes "5551234567",
                // which is what matchServerContacts compares.
                enterPhoneStep.userInfo.phoneNumber = txt
                nextButton?.isEnabled = InputValidator.isValidPhoneNumber(txt)
            }
        })
    }

    /**
     * Hides the hint while the field has focus and restores it when focus leaves.
     */
    private val focusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
        onPhoneFocusChanged(v, hasFocus)
    }

    private fun onPhoneFocusChanged(v: View?, hasFocus: Boolean) {
        if (hasFocus) {
            phoneNumberEditText?.hint = ""
        } else {
            phoneNumberEditText?.setHint(R.string.enter_phone_number)
        }
    }

    /**
     * Any earlier dialog is dismissed so at most one is tracked; nothing is shown when the host is
     * not an ActivationActivity. The dialog's action navigates to ADD_VO_CONTACT.
     */
    private fun showErrorDialog() {
        errorDialog?.dismiss()
        getActivationActivity()?.let {
            val errorText = phoneNumberEditText?.text?.toString() ?: "Unknown"
            errorDialog = PhoneErrorDialogFragment.create(errorText) {
                getActivationActivity()?.navigateTo(SetupStep.ADD_VO_CONTACT)
            }
            errorDialog?.show(it.supportFragmentManager, "ERROR_DIALOG_TAG")
        }
    }

    /**
     * Locks the inputs and clears the label while a request runs; every callback path ends in
     * restoreInputs or a navigation.
     */
    private fun showLoading() {
        phoneNumberEditText?.isEnabled = false
        nextButton?.isEnabled = false
        progressBar?.visibility = View.VISIBLE
        nextButton?.text = ""
    }

    /**
     * Restarts the dismiss transition from the current state; bindMotionListener reacts to its
     * completion by navigating, so this is the only route to VERIFY_PHONE.
     */
    private fun animateDismiss() {
        motionLayout?.let {
            it.setTransition(it.currentState, R.id.dismiss)
            it.progress = 0f // the dismiss runs from its start
            // The dismiss animation lasts 500 ms.
            it.setTransitionDuration(500)
            it.transitionToEnd()
        }
    }

    override fun onPause() {
        super.onPause()
        // Saves the number and selection so that onCreateView can reload them when the fragment is
        // recreated.
        ActivationManager.saveActivationStep(enterPhoneStep)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        installPhoneTextWatcher()
        bindNextButton()
        bindMotionListener()

        phoneNumberEditText?.onFocusChangeListener = focusChangeListener
        // Setting the text fires the watchers above, which derive the same filtered number, so the
        // state is kept and the Next button's enabled state is recomputed.
        phoneNumberEditText?.setText(enterPhoneStep.userInfo.phoneNumber)

        if (InputValidator.isValidPhoneNumber(enterPhoneStep.userInfo.phoneNumber)) {
            // Checking with navigateOnResult false only records the state: a missing match shows
            // nothing, but a failed or empty response still shows the error dialog.
            matchServerContacts(navigateOnResult = false)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.activation_setup_phone_fragment, container, false)

        phoneNumberEditText = root.findViewById(R.id.phone_number_et)
        nextButton = root.findViewById(R.id.next_btn)
        progressBar = root.findViewById(R.id.progressBar)
        motionLayout = root.findViewById(R.id.motionLayout)

        // Step order: a saved EnterPhoneNumber step wins and pushes its selection to the activity.
        // Otherwise a StartedAgain step seeds a fresh step with its selection. Otherwise the
        // activity's current option is stored. In the last two cases the new step is saved at
        // once.
        val step = ActivationManager.loadActivationStep()
        val firstStep = step.asEnterPhoneNumber()
        if (firstStep != null) {
            enterPhoneStep = firstStep
            saveSelection(firstStep.userInfo.selection)
        } else {
            val startAgain = step.asStartedAgain()
            if (startAgain != null) {
                enterPhoneStep = ActivationStep.EnterPhoneNumber(
                    ActivationStep.EnterPhoneNumber.UserInfo(
                        selection = startAgain.selection
                    )
                )
                saveSelection(startAgain.selection)
                ActivationManager.saveActivationStep(enterPhoneStep)
            } else {
                enterPhoneStep.userInfo.selection = getSelectedOption()
                ActivationManager.saveActivationStep(enterPhoneStep)
            }
        }

        // Only the two call options change the header; other options keep the layout's text.
        when(getSelectedOption()) {
            NotifyOption.OptionOneNotificationCall -> {
                val header = root.findViewById<TextView>(R.id.header)
                header?.text = getStringOr(
                    R.string.verify_phone_call_at,
                    "Step 1:\nWhat Number Should\nWe Call You At?"
                )
            }
            NotifyOption.OptionTwoTextCall -> {
                val header = root.findViewById<TextView>(R.id.header)
                header?.text = getStringOr(
                    R.string.verify_text_phone_call_at,
                    "Step 1:\nWhat Number Should\nWe Text and Call You At?"
                )
            }
            else -> {}
        }


        val motionLayout = root.findViewById<MotionLayout>(R.id.motionLayout)
        // Plays the layout's transition to its end; bindMotionListener focuses the field when the
        // end is reached.
        motionLayout?.transitionToEnd()

        return root
    }

    /**
     * Fetches the user's contact methods and takes the first one that PhoneNumberUtils.compare
     * matches against the stored number, ignoring formatting. A value of "verified" gives
     * ServerVerified and the label "Next"; any other value gives ServerUnverified. When
     * navigateOnResult is true, a match dismisses and no match shows the error dialog.
     */
    private fun matchServerContacts(navigateOnResult: Boolean) {
        QuabeRoContacts.getContactMethods2(
            null,
            UserPrefs.username,
            failure = { _, _ ->
                restoreInputs()
                showErrorDialog()
            },

            success = { _, response ->
                restoreInputs()

                val methods = if (response.isSuccessful) response?.body() else null
                if (methods != null) {
                    val phoneU = enterPhoneStep.userInfo.phoneNumber
                    val match = methods.find { method ->
                        PhoneNumberUtils.compare(phoneU, method.value)
                    }
                    if (match != null) {
                        android.util.Log.d("ActivationManager: ", "match found! -> server:${match.value} with local:${phoneU} ::: ${match.verified}")
                        contactMethod = match
                        verificationState = if (match.verified == "verified") {
                            nextButton?.text = getStringOr(R.string.next, "Next")
                            PhoneVerificationState.ServerVerified
                        } else {
                            PhoneVerificationState.ServerUnverified
                        }

                        if (navigateOnResult) {
                            animateDismiss()
                        }
                    } else {
                        if (navigateOnResult) {
                            showErrorDialog()
                        }
                        android.util.Log.d("ActivationManager: ", "NO match! -> ${methods.map { it.value }.joinToString(", ")}")
                    }

                } else {
                    showErrorDialog()
                }
            }
        )
    }

    private fun getActivationActivity(): ActivationActivity? {
        return activity as? ActivationActivity
    }

    /**
     * Falls back to OptionOneNotificationCall whenever the lookup chain yields null.
     */
    private fun getSelectedOption(): NotifyOption {
        return getActivationActivity()?.selectedOption ?: NotifyOption.OptionOneNotificationCall
    }

    private fun saveSelection(option: NotifyOption) {
        getActivationActivity()?.selectedOption = option
    }

    private fun bindNextButton() {
        nextButton?.setOnClickListener { onNextClicked(it) }
    }

    private fun bindMotionListener() {
        // On dismiss, contactMethod is passed even when null, and the skip flag is added only for
        // ServerVerified.
        view?.findViewById<MotionLayout>(R.id.motionLayout)?.onTransitionFinished { id ->
            when(id) {
                R.id.dismiss -> {
                    val bundle = Bundle().apply {
                        putParcelable("KEY_CONTACT_METHOD", contactMethod)
                        if (verificationState == PhoneVerificationState.ServerVerified) {
                            putBoolean("KEY_SHOULD_CREATE_POLICY_SKIPPING_VERIFY", true)
                        }
                    }
                    getActivationActivity()?.navigateTo(SetupStep.VERIFY_PHONE, bundle)
                }
                R.id.end -> {
                    val handler = Handler()
                    // Waits 250 ms after the entry transition before focusing the field and
                    // showing the keyboard.
                    handler.postDelayed({
                        phoneNumberEditText?.let {
                            it.requestFocusAndShowKeyboard()
                        }
                    }, 250)
                }
            }
        }
    }
}
