/*
 * Drives a username-and-password login screen and reports the outcome to the hosting activity.
 * Button clicks and the keyboard send action lead to attemptLogin or performLogin. These hand the
 * credentials, or an SSO request, to the SocketManager singleton with this fragment as the
 * LoginCallback, and SocketManager then calls back onLoginSuccess or onLoginError. onLoginError
 * may open a company picker whose choice stores companyId and re-enters performLogin, so companyId
 * and the showingProgress flag are the state that carries across these round trips. A separate
 * watcher on the username field recognises fixed keywords that switch the server environment, flip
 * preferences or force test failures.
 */
package app.teams

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.text.Editable
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import app.common.IncidentTags
import app.common.PartnerInputWatcher
import app.dialogs.BaseDialogFragment
import app.dialogs.CompanyListDialog
import app.dialogs.CompanyListDialog.OnCompanySelectedListener
import app.dialogs.CompanySelectDialogFragment
import app.dialogs.CompanySelectDialogFragment.CompanySelectionListener
import app.dialogs.KillSwitchDialogFragment
import app.dialogs.ProgressDialogFragment
import app.dialogs.ThemedAlertBuilder
import app.dialogs.ToastHelper
import app.session.SocketManager
import app.session.SocketManager.LoginCallback
import app.session.SocketManager.LoginErrorType
import app.settings.Feature
import app.settings.FilterPrefs
import app.settings.ServerConfig
import app.settings.ServerConfig.Environment2
import com.quabero.androidclient.R
import com.quabero.androidclient.ResetPasswordActivity
import com.quabero.androidclient.UserLoginActivity
import com.quabero.androidclient.VOChaosPreferenceActivity
import com.quabero.androidclient.QuabeRoApplication
import com.quabero.androidclient.networking.FakeBugReportError
import com.quabero.androidclient.networking.vomessage.Company
import com.quabero.androidclient.networking.vomessage.VOLoginErrorProperties
import java.util.Locale
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Serves as the LoginCallback passed to every SocketManager login call and as the listener handed
 * to both company dialogs; onCompanySelected is the route by which a picked company comes back
 * into the login flow.
 */
class PasswordLoginFragment : BaseCursorFragment(), LoginCallback,
    OnCompanySelectedListener, CompanySelectionListener, TextView.OnEditorActionListener {


    private lateinit var username_et: EditText
    private lateinit var password_et: EditText
    private lateinit var submit_btn: Button
    private lateinit var apple_btn: ImageView
    private lateinit var github_btn: Button
    private lateinit var chaos_btn : Button
    private lateinit var login_using_sso_btn: Button
    private lateinit var forgot_password_btn: Button
    private lateinit var progressDialog: ProgressDialogFragment
    /**
     * Records whether a login is in flight separately from the dialog itself. onPause and onStop
     * dismiss the dialog but leave this true, so onResume can show it again until hideProgress
     * clears it.
     */
    private var showingProgress = false
    /**
     * Null until a company dialog returns a choice. performLogin passes it to both the password
     * and the SSO login call, and most terminal errors reset it so the next attempt does not carry
     * a stale company.
     */
    private var companyId: String? = null
    /**
     * Shared by both company dialogs, so either one is shown under the same tag.
     */
    private val companyDialogTag = "companyDialog"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // LOG lives in the companion and is assigned only here, so it stays uninitialised until
        // the first instance reaches onCreate; any earlier access throws
        // UninitializedPropertyAccessException.
        LOG = LoggerFactory.getLogger(PasswordLoginFragment::class.java)
        this.setHasOptionsMenu(true)
        // Built once per fragment instance and reused by every showProgressDialog and
        // dismissProgressDialog call.
        progressDialog = ProgressDialogFragment(
            this.getString(
                R.string.logging_you_in_message_text
            ), true
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        activity?.window?.statusBarColor = ContextCompat.getColor(requireContext(), R.color.quabero_black)
        val view = inflater.inflate(R.layout.fragment_login_password, container, false)
        username_et = view.findViewById(R.id.username_et)
        password_et = view.findViewById(R.id.password_et)
        forgot_password_btn = view.findViewById(R.id.forgot_password_btn)
        forgot_password_btn.setOnClickListener { openResetPassword() }
        submit_btn = view.findViewById(R.id.submit_btn)
        submit_btn.setOnClickListener { attemptLogin() }
        apple_btn = view.findViewById(R.id.apple_btn)
        apple_btn.setOnClickListener { startAppleLogin() }
        github_btn = view.findViewById(R.id.github_btn)
        github_btn.setOnClickListener { startGithubLogin() }
        chaos_btn = view.findViewById(R.id.chaos_btn)
        chaos_btn.setOnClickListener{ openChaosPreferences() }
        login_using_sso_btn = view.findViewById(R.id.login_using_sso_btn)
        login_using_sso_btn.setOnClickListener { startSsoLogin() }

        username_et.inputType = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        // Routes keyboard actions from the password field to onEditorAction, where only
        // IME_ACTION_SEND starts a login.
        password_et.setOnEditorActionListener(this)
        // Each field gets a watcher built from the other field and the submit button, so the two
        // fields are paired with the button in both directions.
        password_et.addTextChangedListener(PartnerInputWatcher(username_et, submit_btn))
        username_et.addTextChangedListener(PartnerInputWatcher(password_et, submit_btn))

        if (QuabeRoApplication.getInstance().isDarkThemeActive) {
            username_et.setTextColor(ContextCompat.getColor(requireContext(), R.color.grayLighter2))
            password_et.setTextColor(ContextCompat.getColor(requireContext(), R.color.grayLighter2))
        }

        chaos_btn.text = "\uD83D\uDE0E"
        // Both fields start with no icons. BAD_PASSWORD in onLoginError later puts an error icon
        // in the left slot, and only a newly created view clears it again.
        username_et.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        username_et.compoundDrawablePadding = 5
        password_et.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        password_et.compoundDrawablePadding = 5
        // Typing one of these keywords into the username field triggers a hidden developer action
        username_et.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            // Runs on every edit and compares the whole lowercased text, so a keyword fires only
            // when it is the field's entire content. Typing the last letter of a keyword triggers
            // its case, while the same keyword followed by a space matches nothing.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Handler() binds to the calling thread's looper; text watchers run on the UI
                // thread, so the delayed focus requests are delivered there.
                val handler = Handler()
                val connectionStateChanged =
                    Intent("com.quabero.androidclient.service.VOConnectionManager.BROADCAST_CONNECTION_STATE_CHANGED")
                when (s.toString().lowercase(Locale.getDefault())) {
                    "victoropschaos" -> {
                        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
                        val editor = preferences.edit()
                        // chaosPref holds the value before the toggle. For example, a stored true
                        // is written back as false, the button becomes GONE and the toast reports
                        // chaos disabled.
                        val chaosPref = preferences.getBoolean(Feature.chaosEnabledKey, false)
                        editor.putBoolean(Feature.chaosEnabledKey, !chaosPref)
                        editor.apply()
                        chaos_btn.visibility = if (chaosPref) View.GONE else View.VISIBLE
                        // Clearing the field re-enters onTextChanged with an empty string, which
                        // matches no case, so the reset goes no deeper.
                        username_et.setText("")
                        // Focus is requested on a later pass of the message loop, after the
                        // current text-change dispatch and the setText above have finished.
                        handler.postDelayed(
                            { username_et.requestFocus() }, 1
                        )
                        if (chaosPref) showToast("chaos disabled.") else showToast("chaos enabled.")
                    }

                    "victoropsstage" -> {
                        // Switches ServerConfig to another environment; the other environment
                        // cases differ only in the enum value and the toast text.
                        ServerConfig.setEnvironment(Environment2.STAGE)
                        username_et.setText("")
                        handler.postDelayed(
                            { username_et.requestFocus() }, 1
                        )
                        showToast("Now hooked up to staging environment.")
                    }

                    "victoropsdev" -> {
                        ServerConfig.setEnvironment(Environment2.DEV)
                        username_et.setText("")
                        handler.postDelayed(
                            { username_et.requestFocus() }, 1
                        )
                        showToast("Now hooked up to dev environment.")
                    }

                    "victoropsprod" -> {
                        ServerConfig.setEnvironment(Environment2.PROD)
                        username_et.setText("")
                        handler.postDelayed(
                            { username_et.requestFocus() }, 1
                        )
                        showToast("Now hooked up to production.")
                    }

                    "victoropsawsstage" -> {
                        ServerConfig.setEnvironment(Environment2.AWSSTAGE)
                        username_et.setText("")
                        handler.postDelayed(
                            { username_et.requestFocus() }, 1
                        )
                        showToast("Now hooked up to AWS staging environment.")
                    }

                    "victoropsawsprod" -> {
                        ServerConfig.setEnvironment(Environment2.AWSPROD)
                        username_et.setText("")
                        handler.postDelayed(
                            { username_et.requestFocus() }, 1
                        )
                        showToast("Now hooked up to AWS production environment.")
                    }

                    "victoropsbugreport" -> {
                        showToast("Generating swipe report.")
                        LOG.debug("Swipe report initiated")
                    }

                    "victoropserror" -> {
                        showToast("Creating Issue Report.")
                        LOG.debug("Issue Report purposely created")
                        FakeBugReportError()
                    }

                    "victoropscrash" -> {
                        showToast("Generating Crash Dump.")
                        LOG.debug("Crash Dump purposely created")
                        // The exception propagates out of the text watcher on the UI thread, so
                        // unless something above catches it the app crashes at once.
                        throw RuntimeException("Test Crash")
                    }

                    "victoropsdebug" -> {
                        // Writes the notify flag through FilterPrefs with the application context,
                        // then broadcasts the connection-state action so any receiver registered
                        // for it can react.
                        FilterPrefs.setNotifyEnabled(true, QuabeRoApplication.appContext)
                        username_et.setText("")
                        handler.postDelayed(
                            { username_et.requestFocus() }, 1
                        )
                        QuabeRoApplication.appContext.sendBroadcast(connectionStateChanged)
                    }

                    "victoropsnodebug" -> {
                        FilterPrefs.setNotifyEnabled(false, QuabeRoApplication.appContext)
                        username_et.setText("")
                        handler.postDelayed(
                            { username_et.requestFocus() }, 1
                        )
                        QuabeRoApplication.appContext.sendBroadcast(connectionStateChanged)
                    }

                    "victoropsplayground" -> {
                        ServerConfig.setEnvironment(Environment2.PLAYGROUND)
                        username_et.setText("")
                        handler.postDelayed(
                            { username_et.requestFocus() }, 1
                        )
                        showToast("Now hooked up to playground environment.")
                    }
                }
            }

            override fun afterTextChanged(s: Editable) {}
        })
        return view
    }

    override fun onResume() {
        super.onResume()
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // Re-reads the chaos flag on every resume, so a toggle made while the fragment was paused
        // is reflected in the button.
        chaos_btn.visibility = if (prefs.getBoolean(Feature.chaosEnabledKey, false)) View.VISIBLE else View.GONE
        // Restores the dialog that onPause dismissed if a login is still pending.
        if (showingProgress) showProgressDialog()
        analytics.trackScreen(javaClass.simpleName)
    }

    override fun onPause() {
        // Dismissed here and again in onStop. Both calls go through the same isShowing and isAdded
        // guard, and neither touches showingProgress.
        dismissProgressDialog()
        super.onPause()
    }

    override fun onStop() {
        super.onStop()
        dismissProgressDialog()
    }

    /**
     * On success, ends the progress state and wipes both fields so no credentials remain in the
     * views. It then finishes the host activity with RESULT_OK and an empty Intent as the result.
     */
    override fun onLoginSuccess() {
        hideProgress()
        username_et.setText("")
        password_et.setText("")
        val data = Intent()
        activity?.setResult(Activity.RESULT_OK, data)
        activity?.finish()
    }

    private fun showToast(toastMessage: String) {
        val toast = ToastHelper.makeToast(requireContext(), toastMessage, Toast.LENGTH_SHORT)
        // Centred horizontally at the top, offset 20 pixels down.
        toast.setGravity(Gravity.CENTER_HORIZONTAL or Gravity.TOP, 0, 20)
        toast.show()
    }

    /** Shows dialog asking the user to select a company. */
    fun showCompanyDialog(companies: ArrayList<Company>) {
        // Posting to the main looper builds and shows the dialog on the UI thread whatever thread
        // calls this. Nothing is shown when newInstance returns null.
        val mainLooper = Handler(Looper.getMainLooper())
        mainLooper.post {
            val dialog = CompanyListDialog.newInstance(this@PasswordLoginFragment, companies, false)
            if (dialog != null) {
                val fm = parentFragmentManager
                dialog.show(fm, companyDialogTag)
            }
        }
    }

    /**
     * Same flow as showCompanyDialog but uses CompanySelectDialogFragment, which is reached from
     * SELECT_ANY_COMPANY.
     */
    private fun showAnyCompanyDialog(companies: ArrayList<Company>) {
        val mainLooper = Handler(Looper.getMainLooper())
        mainLooper.post {
            val dialog = CompanySelectDialogFragment.create(this@PasswordLoginFragment, companies)
            if (dialog != null) {
                val fm = parentFragmentManager
                dialog.show(fm, companyDialogTag)
            }
        }
    }

    /**
     * Return path from a company dialog: stores the chosen id and retries performLogin, which
     * shows progress again and now sends the id with the request.
     */
    override fun onCompanySelected(companyId: String, companyName: String) {
        this.companyId = companyId
        performLogin()
    }

    /**
     * Progress is hidden before any branch runs, so the company-selection cases leave no dialog
     * spinning while the picker is open. Branches that call hideProgress again only repeat the
     * flag reset and the guarded dismiss.
     */
    override fun onLoginError(errorProperties: VOLoginErrorProperties) {
        hideProgress()

        when (errorProperties.loginError) {
            // Clears only the password, so the username stays for a retry, and marks both fields
            // with the error icon.
            LoginErrorType.BAD_PASSWORD -> {
                LOG.debug("login failed, error was {}", errorProperties.loginError)
                companyId = null
                password_et.setText("")
                password_et.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.alerts_and_states_error,
                    0,
                    0,
                    0
                )
                username_et.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.alerts_and_states_error,
                    0,
                    0,
                    0
                )
                showErrorDialog(
                    this.getString(R.string.login_failed),
                    this.getString(R.string.login_authentication_problem)
                )
                hideProgress()
            }
            // Network-type failures. The isAdded check matters because showErrorDialog uses
            // requireActivity, which throws if the fragment is detached by the time the callback
            // arrives.
            LoginErrorType.UNEXPECTED_RESPONSE,
            LoginErrorType.GENERAL,
            LoginErrorType.TIMEOUT,
            LoginErrorType.CONNECT -> {
                LOG.error("login failed, error was {}", errorProperties.loginError)
                if (isAdded) {
                    showErrorDialog(
                        this.getString(R.string.login_failed),
                        this.getString(R.string.login_error_network_failure)
                    )
                    hideProgress()
                }
            }
            // Reads the stored credentials from newLogoutRequest to prefill the username, then
            // chooses the message by the previous login method. Only the non-SSO branch clears the
            // session afterwards.
            LoginErrorType.TOKEN_EXPIRATION -> {
                companyId = null
                val credentials = SocketManager.getInstance().newLogoutRequest()
                username_et.setText(credentials.username)
                val loginMethod = credentials.loginMethod

                if (loginMethod == IncidentTags.LoginMethod.SSO) {
                    showErrorDialog(
                        this.getString(R.string.login_failed),
                        this.getString(R.string.login_error_timeout_SSO_token_expired)
                    )
                } else {
                    showErrorDialog(
                        this.getString(R.string.login_failed),
                        this.getString(R.string.login_error_timeout_password_token_expired)
                    )
                    SocketManager.getInstance().newLogoutRequest().clearSession()
                }
                hideProgress()
            }
            LoginErrorType.NEEDS_SSO -> {
                companyId = null
                showErrorDialog(
                    this.getString(R.string.login_failed),
                    this.getString(R.string.login_error_must_use_SSO)
                )
                hideProgress()
            }

            // Fetches the company list from SocketManager and hands it to the picker; the login
            // resumes only when onCompanySelected fires.
            LoginErrorType.SELECT_COMPANY -> {
                val companyList = SocketManager.getInstance().companies
                showCompanyDialog(companyList)
            }

            LoginErrorType.SELECT_ANY_COMPANY -> {
                val companyList = SocketManager.getInstance().companies
                showAnyCompanyDialog(companyList)
            }

            LoginErrorType.NO_COMPANY_LIST -> {
                companyId = null
                showErrorDialog(
                    this.getString(R.string.login_failed),
                    this.getString(R.string.login_error_no_companies)
                )
                hideProgress()
            }

            // A null title or message becomes an empty string. The tag lookup on the activity's
            // fragment manager stops a second kill-switch dialog from stacking when this error
            // repeats, and nothing is shown if create returns null.
            LoginErrorType.MOBILE_VALIDATION -> {
                LOG.error("login failed because of kill switch")
                val title: String = errorProperties.title ?: ""
                val message: String = errorProperties.message ?: ""
                val killSwitchDialogFragment: BaseDialogFragment? =
                    KillSwitchDialogFragment.create(title, message, errorProperties.showOK, errorProperties.showUpdate)

                if (activity?.supportFragmentManager?.findFragmentByTag("KILL_SWITCH_DIALOG_FRAGMENT_TAG") == null
                    && killSwitchDialogFragment != null
                ) {
                    activity?.supportFragmentManager?.let {
                        killSwitchDialogFragment.show(
                            it,
                            "KILL_SWITCH_DIALOG_FRAGMENT_TAG"
                        )
                    }
                }
                hideProgress()
            }

            else -> {
                LOG.error("login failed, error was {}", errorProperties.loginError)
                showErrorDialog(
                    this.getString(R.string.login_failed),
                    this.getString(R.string.login_error_problem)
                )
                hideProgress()
            }
        }
    }

    /**
     * Handles the keyboard send action by logging out, clearing the session and calling
     * performLogin directly, so unlike the submit button it does no trimming or empty-field check.
     * Returning false for other actions leaves them to the field's default handling.
     */
    override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        val handled: Boolean
        if (actionId == EditorInfo.IME_ACTION_SEND) {
            SocketManager.getInstance().logout(null)
            SocketManager.getInstance().newLogoutRequest().clearSession()
            performLogin()
            handled = true
        } else {
            handled = false
        }
        return handled
    }

    private fun showErrorDialog(title: String, msg: String) {
        // The dark theme selects the dark dialog style. requireActivity below needs the fragment
        // to be attached.
        val themeContext: Int = when {
            QuabeRoApplication.getInstance().isDarkThemeActive -> {
                R.style.MainDialogThemeDark
            }
            else -> {
                R.style.MainDialogTheme
            }
        }
        ThemedAlertBuilder(requireActivity(), themeContext)
            .setTitle(title)
            .setMessage(msg)
            .setPositiveButton(R.string.dialog_positive_ok) { dialog, which -> onErrorDialogOk(dialog, which) }
            .show()
    }

    private fun onErrorDialogOk(dialog: DialogInterface, which: Int) {
    }

    /**
     * Trims the username in place and rejects an empty username or password with an error dialog.
     * Otherwise it logs out, clears the session and starts performLogin.
     */
    private fun attemptLogin() {
        // Trim whitespace from both ends of the username.

        // Local variables used in the block below.
        val text: String = username_et.getText().toString()
        val len: Int = text.length
        var st = 0
        var off = 0



        var `val` = text.toCharArray()
        var end = len - 1
        var mid: Int = off
        // st is 0 while mid advances past leading characters at or below ' ', and 1 while end
        // moves back past trailing ones. Example: "  bob " (len 6) moves mid to 2, then end from 5
        // to 4, giving substring(2, 5) = "bob". All-whitespace input stops with mid = len, giving
        // an empty string.
        while (mid <= end) {
            val index: Int = if (st == 0) mid else end
            val match: Boolean = `val`[index] <= ' '
            if (st == 0) {
                if (match) ++mid else st = 1
            } else {
                if (match) --end else break
            }
        }
        val trimmedText: String = text.substring(mid, end + 1)
        // Writes the trimmed text back so that the emptiness check and performLogin both read the
        // trimmed value.
        username_et.setText(trimmedText)
        if (TextUtils.isEmpty(username_et.getText().toString())
            || TextUtils.isEmpty(password_et.getText().toString())
        ) {
            showErrorDialog(getString(R.string.login_failed), getString(R.string.user_password_form_error))
            hideProgress()
        } else {
            SocketManager.getInstance().logout(null)
            SocketManager.getInstance().newLogoutRequest().clearSession()
            performLogin()
        }
    }

    private fun performLogin() {
        // Chooses the path from SocketManager's current loginMethod. Username/password and
        // password-token go through login with the typed fields; any other method goes through
        // loginSso with SocketManager's stored loginCompany. companyId is passed on either path.
        if (SocketManager.getInstance().loginMethod == IncidentTags.LoginMethod.USERNAME_PASSWORD
            || SocketManager.getInstance().loginMethod == IncidentTags.LoginMethod.PASSWORD_TOKEN
        ) {
            showProgress()
            var username = username_et.getText().toString().lowercase(Locale.getDefault())
            username = username.substringBefore("@")
            SocketManager.getInstance()
                .login(username, password_et.getText().toString(), companyId, this)
        } else {
            showProgress()
            SocketManager.getInstance().loginSso(
                SocketManager.getInstance().loginCompany,
                companyId,
                SocketManager.getInstance().loginMethod,
                this
            )
        }
    }

    private fun openResetPassword() {
        startActivity(Intent(activity, ResetPasswordActivity::class.java))
    }

    /**
     * The hard cast throws ClassCastException if the host is not UserLoginActivity; startSsoLogin
     * uses a safe cast and does nothing in that case.
     */
    private fun startAppleLogin() {
        (activity as UserLoginActivity).startAppleSignIn()
    }

    private fun startGithubLogin() {
        (activity as UserLoginActivity).startGithubSignIn()
    }

    private fun startSsoLogin() {
        (activity as? UserLoginActivity)?.startDefaultSso()
    }

    private fun showProgressDialog() {
        // Shows the dialog only when it is neither showing nor added, because showing a
        // DialogFragment instance that is still added throws.
        if (!progressDialog.isShowing() && !progressDialog.isAdded) {
            progressDialog.show(
                parentFragmentManager,
                "PROGRESS_DIALOG_PASSWORD_FRAGMENT"
            )
        }
    }

    private fun dismissProgressDialog() {
        // Dismisses only when the dialog is both showing and added, so lifecycle calls made while
        // no dialog is up do nothing.
        if (progressDialog.isShowing() && progressDialog.isAdded) {
            progressDialog.dismiss()
        }
    }

    /**
     * showProgress and hideProgress change the flag as well as the dialog, while
     * showProgressDialog and dismissProgressDialog touch only the dialog and are what the
     * lifecycle methods use.
     */
    private fun showProgress() {
        showingProgress = true
        showProgressDialog()
    }

    private fun hideProgress() {
        showingProgress = false
        dismissProgressDialog()
    }

    private fun openChaosPreferences() {
        // Opens the chaos preference screen, reached only through chaos_btn, which is visible only
        // while the chaos flag is on.
        startActivity(Intent(QuabeRoApplication.appContext, VOChaosPreferenceActivity::class.java))
    }

    companion object {
        lateinit var LOG: Logger
        private const val timeoutMillis = (60 * 1000 // 1 minute
                ).toLong()

        /**
         * Takes no arguments: the fragment reads its state from SocketManager, preferences and its
         * own views.
         */
        fun newInstance(): PasswordLoginFragment {
            return PasswordLoginFragment()
        }
    }

}
