/*
 * Runs a password reset screen in three stages: entering an email address, sending the reset mail
 * and offering to open a mail app, then entering a new password and logging in with it. The
 * current stage is held in step, and the single submit button calls performStep, which branches on
 * it; a launch intent carrying the deep-link flag jumps straight to the password stage with the
 * token it carries. Text watchers and focus listeners re-check the inputs and enable or disable
 * the submit button as they change. Once the server accepts the new password, username and
 * newPassword are stored and loginWithCompany hands them to SocketManager, whose callbacks either
 * finish the activity or open a company picker whose choice repeats the login with a company id.
 */
package com.quabero.androidclient

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.Patterns
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import com.quabero.androidclient.R
import com.quabero.androidclient.activation.ActivationEditText
import com.quabero.androidclient.networking.rest.Email
import com.quabero.androidclient.networking.rest.PasswordService
import com.quabero.androidclient.networking.rest.PasswordSubmit
import com.quabero.androidclient.networking.rest.ResetPasswordEmailResponse
import com.quabero.androidclient.networking.rest.ResetPasswordSubmitResponse
import com.quabero.androidclient.networking.vomessage.Company
import com.quabero.androidclient.networking.vomessage.VOLoginErrorProperties
import app.common.KeyboardVisibility
import app.dialogs.CompanyListDialog
import app.dialogs.ProgressDialogFragment
import app.dialogs.ToastHelper
import app.session.SocketManager
import app.common.IncidentUiHelper.getStringOrDefault
import retrofit2.Call
import retrofit2.Response
import app.activation.RestClient

class ResetPasswordActivity :
        VOBaseActivity(),
        SocketManager.LoginCallback,
        CompanyListDialog.OnCompanySelectedListener {
    /**
     * Starts at enter_email; onCreate moves it to password for a deep-link launch, and a
     * successful reset-email response moves it to check_email, so each tap of the submit button
     * does the next stage's work.
     */
    private var step = Step.enter_email
    /**
     * Tags the mail-app launch so onActivityResult can recognise its return and close this screen.
     */
    private val requestCode = 1
    /**
     * Set only from the deep-link intent; while it is null the password branch of performStep does
     * nothing.
     */
    private var resetToken: String? = null
    /**
     * Filled from the successful password-submit response and read by loginWithCompany.
     */
    private var username: String? = null
    /**
     * Keeps the password the server accepted, so a second login attempt with a company id after
     * the picker can reuse it.
     */
    private var newPassword: String? = null

    /**
     * A single instance is shown for the email request, the password submit and the login, with
     * its message switched to "Logging in..." between the last two.
     */
    private var progressDialog: ProgressDialogFragment? = null

    private var enterEmailLayout: LinearLayout? = null
    private var gotoEmailLayout: LinearLayout? = null
    private var emailSentText: TextView? = null
    private var emailEdit: ActivationEditText? = null
    /**
     * Assigned in onCreate before any listener that reads it is registered.
     */
    private lateinit var enterPasswordEdit: ActivationEditText
    private lateinit var confirmPasswordEdit: ActivationEditText
    private lateinit var passwordHint: TextView
    private lateinit var errorText: TextView
    private var passwordLayout: LinearLayout? = null
    private var submitButton: Button? = null
    private var backButton: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reset_password)

        enterEmailLayout = findViewById(R.id.enter_email_ll)
        emailEdit = findViewById(R.id.email_text_edit)
        gotoEmailLayout = findViewById(R.id.goto_email_ll)
        passwordLayout = findViewById<LinearLayout>(R.id.password_ll)
        enterPasswordEdit = findViewById(R.id.password_enter_et)
        confirmPasswordEdit = findViewById(R.id.password_confirm_et)
        emailSentText = findViewById(R.id.email_sent_tv)
        submitButton = findViewById(R.id.button)
        backButton = findViewById(R.id.back_btn)

        passwordHint = findViewById(R.id.password_hint)
        errorText = findViewById(R.id.error_text)

        emailEdit?.applyStyle(true)
        enterPasswordEdit.applyStyle(true)
        confirmPasswordEdit.applyStyle(true)

        // Hides the soft keyboard as soon as the email field loses focus.
        emailEdit?.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) KeyboardVisibility.hideKeyboard(this@ResetPasswordActivity)
        }

        // The password variation masks the typed characters in both password fields.
        enterPasswordEdit.getEdit_text().inputType =
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        confirmPasswordEdit.getEdit_text().inputType =
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD

        enterPasswordEdit.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                // when focus is lost flag a new password that is too short
                if (enterPasswordEdit.getText().length in 1..7) {
                    enterPasswordEdit.showError(true)
                    passwordHint.setTextColor(
                            ContextCompat.getColor(
                                    this@ResetPasswordActivity, R.color.redDark))
                }
            } else {
                // Regaining focus clears the error look and restores the hint colour, so the user
                // sees a neutral field while typing.
                enterPasswordEdit.applyStyle(true)
                passwordHint.setTextColor(
                        ContextCompat.getColor(
                                this@ResetPasswordActivity, R.color.quabero_black))
            }
        }

        // Either password field changing re-runs revalidatePasswords, so the button reflects both
        // fields together.
        enterPasswordEdit.getEdit_text()?.addTextChangedListener(
                object : TextWatcher {
                    override fun beforeTextChanged(
                            charSequence: CharSequence?,
                            i: Int,
                            i1: Int,
                            i2: Int
                    ) {}

                    override fun onTextChanged(
                            charSequence: CharSequence?,
                            i: Int,
                            i1: Int,
                            i2: Int
                    ) {}

                    override fun afterTextChanged(editable: Editable?) {
                        // revalidate passwords on main password change
                        revalidatePasswords()
                    }
                })

        confirmPasswordEdit.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                // when focus is lost check the password entered in this field to see if it's equal
                // to
                // the previously entered password
                val s = confirmPasswordEdit.getText().toString()
                // Mismatch is only reported on focus loss; for example "abcdefgh" against
                // "abcdefg" marks the field and shows errorText.
                if (s != enterPasswordEdit.getText().toString()) {
                    confirmPasswordEdit.showError(true)
                    errorText.visibility = View.VISIBLE
                }
            } else {
                // Focus returning hides the mismatch message until the next focus loss re-checks
                // it.
                confirmPasswordEdit.applyStyle(true)
                errorText.visibility = View.GONE
            }
        }

        confirmPasswordEdit.getEdit_text()?.addTextChangedListener(
                object : TextWatcher {
                    override fun beforeTextChanged(
                            charSequence: CharSequence?,
                            i: Int,
                            i1: Int,
                            i2: Int
                    ) {}

                    override fun onTextChanged(
                            charSequence: CharSequence?,
                            i: Int,
                            i1: Int,
                            i2: Int
                    ) {}

                    override fun afterTextChanged(editable: Editable?) {
                        // revalidate passwords on confirm password change
                        revalidatePasswords()
                    }
                })

        // disable the submit button until we have what we need
        disableSubmit()

        // on keyboard enter change focus to confirm password field
        enterPasswordEdit.getEdit_text()?.setOnKeyListener {
            // Acting only on ACTION_UP stops one Enter press from being handled twice, once for
            // key down and once for key up; returning true consumes the event.
            _,
            keyCode,
            event ->
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_UP) {
                confirmPasswordEdit.requestFocus()
                true
            } else {
                false
            }
        }

        // on keyboard enter perform the submit
        confirmPasswordEdit.getEdit_text()?.setOnKeyListener {
            _,
            keyCode,
            event ->
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_UP) {
                // Enter in the confirm field goes through the button's click listener, that is
                // performStep.
                submitButton?.performClick()
                true
            } else {
                false
            }
        }

        // on keyboard enter perform the submit if valid
        emailEdit?.getEdit_text()?.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_UP) {
                // Enter submits only when the button is enabled, meaning the email passed
                // validation; otherwise false leaves the key event unconsumed.
                if (submitButton?.isEnabled == true) {
                    submitButton?.performClick()
                    true
                } else {
                    false
                }
            } else {
                false
            }
        }

        emailEdit?.getEdit_text()?.addTextChangedListener(
                object : TextWatcher {
                    override fun beforeTextChanged(
                            charSequence: CharSequence?,
                            i: Int,
                            i1: Int,
                            i2: Int
                    ) {}

                    override fun onTextChanged(
                            charSequence: CharSequence?,
                            i: Int,
                            i1: Int,
                            i2: Int
                    ) {}

                    override fun afterTextChanged(editable: Editable?) {
                        // email validation
                        if (isValidEmail(readEmailInput())) {
                            enableSubmit()
                        } else {
                            disableSubmit()
                        }
                    }
                })

        // One listener serves all three stages; performStep decides what a tap means from step.
        submitButton?.setOnClickListener { performStep() }
        // Created once here and reused by every request in this screen.
        progressDialog = ProgressDialogFragment("Authenticating...")

        val intent = intent
        // The extra defaults to false, so a normal launch stays at the email stage; a deep link
        // hides both email layouts and shows only the password form.
        if (intent != null &&
                        intent.getBooleanExtra(
                                IS_FROM_RESET_PASSWORD_DEEP_LINK_KEY,
                                false /* default value */)
        ) {
            resetToken = intent.getStringExtra(RESET_PASSWORD_TOKEN)
            step = Step.password
            enterEmailLayout?.visibility = View.GONE
            gotoEmailLayout?.visibility = View.GONE
            passwordLayout?.visibility = View.VISIBLE
        }
        // Leaving by the back button reports RESULT_OK with an empty intent, the same result the
        // success paths return.
        backButton?.setOnClickListener {
            val returnIntent = Intent()
            setResult(RESULT_OK, returnIntent)
            finish()
        }
    }

    /**
     * Hides the keyboard first, then does the work for the current stage; each network branch
     * shows the progress dialog and dismisses it in its callbacks.
     */
    private fun performStep() {
        KeyboardVisibility.hideKeyboard(this)
        when (step) {
            Step.enter_email -> {
                progressDialog
                        ?.show(this.supportFragmentManager, PROGRESS_DIALOG_PASSWORD_FRAGMENT)
                sendResetEmail(
                        readEmailInput(),
                        { _, response ->
                            response.body()?.let {
                                // Only the literal "success" advances the stage; any other result
                                // shows the server's error text, and a null body shows nothing.
                                if (response.body()?.result == "success") {
                                    enterEmailLayout?.visibility = View.GONE
                                    gotoEmailLayout?.visibility = View.VISIBLE
                                    emailSentText?.text =
                                            String.format(
                                                    getStringOrDefault(
                                                            this,
                                                            R.string.reset_email_sent,
                                                            "A reset email has been sent to %s."),
                                                    readEmailInput())
                                    // From here the button opens a mail app instead of sending
                                    // another request.
                                    submitButton?.text = getString(R.string.open_email)
                                    step = Step.check_email
                                } else {
                                    showMessageDialog(
                                            title = getString(R.string.error),
                                            message = response.body()?.error)
                                }
                            }
                            // Runs after both the success and the error branch, and also when the
                            // body is null.
                            progressDialog?.dismiss()
                        },
                        { _, throwable ->
                            showMessageDialog(
                                    title = getString(R.string.error),
                                    message = throwable.message)
                            progressDialog?.dismiss()
                        })
            }
            Step.check_email -> {
                // ACTION_MAIN with CATEGORY_APP_EMAIL asks for a mail app's main screen;
                // resolveActivity returns null when no app handles it, which leads to the toast
                // instead.
                val emailIntent = Intent(Intent.ACTION_MAIN)
                emailIntent.addCategory(Intent.CATEGORY_APP_EMAIL)
                if (emailIntent.resolveActivity(packageManager) != null) {
                    startActivityForResult(emailIntent, requestCode)
                } else {
                    ToastHelper.makeToast(this, "No Email Client Configured", Toast.LENGTH_SHORT)
                            .show()
                }
            }
            Step.password -> {
                // With no token nothing is sent and no progress dialog appears.
                resetToken?.let { rt ->
                    progressDialog?.show(
                            supportFragmentManager, PROGRESS_DIALOG_PASSWORD_FRAGMENT)
                    // Captured before the asynchronous call, so newPassword is the value that was
                    // submitted even if the field is edited while waiting.
                    val password = enterPasswordEdit.getText().toString()
                    submitNewPassword(
                            password,
                            confirmPasswordEdit.getText().toString(),
                            rt,
                            { _, response ->
                                response.body()?.let {
                                    if (response.body()?.result == "success") {
                                        // Dismissed and relabelled here because loginWithCompany
                                        // shows the same dialog again.
                                        progressDialog?.dismiss()
                                        progressDialog?.setMessage("Logging in...")
                                        username = response.body()?.username
                                        newPassword = password
                                        // The first login goes without a company id; a
                                        // SELECT_COMPANY error then leads to the picker.
                                        loginWithCompany(null)
                                    } else {
                                        showMessageDialog(
                                                title = getString(R.string.error),
                                                message = response.body()?.error)
                                    }
                                }
                                // On success the dialog now belongs to the login flow and is left
                                // alone; every other outcome, including a null body, dismisses it
                                // here.
                                if (response.body()?.result != "success") {
                                    progressDialog?.dismiss()
                                }
                            },
                            { _, throwable ->
                                showMessageDialog(
                                        title = getString(R.string.error),
                                        message = throwable.message)
                                progressDialog?.dismiss()
                            })
                }
            }
        }
    }

    /**
     * Builds the PasswordService from a new Retrofit instance on each call and queues the request
     * through RestClient with the given callbacks.
     */
    private fun sendResetEmail(
            email: String,
            onSuccess: (Call<ResetPasswordEmailResponse>, Response<ResetPasswordEmailResponse>) -> Unit,
            onError: (Call<ResetPasswordEmailResponse>, Throwable) -> Unit
    ) {
        RestClient.enqueue(
                this,
                RestClient.createRetrofit()
                        .create(PasswordService::class.java)
                        .sendPasswordResetEmail(Email(email)),
                onSuccess,
                onError,
                null,
        )
    }

    /**
     * Sends the token together with both the password and its confirmation, so the server receives
     * the two values as typed.
     */
    private fun submitNewPassword(
            password: String,
            confirmPassword: String,
            token: String,
            onSuccess:
                    (
                            Call<ResetPasswordSubmitResponse>,
                            Response<ResetPasswordSubmitResponse>) -> Unit,
            onError: (Call<ResetPasswordSubmitResponse>, Throwable) -> Unit
    ) {
        RestClient.enqueue(
                this,
                RestClient.createRetrofit()
                        .create(PasswordService::class.java)
                        .submitNewPassword(token, PasswordSubmit(password, confirmPassword)),
                onSuccess,
                onError,
                null,
        )
    }

    /**
     * Does nothing while the activity is finishing; an OK button, which runs onOk, is added only
     * when onOk is given, otherwise the dialog has no buttons.
     */
    private fun showMessageDialog(title: String, message: String?, onOk: (() -> Unit)? = null) {
        if (!isFinishing) {
            // don't show any dialogs if the activity is being destroyed
            val builder = AlertDialog.Builder(this)
            builder.setMessage(message).setTitle(title)
            if (onOk != null) {
                builder.setPositiveButton("Okay") { _, _ ->
                    onOk()
                }
            }

            val dialog = builder.create()
            dialog.show()
        }
    }

    private fun revalidatePasswords() {
        // see if the passwords are valid and enable/disable submit accordingly
        val password = enterPasswordEdit.getText().toString()
        val confirmation = confirmPasswordEdit.getText().toString()
        // More than 7 means at least 8 characters; for example a matching "abcdefgh" enables
        // submit, while a matching "abcdefg" does not.
        if (password.length > 7 && password == confirmation) {
            enableSubmit()
        } else {
            disableSubmit()
        }
    }

    /**
     * Half opacity gives a disabled button its dimmed look; enableSubmit restores full opacity.
     */
    private fun disableSubmit() {
        submitButton?.isEnabled = false
        submitButton?.alpha = 0.5f
    }

    private fun enableSubmit() {
        submitButton?.isEnabled = true
        submitButton?.alpha = 1f
    }

    /**
     * The login was attempted only after the reset succeeded, so any error other than a company
     * choice still reports a successful reset, just without a login, and closes on OK.
     */
    override fun onLoginError(errorProperties: VOLoginErrorProperties) {
        progressDialog?.dismiss()
        when (errorProperties.loginError) {
            SocketManager.LoginErrorType.SELECT_COMPANY -> {
                // Posting to the main looper puts the picker on the UI thread whatever thread
                // delivered this callback.
                Handler(Looper.getMainLooper()).post { showCompanyPicker() }
            }
            else -> {
                showMessageDialog(
                        title = getString(R.string.password_reset_successful),
                        message = getString(R.string.password_reset_not_logged_in)) {
                    val returnIntent = Intent()
                    setResult(RESULT_OK, returnIntent)
                    finish()
                }
            }
        }
    }

    /**
     * Tells the user the reset succeeded and they are logged in, then closes with RESULT_OK once
     * they tap OK.
     */
    override fun onLoginSuccess() {
        progressDialog?.dismiss()
        showMessageDialog(
                title = getString(R.string.password_reset_successful),
                message = getString(R.string.password_reset_logged_in)) {
            val returnIntent = Intent()
            setResult(RESULT_OK, returnIntent)
            finish()
        }
    }

    /**
     * Coming back from the mail app closes this screen whatever resultCode the mail app returned.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == this.requestCode) {
            finish()
        }
    }

    /**
     * Uses the stored username and newPassword, with this activity as the callback receiving
     * onLoginSuccess or onLoginError.
     */
    fun loginWithCompany(companyId: String?) {
        progressDialog?.show(supportFragmentManager, PROGRESS_DIALOG_PASSWORD_FRAGMENT)
        SocketManager.getInstance().login(username, newPassword, companyId, this)
    }

    /**
     * Trimmed so leading or trailing spaces do not fail validation or appear in the sent-to
     * message.
     */
    private fun readEmailInput() = emailEdit?.getText().toString().trim()

    /**
     * Uses Android's built-in email address pattern, matched against the whole string.
     */
    private fun isValidEmail(text: String) =
            Patterns.EMAIL_ADDRESS.matcher(text).matches()

    /**
     * The chosen company id is sent with the same stored credentials in a new login attempt.
     */
    override fun onCompanySelected(companyId: String, companyName: String) {
        loginWithCompany(companyId)
    }

    /**
     * Lists the companies currently held by SocketManager in a non-cancelable dialog, so the user
     * must pick one; if the factory returns null, no dialog is shown.
     */
    private fun showCompanyPicker() {
        val fm: FragmentManager = supportFragmentManager
        val companies: List<Company> = SocketManager.getInstance().companies
        val dialog = CompanyListDialog.FACTORY.newInstance(
                listener = this,
                companyList = ArrayList(companies),
                cancelable = false
        )
        dialog?.show(fm, companyDialogTag)
    }

    /**
     * Fragment tag under which the company picker is shown.
     */
    private val companyDialogTag = "companyDialog"

    /**
     * The three stages of the flow, in the order a normal launch moves through them.
     */
    private enum class Step {
        enter_email,
        check_email,
        password
    }

    /**
     * The intent extra keys a deep-link launcher uses to start this screen at the password stage
     * with a token.
     */
    companion object {
        const val IS_FROM_RESET_PASSWORD_DEEP_LINK_KEY =
                "com.quabero.androidclient.resetPassword.IS_FROM_RESET_PASSWORD_DEEP_LINK_KEY"
        const val RESET_PASSWORD_TOKEN =
                "com.quabero.androidclient.resetPassword.RESET_PASSWORD_TOKEN"
        /**
         * Fragment tag shared by every showing of the progress dialog.
         */
        private const val PROGRESS_DIALOG_PASSWORD_FRAGMENT = "PROGRESS_DIALOG_PASSWORD_FRAGMENT"
    }
}
