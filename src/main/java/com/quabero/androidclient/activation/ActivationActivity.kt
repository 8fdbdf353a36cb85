package com.quabero.androidclient.activation

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.navigation.fragment.NavHostFragment
import app.activation.ActivationManager
import app.activation.QuabeRoContacts
import app.broadcast.ConnectionManager
import app.common.BundleStore
import app.dialogs.ActivationProgressDialogFragment
import app.dialogs.ThemedAlertBuilder
import app.dialogs.ToastHelper
import app.session.SocketManager
import com.quabero.androidclient.R
import com.quabero.androidclient.activation.model.ActivationStep
import com.quabero.androidclient.UserLoginActivity
import com.quabero.androidclient.VOBaseActivity
import com.quabero.androidclient.QuabeRoApplication
import onboarding.NotifyOption
import onboarding.SetupStep

/**
 * Hosts the onboarding navigation graph and holds the state its fragments share: the creation
 * token, the selected notify option, and listener slots for connectivity and contact-add results.
 */
class ActivationActivity : VOBaseActivity() {

    companion object {
        const val ACTIVATION_CREATION_TOKEN_KEY = "com.quabero.androidclient.activation.ACTIVATION_CREATION_TOKEN"
    }

    // some required variables for on boarding
    private lateinit var hostFragment: NavHostFragment
    private var alertDialog: AlertDialog? = null
    var creationToken : String = ""
    private var backPressCount = 0
    var selectedOption = NotifyOption.OptionOneNotificationCall
    var connectionStateListener: ((ConnectionManager.NetworkState) -> Unit)? = null
    var permissionResultListener: ((Boolean) -> Unit)? = null
    private var animationDialog: ActivationProgressDialogFragment? = null

    /**
     * Forwards connection-state broadcasts to whichever listener a fragment has set. With no
     * listener set, the broadcast is dropped.
     */
    private val networkBroadcastReceiver =
        object : BroadcastReceiver() {

            override fun onReceive(context: Context?, intent: Intent?) {

                val action = intent?.action

                when (action) {
                    "com.quabero.androidclient.service.VOConnectionManager.BROADCAST_CONNECTION_STATE_CHANGED" -> {
                        connectionStateListener?.invoke(ConnectionManager.snapshotState())
                    }
                }
            }
        }

    /**
     * Back handling keys off the current destination's label, so renaming a label in the graph
     * changes which branch runs.
     */
    override fun onBackPressed() {

        // the user is on the welcome fragment
        if (hostFragment.navController.currentDestination?.label == "Welcome Fragment") {

            // allow them out of the fragment
            if (backPressCount >= 1) {

                // leave app and go to the home screen in the background
                val intent = Intent(Intent.ACTION_MAIN)
                // Launching the home screen sends the app to the background without finishing this
                // activity, so onboarding stays where it was left.
                intent.addCategory(Intent.CATEGORY_HOME)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
            } else {

                // show a toast instructing the user to hit back again
                ToastHelper.makeToast(this, "Press the back button again to close Alertwise.", Toast.LENGTH_SHORT)
                    .show()

                // onStart resets this count to zero, so the second press must come before the
                // activity is started again.
                backPressCount += 1
            }
        }
        // the user is on the select notifications fragment
        else if (hostFragment.navController.currentDestination?.label == "Select Notifications Fragment") {

            // back out to the get notified fragment
            navigateTo(SetupStep.GET_NOTIFIED)
        }
        else if (hostFragment.navController.currentDestination?.label == "Setup Phone Fragment") {

            // back out to the select notifications fragment
            navigateTo(SetupStep.SELECT_NOTIFICATIONS)
        }
        // the user is on the get notified, verify phone or notification summary fragment
        else if (hostFragment.navController.currentDestination?.label == "Get Notified Fragment"
            || hostFragment.navController.currentDestination?.label == "Verify Phone Fragment"
            || hostFragment.navController.currentDestination?.label == "Notification Summary Fragment" ) {

            // do nothing (prevents back behavior)
        }
        else {

            // default back behavior
            super.onBackPressed()
        }
    }

    /**
     * LOGIN and SSO open the login screen and finish this activity. Every other step is a graph
     * destination reached by its fragmentId, with the optional bundle passed as arguments.
     */
    fun navigateTo(to : SetupStep, bundle: Bundle? = null) {

        // determine the correct destination, then navigate to it
        when (to) {

            SetupStep.LOGIN -> {

                val loginIntent = Intent(this,UserLoginActivity::class.java)

                loginIntent.putExtra("KEY_SHOWN_FROM_ACTIVATION", true)

                startActivity(loginIntent)
                // Finishing leads to onDestroy, which sets SocketManager.activationFlow back to
                // false.
                finish();
            }
            SetupStep.SSO -> {

                val ssoLoginIntent = Intent(this, UserLoginActivity::class.java)

                ssoLoginIntent.putExtra("KEY_SSO_FROM_ACTIVATION", true)
                // Splash continues into onboarding once the SSO login succeeds.
                ActivationManager.activationInProgress = true

                startActivity(ssoLoginIntent)

                finish()

            }
            else -> {

                hostFragment.navController.navigate(to.fragmentId, bundle)
            }
        }
    }

    /**
     * When the token is empty, this shows an error whose OK button finishes the activity, and
     * returns false. Callers must stop the deep-link flow on false.
     */
    private fun validateDeepLinkToken() : Boolean {
        if (creationToken.isEmpty()) {
            Log.d("ActivationActivity", "We somehow got to activation via a deep link intent but no token... Show the user an error")

            val deepLinkTokenMissingMessage = getString(R.string.deep_link_token_error)
            showErrorDialog(message = deepLinkTokenMissingMessage) { finish() }
            return false
        } else {
            return true
        }
    }

    /**
     * Only one alert is kept at a time, because any earlier one is dismissed before the new one
     * replaces it. onDismiss runs only when OK is tapped, after the dialog closes.
     */
    fun showDialog(title: String, msg: String, onDismiss: (() -> Unit)?) {

        // dismiss any current alert dialogs
        alertDialog?.dismiss()

        // build the dialog
        val builder = ThemedAlertBuilder(this, R.style.MainDialogTheme)
        builder.setMessage(msg)
            .setTitle(title)
            .setPositiveButton(getString(R.string.dialog_positive_ok)) { dialog, _ ->
                dialog.dismiss()
                onDismiss?.invoke()
            }

        alertDialog = builder.create()

        // show the dialog
        alertDialog?.show()
    }

    fun showErrorDialog(title: String = getString(R.string.error), message: String, onDismiss: (() -> Unit)? = null) {
        showDialog(title, message, onDismiss)
    }

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        // register network change listener to determine connectivity status
        val intentFilter = IntentFilter()
        intentFilter.addAction("com.quabero.androidclient.service.VOConnectionManager.BROADCAST_CONNECTION_STATE_CHANGED")
        // Registered on the application rather than on this activity. onDestroy must unregister
        // it, or each created instance would leave its receiver registered.
        QuabeRoApplication.getInstance().registerReceiver(networkBroadcastReceiver, intentFilter)

        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setContentView(R.layout.activation_activity)

        val navHostFragment = supportFragmentManager.findFragmentById(R.id.host_fragment) as NavHostFragment?
        if (navHostFragment == null) return
        hostFragment = navHostFragment

        // get any state restored from bundle
        val restoredState = BundleStore.takeBundle("KEY_USER_STATE_BUNDLE")
        if (restoredState != null) {

            // The token is taken from saved state only when empty. The intent block below
            // replaces it only when the intent carries a token.
            if (creationToken.isEmpty()) {
                creationToken = restoredState.getString(ACTIVATION_CREATION_TOKEN_KEY) ?: ""
            }

            // restore the selected option
            selectedOption = restoredState.getString("KEY_USER_SELECTED_OPTION")?.let {
                // valueOf throws IllegalArgumentException for a name not in NotifyOption. A
                // missing entry falls back to OptionOneNotificationCall.
                NotifyOption.valueOf(it)
            } ?: NotifyOption.OptionOneNotificationCall
        }

        // look for any new state passed via intent
        intent?.run {

            // A token in the intent replaces any token restored above. An intent without the extra
            // keeps the current token.
            creationToken = getStringExtra(ACTIVATION_CREATION_TOKEN_KEY) ?: creationToken


            // Only the first matching flag is handled, in this order: full account, password only,
            // SSO continuation, reactivation.
            if (getBooleanExtra("com.quabero.androidclient.activation.IS_FROM_ACTIVATION_DEEP_LINK", false)) {
                // they came via a deep link intent to set up their full account

                if (validateDeepLinkToken()) {
                    Log.d("ActivationActivity", "Setting isInActivation to true from full account deep link")
                    // onDestroy clears SocketManager.activationFlow but not ActivationManager's
                    // in-activation flag.
                    SocketManager.activationFlow = true
                    ActivationManager.isInActivation = true
                    val bundleData = Bundle()
                    bundleData.putBoolean("com.quabero.androidclient.activation.IS_FROM_ACTIVATION_DEEP_LINK", true)
                    navigateTo(SetupStep.CREATE_ACCOUNT, bundleData)
                    // Removing the flag after handling stops the same intent from starting this
                    // flow again when the activity is recreated.
                    removeExtra("com.quabero.androidclient.activation.IS_FROM_ACTIVATION_DEEP_LINK")
                }

            } else if (getBooleanExtra("com.quabero.androidclient.activation.IS_FROM_SET_PASSWORD_DEEP_LINK_KEY", false)) {
                // they came via a deep link intent to set up their password only

                if (validateDeepLinkToken()) {
                    Log.d("ActivationActivity", "Setting isInActivation to true from password only deep link")
                    SocketManager.activationFlow = true
                    ActivationManager.isInActivation = true
                    val bundleData = Bundle()
                    bundleData.putBoolean("com.quabero.androidclient.activation.IS_FROM_SET_PASSWORD_DEEP_LINK_KEY", true)
                    navigateTo(SetupStep.SET_PASSWORD, bundleData)
                    removeExtra("com.quabero.androidclient.activation.IS_FROM_SET_PASSWORD_DEEP_LINK_KEY")
                }

            } else if (getBooleanExtra("com.quabero.androidclient.activation.IS_FROM_SSO_CONTINUATION", false)) {
                // SSO continuation skips the token check and resumes at GET_NOTIFIED.
                Log.d("ActivationActivity", "Setting isInActivation to true from successful sso login")
                SocketManager.activationFlow = true
                ActivationManager.isInActivation = true
                navigateTo(SetupStep.GET_NOTIFIED)
                removeExtra("com.quabero.androidclient.activation.IS_FROM_SSO_CONTINUATION")

            } else if (getBooleanExtra("com.quabero.androidclient.activation.IS_ACTIVATION_REACTIVATION", false)) {
                Log.d("ActivationActivity", "Starting activation reactivation")
                SocketManager.activationFlow = true
                ActivationManager.isInActivation = true
                // Resumes at the step last stored with ActivationManager.saveActivationStep,
                // mapped to its navigation destination. A phone step left unfinished is offered
                // to start again, keeping its notify option.
                var nextStep = ActivationManager.loadActivationStep()
                if (nextStep.shouldGoBackToStartAgain()) {
                    nextStep = ActivationStep.StartedAgain(nextStep.getNotificationSelection())
                    ActivationManager.saveActivationStep(nextStep)
                }
                navigateTo(nextStep.navigationDestination())
                removeExtra("com.quabero.androidclient.activation.IS_ACTIVATION_REACTIVATION")
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d("ActivationActivity", "Setting isInActivation to false from on destroy")
        SocketManager.activationFlow = false
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. That case is ignored here.
        try {
            QuabeRoApplication.getInstance().unregisterReceiver(networkBroadcastReceiver)
        } catch (e: IllegalArgumentException) {}
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            20255 -> {
                // on a granted permission, retry adding the contact
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestPermissionWithCallback()
                }
            }
            else -> {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("KEY_USER_SELECTED_OPTION", selectedOption.name)        // currently selected option
        outState.putString(ACTIVATION_CREATION_TOKEN_KEY, creationToken)        // current activation creation token
        // The same bundle is stored in BundleStore so that the next onCreate can read it under
        // KEY_USER_STATE_BUNDLE.
        BundleStore.putBundle("KEY_USER_STATE_BUNDLE", outState)
    }

    override fun onStart() {
        super.onStart()
        // Each start clears the in-progress flag and resets the back-press count, so the exit
        // confirmation must be repeated after returning.
        ActivationManager.activationInProgress = false
        backPressCount = 0
    }

    // Show the blocking animation dialog
    fun showAnimationDialog(message: String) {
        // Only one progress dialog is tracked, so a new one dismisses the previous one.
        animationDialog?.dismiss()
        animationDialog = ActivationProgressDialogFragment(this, message).apply {
            show(supportFragmentManager, "ANIMATION_DIALOG_TAG")
        }
    }

    /**
     * The result reaches whichever permissionResultListener is set when the callback fires, not
     * the one set when this is called.
     */
    fun requestPermissionWithCallback() {
        QuabeRoContacts.addOrUpdateContact(this) { success, _ ->
            permissionResultListener?.invoke(success)
        }
    }

    /**
     * This applies only to the dialog currently held. Calling it before showAnimationDialog does
     * nothing, and a later dialog does not keep the callback.
     */
    fun setAnimationCallback(callback: (() -> Unit)?) {
        animationDialog?.setDismissCallback {
            callback?.invoke()
        }
    }

    fun dismissAnimationDialog() {
        animationDialog?.dismiss()
    }
}
