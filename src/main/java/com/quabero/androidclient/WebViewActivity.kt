/*
 * Shows a web page in a WebView, then watches where it navigates and hands control back to
 * UserLoginActivity when a known URL appears. The page comes from the URI_TO_SHOW extra and loads
 * only after cookies and cache are cleared and JavaScript and DOM storage are turned on. All URL
 * rules pass through handleUrl, apart from two page-event checks in onPageStarted and
 * onPageFinished. Each handoff starts UserLoginActivity from the application context and then
 * finishes this activity. The provider stored in the companion decides which redirect flag goes
 * into those intents, so callers set it before starting this activity.
 */
package com.quabero.androidclient

import android.annotation.TargetApi
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity

import app.common.IncidentTags.LoginMethod

class WebViewActivity : AppCompatActivity() {

    companion object {
        /**
         * Shared by every instance for the life of the process; when no caller sets it, GITHUB
         * applies.
         */
        private var provider: LoginMethod = LoginMethod.GITHUB

        fun getProvider(): LoginMethod {
            return provider
        }

        fun setProvider(method: LoginMethod) {
            provider = method
        }
    }

    private fun clearCookies(context: Context) {
        // API 22 and later remove cookies without waiting for a callback, then flush so the
        // removal is written to storage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            CookieManager.getInstance().removeAllCookies(null)
            CookieManager.getInstance().flush()
        } else {
            // Older versions need a CookieSyncManager around the removal, and the final sync
            // pushes it to storage.
            val cookieSyncMngr = CookieSyncManager.createInstance(context)
            cookieSyncMngr.startSync()
            val cookieManager = CookieManager.getInstance()
            cookieManager.removeAllCookie()
            cookieManager.removeSessionCookie()
            cookieSyncMngr.stopSync()
            cookieSyncMngr.sync()
        }
    }

    private fun launchAppleLogin(token: String) {
        val userLoginIntent = Intent(applicationContext, UserLoginActivity::class.java)
        userLoginIntent.putExtra("com.quabero.androidclient.UserLoginActivity.IS_APPLE_SIGNIN_REDIRECT", true)
        userLoginIntent.putExtra("com.quabero.androidclient.UserLoginActivity.APPLE_SIGNIN_TOKEN", token)
        userLoginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // NEW_TASK is needed because the start comes from the application context rather than an
        // Activity. CLEAR_TOP brings an existing UserLoginActivity forward and removes whatever
        // sits above it.
        userLoginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        applicationContext.startActivity(userLoginIntent)
        finish()
    }

    private fun launchLogin() {
        val userLoginIntent = Intent(applicationContext, UserLoginActivity::class.java)
        // APPLE selects the Apple redirect flag, and any other provider selects the GitHub one.
        val extra = if (getProvider() == LoginMethod.APPLE)
            "com.quabero.androidclient.UserLoginActivity.IS_APPLE_SIGNIN_REDIRECT"
        else
            "com.quabero.androidclient.UserLoginActivity.IS_GITHUB_REDIRECT"
        userLoginIntent.putExtra(extra, true)
        userLoginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        userLoginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        applicationContext.startActivity(userLoginIntent)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.web_view_full)

        val webview = findViewById<WebView>(R.id.webview)

        val bundle = intent.extras
        // A missing extra or bundle gives an empty string to load.
        val uriToShow = bundle?.getString("com.quabero.androidclient.URI_TO_SHOW") ?: ""

        webview.webViewClient = object : WebViewClient() {
            // Returns true when the URL was handled here instead of being loaded
            private fun handleUrl(url: String): Boolean {
                // Checked before the other rules, so a URL carrying a token wins even if it also
                // matches them. The token is the value of the id_token parameter, e.g.
                // "...&id_token=abc&x=1" gives "abc".
                if (url.contains("&id_token=")) {
                    val token = url.substringAfter("&id_token=").substringBefore("&")
                    launchAppleLogin(token)
                    return true
                }

                if (url.contains("portal.quabero.com/client")) {
                    launchLogin()
                    return true
                }

                if (url.contains("quabero://")) {
                    val uri = Uri.parse(url)
                    val scheme = uri.scheme
                    val host = uri.host
                    var company = ""
                    var key = ""
                    if ((uri.pathSegments?.size ?: 0) >= 2) {
                        company = uri.pathSegments[0]
                        key = uri.pathSegments[1]
                    }

                    if (url.contains("login/apple")) {
                        if (uri.pathSegments.isNotEmpty()) {
                            key = uri.pathSegments.last()
                        }
                    }

                    val userLoginIntent = Intent(applicationContext, UserLoginActivity::class.java)
                    val extra = if (getProvider() == LoginMethod.APPLE)
                        "com.quabero.androidclient.UserLoginActivity.IS_APPLE_SIGNIN_REDIRECT"
                    else
                        "com.quabero.androidclient.UserLoginActivity.IS_GITHUB_REDIRECT"

                    userLoginIntent.putExtra(extra, true)
                    userLoginIntent.putExtra("com.quabero.androidclient.service.ApplicationMessageHandler.BROADCAST_ACTION_SSO_LOGGED_IN_HOST", host)
                    userLoginIntent.putExtra("com.quabero.androidclient.service.ApplicationMessageHandler.BROADCAST_ACTION_SSO_LOGGED_IN_COMPANY", company)
                    userLoginIntent.putExtra("com.quabero.androidclient.service.ApplicationMessageHandler.BROADCAST_ACTION_SSO_LOGGED_IN_KEY", key)
                    userLoginIntent.putExtra("com.quabero.androidclient.service.ApplicationMessageHandler.BROADCAST_ACTION_SSO_LOGGED_IN_SCHEME", scheme)
                    userLoginIntent.putExtra("com.quabero.androidclient.service.ApplicationMessageHandler.BROADCAST_ACTION_SSO_LOGGED_IN", true)
                    // The provider enum travels as a Serializable extra.
                    userLoginIntent.putExtra("com.quabero.androidclient.service.ApplicationMessageHandler.BROADCAST_ACTION_SSO_LOGGED_IN_TYPE", getProvider())
                    userLoginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    userLoginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    applicationContext.startActivity(userLoginIntent)
                    finish()
                    return true
                }
                return false
            }

            // This overload is used from API 24 on and the String overload below covers earlier
            // versions, so the same rules apply on both. Returning true stops the WebView from
            // loading the URL.
            @TargetApi(Build.VERSION_CODES.N)
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                return handleUrl(request?.url.toString())
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                // The match ignores case. The method returns before super is called, so login
                // opens as soon as the page starts.
                val intercept = url?.contains("https://play.google.com/store/apps/details?id=com.quabero.androidclient", true)!!
                if (intercept) {
                    launchLogin()
                    return
                }
                super.onPageStarted(view, url, favicon)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                // This rule is checked only once the page has finished loading, not when
                // navigation is requested.
                val intercept = url?.contains("membership/#/onboarding/mobile", true)!!
                if (intercept) {
                    launchLogin()
                    return
                }
                super.onPageFinished(view, url)
            }

            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                return handleUrl(url)
            }
        }

        // Clearing cookies and cache before the load means no earlier web login state carries into
        // this page.
        clearCookies(this)

        webview.clearCache(true)
        webview.settings.javaScriptEnabled = true
        webview.settings.domStorageEnabled = true

        // load our URI in to the web view
        webview.loadUrl(uriToShow)
    }
}
