package com.quabero.androidclient.activation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import app.activation.ActivationManager
import app.session.SocketManager
import app.teams.BaseCursorFragment
import com.quabero.androidclient.R
import com.quabero.androidclient.activation.model.ActivationStep
import com.quabero.androidclient.networking.rest.AccountCreationPayload
import com.quabero.androidclient.networking.rest.AccountCreationResponse
import com.quabero.androidclient.networking.rest.PasswordPayload
import com.quabero.androidclient.networking.vomessage.VOLoginErrorProperties
import onboarding.SetupStep
import retrofit2.Response

/**
 * The destination of the invitation link (full flow: name, username and password, POST
 * auth/activate/{token}) and of the "set" link (password only, POST auth/set/{token}). On success
 * the user is logged in with the returned username and the new password, and onboarding goes on.
 */
class ActivationCreateAccountFragment : BaseCursorFragment() {

    private lateinit var userInfo: ActivationStep.AccountCreation.UserInfo
    private lateinit var firstNameEdit: EditText
    private lateinit var lastNameEdit: EditText
    private lateinit var usernameEdit: EditText
    private lateinit var passwordEdit: EditText
    private lateinit var confirmPasswordEdit: EditText

    private fun getActivationActivity() = activity as? ActivationActivity

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.activation_create_account_fragment, container, false)

        // From a link the activity holds the token; a resumed onboarding reads the stored step.
        val fullFlow = arguments?.getBoolean("com.quabero.androidclient.activation.IS_FROM_ACTIVATION_DEEP_LINK", false) ?: false
        val passwordOnly = arguments?.getBoolean("com.quabero.androidclient.activation.IS_FROM_SET_PASSWORD_DEEP_LINK_KEY", false) ?: false
        userInfo = if (fullFlow || passwordOnly) {
            ActivationStep.AccountCreation.UserInfo(token = getActivationActivity()?.creationToken ?: "", isFullFlow = fullFlow)
        } else {
            ActivationManager.loadActivationStep().asAccountCreation()?.userInfo ?: ActivationStep.AccountCreation.UserInfo()
        }
        ActivationManager.saveActivationStep(ActivationStep.AccountCreation(userInfo))

        firstNameEdit = rootView.findViewById(R.id.first_name_et)
        lastNameEdit = rootView.findViewById(R.id.last_name_et)
        usernameEdit = rootView.findViewById(R.id.username_et)
        passwordEdit = rootView.findViewById(R.id.password_enter_et)
        confirmPasswordEdit = rootView.findViewById(R.id.password_confirm_et)
        firstNameEdit.setText(userInfo.firstName)
        lastNameEdit.setText(userInfo.lastName)
        usernameEdit.setText(userInfo.username)
        // The "set" link asks for the password only.
        rootView.findViewById<View>(R.id.names_ll).visibility = if (userInfo.isFullFlow) View.VISIBLE else View.GONE

        rootView.findViewById<Button>(R.id.next_btn).setOnClickListener { onNextClicked() }
        return rootView
    }

    private fun onNextClicked() {
        val password = passwordEdit.text.toString()
        val confirm = confirmPasswordEdit.text.toString()
        val onSuccess: (Response<AccountCreationResponse>) -> Unit = { response ->
            val username = response.body()?.username ?: userInfo.username
            // The token is kept for this user, so the link opened again while logged in resumes onboarding.
            ActivationManager.saveActivationToken(username, userInfo.token)
            ActivationManager.saveActivationStep(ActivationStep.GetNotified)
            logIn(username, password)
        }
        val onError: (String?) -> Unit = { message ->
            getActivationActivity()?.showErrorDialog(message = message ?: getString(R.string.unknown_error))
        }
        if (userInfo.isFullFlow) {
            userInfo.firstName = firstNameEdit.text.toString().trim()
            userInfo.lastName = lastNameEdit.text.toString().trim()
            userInfo.username = usernameEdit.text.toString().trim()
            ActivationManager.saveActivationStep(ActivationStep.AccountCreation(userInfo))
            val payload = AccountCreationPayload(username = userInfo.username, firstName = userInfo.firstName,
                    lastName = userInfo.lastName, name = "${userInfo.firstName} ${userInfo.lastName}",
                    password = password, password_confirm = confirm)
            ActivationManager.createAccount2(userInfo.token, payload, onError, onSuccess)
        } else {
            ActivationManager.createPassword2(userInfo.token, PasswordPayload(password, confirm), onError, onSuccess)
        }
    }

    /**
     * Like the password reset screen: the login goes without a company. If it fails, the account
     * is set up all the same: the user logs in from the login screen, and onboarding resumes then.
     */
    private fun logIn(username: String, password: String) {
        SocketManager.getInstance().login(username, password, null, object : SocketManager.LoginCallback {
            override fun onLoginSuccess() {
                getActivationActivity()?.navigateTo(SetupStep.GET_NOTIFIED)
            }

            override fun onLoginError(errorProps: VOLoginErrorProperties) {
                activity?.runOnUiThread {
                    getActivationActivity()?.showErrorDialog(message = getString(R.string.login_error_problem)) {
                        getActivationActivity()?.navigateTo(SetupStep.LOGIN)
                    }
                }
            }
        })
    }
}
