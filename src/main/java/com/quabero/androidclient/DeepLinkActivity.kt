/*
 * Routes an incoming link to the right screen and then closes, so nothing of this activity stays
 * on screen. onCreate checks the link in order. A portal membership link opens in WebViewActivity.
 * A URI fragment that matches a known shape goes to SplashActivity with its parts as extras. Any
 * other link falls through to handleDeepLink, which reads a company, a token and a login method
 * from the path and hands them to UserLoginActivity. The fields below are filled only by
 * handleDeepLink. The analytics field must be assigned in onCreate before that method runs.
 */
package com.quabero.androidclient

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.quabero.androidclient.common.VOAnalytics
import app.common.IncidentTags
import app.common.IncidentUiHelper
import org.slf4j.LoggerFactory

class DeepLinkActivity : AppCompatActivity() {

    /**
     * Copied from the link in handleDeepLink and sent on as the login extras; empty or null values
     * are passed as they are.
     */
    private var scheme: String? = null
    private var host: String? = null
    /**
     * Path segment 0 when the link has at least two segments, otherwise empty.
     */
    private var company = ""
    /**
     * Starts as path segment 1. A GitHub or Apple link replaces it with another segment, as traced
     * in handleDeepLink.
     */
    private var token = ""
    /**
     * SSO by default, then overridden by GitHub or Apple; it is never null once handleDeepLink has
     * run.
     */
    private var loginMethod: IncidentTags.LoginMethod? = null

    /**
     * Taken from the application in onCreate, before any path can reach handleDeepLink.
     */
    lateinit var analytics: VOAnalytics

    /**
     * Builds the login hand-off from the link's path segments. The GitHub and Apple checks use
     * substring matches on the whole URI, so a link containing both words ends up as APPLE,
     * because that check runs last.
     */
    private fun handleDeepLink(deepLinkData: Uri) {
        scheme = deepLinkData.scheme
        host = deepLinkData.host
        // The elvis binds tighter than >=, so a null segment list counts as zero segments. With
        // fewer than two segments, company and token both end up empty.
        if (deepLinkData.pathSegments?.size ?: 0 >= 2) {
            company = deepLinkData.pathSegments[0]
            token = deepLinkData.pathSegments[1]
        } else {
            company = ""
            token = ""
        }

        // SSO login.
        loginMethod = IncidentTags.LoginMethod.SSO

        // GITHUB login.
        if (deepLinkData.toString().contains("github")) {
            // For example, a GitHub link with segments [acme, x, t1] gives company acme and token
            // t1. With only two segments the token becomes empty; it does not keep segment 1.
            token = if (deepLinkData.pathSegments?.size ?: 0 >= 3) {
                deepLinkData.pathSegments[2]
            } else {
                ""
            }

            loginMethod = IncidentTags.LoginMethod.GITHUB
        }

        // Apple login.
        if (deepLinkData.toString().contains("apple")) {
            // Takes the last segment whatever the count; with no segments the token is empty.
            token = deepLinkData.pathSegments.lastOrNull() ?: ""

            loginMethod = IncidentTags.LoginMethod.APPLE
        }

        // The debug log leaves the token out. The analytics event below includes it only in the
        // form returned by ellipsizeMiddle(token, 20).
        logger.debug("Scheme: $scheme Host: $host Company: $company")

            analytics.sendEventWithParams("SSO", "deepLink", "OK", object : HashMap<String, Any>() {
            init {
                put("data", "Scheme: $scheme Host: $host Company: " +
                        "$company Token: ${IncidentUiHelper.ellipsizeMiddle(token, 20)}")
            }
        })

        // FLAG_ACTIVITY_NEW_TASK is needed because the start goes through the application context,
        // not an activity. CLEAR_TOP brings an existing login screen forward instead of stacking a
        // new one.
        val intent = Intent(applicationContext, UserLoginActivity::class.java)
        intent.putExtra("com.quabero.androidclient.service.ApplicationMessageHandler.BROADCAST_ACTION_SSO_LOGGED_IN_HOST", host)
        intent.putExtra("com.quabero.androidclient.service.ApplicationMessageHandler.BROADCAST_ACTION_SSO_LOGGED_IN_COMPANY", company)
        intent.putExtra("com.quabero.androidclient.service.ApplicationMessageHandler.BROADCAST_ACTION_SSO_LOGGED_IN_KEY", token)
        intent.putExtra("com.quabero.androidclient.service.ApplicationMessageHandler.BROADCAST_ACTION_SSO_LOGGED_IN_SCHEME", scheme)
        intent.putExtra("com.quabero.androidclient.service.ApplicationMessageHandler.BROADCAST_ACTION_SSO_LOGGED_IN", true)
        intent.putExtra("com.quabero.androidclient.service.ApplicationMessageHandler.BROADCAST_ACTION_SSO_LOGGED_IN_TYPE", loginMethod)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        applicationContext.startActivity(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        logger.debug("onCreate(): intent = $intent")

        // The cast assumes the app's Application class is QuabeRoApplication.
        analytics = (application as QuabeRoApplication).analytics
        val intent: Intent? = intent
        if (intent != null) {
            val deepLinkData: Uri? = intent.data
            if (deepLinkData != null) {
                logger.debug(deepLinkData.path)
                // All three conditions must hold: https scheme, the portal host in any letter
                // case, and the membership link text anywhere in the URI. Such a link skips every
                // other routing and closes at once.
                if (deepLinkData.scheme == "https" && deepLinkData.host.equals("portal.quabero.com", ignoreCase = true)
                    && deepLinkData.toString().contains("membership/#/link", ignoreCase = true)) {
                    val webViewIntent = Intent(applicationContext, WebViewActivity::class.java)
                    webViewIntent.putExtra("com.quabero.androidclient.URI_TO_SHOW", deepLinkData.toString())
                    webViewIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    webViewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    applicationContext.startActivity(webViewIntent)
                    finish()
                    return
                }

                // Splitting on "/" and dropping empty pieces means "/person/42" and "person/42/"
                // both give [person, 42].
                deepLinkData.fragment?.let { fragment ->
                    val parts = ArrayList<String>()

                    for (part in fragment.split("/")) {
                        if (part.isNotEmpty()) {
                            parts.add(part)
                        }
                    }

                    if (parts.isNotEmpty()) {
                        // Branches are tried in order and the first match wins. Here,
                        // "x/y/z/c1/users/u9" gives six parts with parts[4] = users, so parts[3] =
                        // c1 is sent as the company id and the full parts array follows it.
                        if ((parts.size >= 6) && (parts[4] == "users" || parts[4] == "incident")) {
                            val segments = deepLinkData.pathSegments
                            val splashIntent = Intent(applicationContext, SplashActivity::class.java)
                            splashIntent.putExtra("com.quabero.androidclient.SplashActivity.FROM_DEEPLINK", true)
                            splashIntent.putExtra("com.quabero.androidclient.SplashActivity.DEEPLINK_COMPANY_ID", parts[3] ?: "")
                            splashIntent.putExtra("com.quabero.androidclient.SplashActivity.DEEPLINK_PARTS", parts.toTypedArray())
                            splashIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            splashIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            applicationContext.startActivity(splashIntent)
                            finish()
                        } else if ((parts.size >= 2) && ((parts[0] == "person") || (parts[0] == "incident"))) {
                            val segments = deepLinkData.pathSegments
                            val splashIntent = Intent(applicationContext, SplashActivity::class.java)
                            splashIntent.putExtra("com.quabero.androidclient.SplashActivity.FROM_DEEPLINK", true)
                            splashIntent.putExtra("com.quabero.androidclient.SplashActivity.DEEPLINK_COMPANY_ID",
                                if (segments.size >= 2) segments[1]?.toString() ?: "" else "")
                            splashIntent.putExtra("com.quabero.androidclient.SplashActivity.DEEPLINK_PARTS",
                                parts.toTypedArray())
                            splashIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            splashIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            applicationContext.startActivity(splashIntent)
                            finish()
                        } else if (parts.size == 3 && parts.first() == "onboarding" && parts[1] == "create-user") {
                            val activationTokenSegment: String? = parts.last()
                            val splashIntent = Intent(applicationContext, SplashActivity::class.java)
                            splashIntent.putExtra("com.quabero.androidclient.activation.IS_FROM_ACTIVATION_DEEP_LINK", true)
                            splashIntent.putExtra("com.quabero.androidclient.activation.ACTIVATION_CREATION_TOKEN", activationTokenSegment)
                            splashIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            splashIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            applicationContext.startActivity(splashIntent)
                            finish()
                        } else if (parts.size == 2 && parts.first() == "set") {
                            val activationTokenSegment: String? = parts.last()
                            val splashIntent = Intent(applicationContext, SplashActivity::class.java)
                            splashIntent.putExtra("com.quabero.androidclient.activation.IS_FROM_SET_PASSWORD_DEEP_LINK_KEY", true)
                            splashIntent.putExtra("com.quabero.androidclient.activation.ACTIVATION_CREATION_TOKEN", activationTokenSegment)
                            splashIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            splashIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            applicationContext.startActivity(splashIntent)
                            finish()
                        } else if (parts.size == 2 && parts.first() == "reset") {
                            val activationTokenSegment: String? = parts.last()
                            val splashIntent = Intent(applicationContext, SplashActivity::class.java)
                            splashIntent.putExtra("com.quabero.androidclient.resetPassword.IS_FROM_RESET_PASSWORD_DEEP_LINK_KEY", true)
                            splashIntent.putExtra("com.quabero.androidclient.resetPassword.RESET_PASSWORD_TOKEN", activationTokenSegment)
                            splashIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            splashIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            applicationContext.startActivity(splashIntent)
                            finish()
                        }
                    }
                }
                // finish() in a matched branch sets isFinishing, so only links that none of the
                // branches routed, including links with no fragment, reach the login hand-off.
                if (!isFinishing) handleDeepLink(deepLinkData)
            }
        }
        // Runs on every path, including a missing intent or missing link data, so the activity
        // always closes after onCreate.
        finish()
    }

    /**
     * Only replaces the stored intent. No routing runs here, because the links are read only in
     * onCreate.
     */
    override fun onNewIntent(newIntent: Intent) {
        super.onNewIntent(newIntent)
        logger.debug("onNewIntent(): intent = $intent")
        setIntent(newIntent)
    }

    public override fun onPause() {
        super.onPause()
        logger.debug("onPause()")
    }

    public override fun onResume() {
        super.onResume()
        logger.debug("onResume()_0: intent = $intent")
    }

    public override fun onStop() {
        super.onStop()
        logger.debug("onStop()")
    }

    public override fun onStart() {
        super.onStart()
    }

    public override fun onSaveInstanceState(savedInstanceState: Bundle) {
        super.onSaveInstanceState(savedInstanceState)
    }

    companion object {
        private val logger = LoggerFactory.getLogger(DeepLinkActivity::class.java)
    }
}
