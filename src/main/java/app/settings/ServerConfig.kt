/*
 * Resolves backend endpoints for the selected environment. Websocket, portal and delivery URLs
 * come from parallel arrays indexed by the Environment2 ordinal, while the SSO prefix and the
 * default environment are indexed by a theme color derived from the package name.
 * getCurrentEnvironment loads the environment lazily under the object's lock, either migrating a
 * legacy websocket preference or reading a stored code. setEnvironment replaces the environment
 * and persists it. Websocket, portal and delivery URLs pass through local, which can redirect them
 * to a server named in a system property. The compression query suffix is added to websocket URLs
 * only.
 */
package app.settings

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.quabero.androidclient.QuabeRoApplication

object ServerConfig {

    /**
     * Ordinals 0 to 5 index every per-environment array and are stored as decimal strings, so
     * reordering the constants changes what stored codes mean.
     */
    enum class Environment2 {
        STAGE,
        PROD,
        DEV,
        AWSSTAGE,
        AWSPROD,
        PLAYGROUND
    }

    /**
     * The ordinal indexes environmentByTheme and ssoPrefixes, which have one entry per color in
     * this order.
     */
    enum class ThemeColor {
        BLUE,
        ORANGE,
        RED,
        GREEN,
        PURPLE
    }

    /**
     * If this key is present, getCurrentEnvironment migrates it and then removes it.
     */
    private const val legacyWebsocketUrlKey = "PREF_KEY_WEBSOCKET_URL_EDITTEXT"
    /**
     * Holds the environment ordinal as a string, for example "1" for PROD.
     */
    private const val currentEnvironmentKey = "CURRENT_ENVIRONMENT_KEY"

    /**
     * One entry per Environment2 constant, in declaration order.
     */
    private val chatWebsocketUrls: Array<String> = arrayOf(
            "wss://stchat.alertdesk.example",
            "wss://chat.alertdesk.example",
            "",
            "wss://chat.staging.alertdesk-cloud.example",
            "wss://chat.production.alertdesk-cloud.example",
            "wss://plchat.alertdesk.example"
    )

    private val portalWebsocketUrls: Array<String> = arrayOf(
            "wss://stportal.alertdesk.example",
            "wss://portal.alertdesk.example",
            "",
            "wss://portal.staging.alertdesk-cloud.example",
            "wss://portal.production.alertdesk-cloud.example",
            "wss://plportal.alertdesk.example"
    )

    /**
     * Index 0 is the normal chat path. Index 1 is used on the portal host when both test flags are
     * set.
     */
    private val chatPaths: Array<String> = arrayOf(
            "/chat",
            "/chaos"
    )

    private val deliveryUrls: Array<String> = arrayOf(
            "https://stdelivery.alertdesk.example",
            "https://delivery.alertdesk.example",
            "",
            "https://delivery.staging.alertdesk-cloud.example",
            "https://delivery.production.alertdesk-cloud.example",
            "https://pldelivery.alertdesk.example"
    )

    private val portalUrls: Array<String> = arrayOf(
            "https://stportal.alertdesk.example",
            "https://portal.alertdesk.example",
            "https://devportal.alertdesk.example",
            "https://portal.staging.alertdesk-cloud.example",
            "https://portal.production.alertdesk-cloud.example",
            "https://plportal.alertdesk.example"
    )

    private val environmentNames: Array<String> = arrayOf(
            "STAGE",
            "PROD",
            "DEV",
            "AWSSTAGE",
            "AWSPROD",
            "PLAYGROUND"
    )

    /**
     * Maps each theme color to a default environment: BLUE and GREEN map to STAGE, and ORANGE, RED
     * and PURPLE map to PROD.
     */
    private val environmentByTheme: Array<Environment2> = arrayOf(
            Environment2.STAGE,
            Environment2.PROD,
            Environment2.PROD,
            Environment2.STAGE,
            Environment2.PROD
    )

    /**
     * Indexed by theme, for example ORANGE gives "mobilesso" and BLUE gives "stg-mobilesso".
     */
    private val ssoPrefixes: Array<String> = arrayOf(
            "stg-mobilesso",
            "mobilesso",
            "proto-mobilesso",
            "exper-mobilesso",
            "prev-mobilesso"
    )

    private val queryCompressSuffix = "?compress=1"

    /**
     * With the system property "stubs.backend" set to a server address (http://host:port), the
     * chat, portal and delivery URLs keep their path and query but go to that server; a websocket
     * URL takes the ws scheme.
     */
    private fun local(url: String, ws: Boolean = false): String {
        val server: String = System.getProperty("stubs.backend") ?: return url
        val base: String = if (ws) server.replaceFirst("http", "ws") else server
        return base + url.replaceFirst(Regex("^[a-z]+://[^/?]*"), "")
    }

    /**
     * Null until first read or set, and accessed only inside synchronized blocks on this object.
     */
    private var currentEnvironment: Environment2? = null

    /**
     * Read once when the object is initialized and never reassigned here.
     */
    private var compressionEnabled = FilterPrefs.isScopeFlagSet()

    private var currentTheme : ThemeColor = ThemeColor.ORANGE

    /**
     * Returns "?compress=1" when compression is on, otherwise no suffix.
     */
    private fun buildCompressionSuffix() : String {
        return StringBuilder().also {
            if (compressionEnabled) {
                it.append(queryCompressSuffix)
            }
        }.toString()
    }

    /**
     * The first matching substring wins, so a package name containing both "dev" and "preview"
     * gets RED.
     */
    fun getThemeForBuild(): ThemeColor {
        val appPackage = QuabeRoApplication.appContext.packageName
        return when {
            appPackage.contains("dev") -> ThemeColor.RED
            appPackage.contains("experiment") -> ThemeColor.GREEN
            appPackage.contains("prodstage") -> ThemeColor.BLUE
            appPackage.contains("preview") -> ThemeColor.PURPLE
            else -> ThemeColor.ORANGE
        }
    }

    fun getAppleSignInUrl(): String {
        val base = "https://appleid.apple.com/auth/authorize?response_type=id_token+code"
        val responseMode = "&response_mode=fragment"
        val clientId = "&client_id=YOUR_APPLE_CLIENT_ID"
        // Built on getPortalUrl, so it follows local redirection and the current environment,
        // while the SSO prefix follows the build theme.
        val redirectUri = "&redirect_uri=" + getPortalUrl() + "/auth/external/signin/apple/" + getSsoPrefix()
        return base + responseMode + clientId + redirectUri
    }

    fun getAppleSignInUrlWithToken(responseParamsToken: String): String {
        // The token is appended as the id_token query parameter without further encoding.
        return getPortalUrl() + "/auth/external/signin/apple/" + getSsoPrefix() + "?id_token=$responseParamsToken"
    }

    fun getWebsocketUrl(): String {
        val context: Context = QuabeRoApplication.getInstance().applicationContext
        val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        // With both test flags set, the portal's chaos endpoint is used instead of the chat endpoint.
        val scenarios =
        listOf(
                Feature.getMockEnabledKey(),
                Feature.getMockDelayEnabledKey()
        ).all { prefs.getBoolean(it, false) }
        // Whichever branch is chosen, the result goes through local with ws=true.
        return local(if (scenarios) {
            val incomingDrop: String? = prefs.getString(Feature.getDropIncomingTypeKey(), "NONE")
            val outgoingDrop: String? = prefs.getString(Feature.getDropOutgoingTypeKey(), "NONE")
            val incomingDelay: String? = prefs.getString(Feature.getDelayIncomingTypeKey(), "NONE")
            val outgoingDelay: String? = prefs.getString(Feature.getDelayOutgoingTypeKey(), "NONE")
            val delayInMs: Int = prefs.getInt(Feature.getDelayKey(), 0)
            var url: String?;
            // Only the first option not set to "NONE" applies, in this order: incoming drop,
            // outgoing drop, incoming delay, outgoing delay. The delay in milliseconds is added
            // only for the two delay methods.
            if (incomingDrop != "NONE") {
                url = portalWebsocketUrls[getCurrentEnvironment().ordinal] + chatPaths[1] + "?method=dropIncomingMessage&messageType=" + incomingDrop
            } else if (outgoingDrop != "NONE") {
                url = portalWebsocketUrls[getCurrentEnvironment().ordinal] + chatPaths[1] + "?method=dropOutgoingMessage&messageType=" + outgoingDrop
            } else if (incomingDelay != "NONE") {
                url = portalWebsocketUrls[getCurrentEnvironment().ordinal] + chatPaths[1] + "?method=delayIncomingMessage&messageType=" + incomingDelay + "&delay=" + delayInMs
            } else if (outgoingDelay != "NONE") {
                url = portalWebsocketUrls[getCurrentEnvironment().ordinal] + chatPaths[1] + "?method=delayOutgoingMessage&messageType=" + outgoingDelay + "&delay=" + delayInMs
            } else {
                url = portalWebsocketUrls[getCurrentEnvironment().ordinal] + chatPaths[1]
            }
            // A "?" already in the URL turns the suffix into "&compress=1". For example,
            // ".../chaos?method=dropIncomingMessage&messageType=X" gets "&compress=1" appended.
            if (url.contains("?")) url + buildCompressionSuffix().replaceFirst("?", "&") else url + buildCompressionSuffix()
        } else {
            chatWebsocketUrls[getCurrentEnvironment().ordinal] + chatPaths[0]+ buildCompressionSuffix()
        }, true)
    }

    fun getGithubSignInUrl(): String {
        // OAuth client id of the current environment.
        val appId: String = when (getCurrentEnvironment()) {
            Environment2.STAGE -> "YOUR_GITHUB_CLIENT_ID_STAGE"
            Environment2.PROD -> "YOUR_GITHUB_CLIENT_ID_PROD"
            Environment2.DEV -> "YOUR_GITHUB_CLIENT_ID_DEV"
            Environment2.AWSSTAGE -> "YOUR_GITHUB_CLIENT_ID_AWSSTAGE"
            Environment2.AWSPROD -> "YOUR_GITHUB_CLIENT_ID_AWSPROD"
            Environment2.PLAYGROUND -> "YOUR_GITHUB_CLIENT_ID_PLAYGROUND"
        }
        // The scope asks for read:user and user:email, with %20 encoding the space between them.
        return "https://github.com/login/oauth/authorize?" +
                "scope=read:user%20user:email&client_id=" +
                appId +
                "&redirect_uri=" +
                getGithubCallbackUrl()
    }

    private fun getGithubCallbackUrl(): String {
        return getPortalUrl() + "/auth/external/signin/github/" + getSsoPrefix()
    }

    fun getAuthUrl(): String {
        return getPortalUrl() + "/auth/" + getSsoPrefix()
    }

    /**
     * The lock makes concurrent first calls load or migrate only once, and prevents that work from
     * interleaving with setEnvironment.
     */
    fun getCurrentEnvironment(): Environment2 {
        synchronized(this) {
            if (currentEnvironment == null) {
                val context: Context = QuabeRoApplication.getInstance().applicationContext
                val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
                if (prefs.contains(legacyWebsocketUrlKey)) {
                    // Migrate the legacy websocket URL setting to an environment code.
                    val websocketUrl = prefs.getString(legacyWebsocketUrlKey, "") ?: ""
                    // A legacy URL containing "stchat" in any letter case maps to STAGE, and any
                    // other URL maps to PROD. The legacy key is removed afterwards, so this runs
                    // once.
                    val newEnvironment: Environment2 = if (websocketUrl.contains("stchat", true)) {
                        Environment2.STAGE
                    } else {
                        Environment2.PROD
                    }

                    currentEnvironment = newEnvironment

                    val editor = prefs.edit()
                    editor.remove(legacyWebsocketUrlKey)
                    val envCode: Int = currentEnvironment!!.ordinal
                    editor.putString(currentEnvironmentKey, envCode.toString())
                    editor.apply()
                } else {
                    // For example, a BLUE build defaults to STAGE, which is stored as "0".
                    val defaultEnvironment: String = environmentByTheme[getThemeForBuild().ordinal].ordinal.toString()
                    val storedEnvironment: String = prefs.getString(currentEnvironmentKey, defaultEnvironment) ?: defaultEnvironment
                    // The stored code is parsed and used as an index into values(). A non-numeric
                    // or out-of-range code throws here.
                    currentEnvironment = Environment2.values()[storedEnvironment.toInt()]
                }
            }
            return currentEnvironment!!
        }
    }

    /**
     * Updates the cached environment and persists its ordinal. apply writes the preference
     * asynchronously, while the cached value changes at once.
     */
    fun setEnvironment(newEnvironment: Environment2) {
        synchronized(this) {
            currentEnvironment = newEnvironment
            val context: Context = QuabeRoApplication.getInstance().applicationContext
            val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = prefs.edit()
            val envCode: Int = currentEnvironment!!.ordinal
            editor.putString(currentEnvironmentKey, envCode.toString())
            editor.apply()
        }
    }

    fun getDeliveryUrl(): String {
        return local(deliveryUrls[getCurrentEnvironment().ordinal])
    }

    fun getEnvironmentName(): String {
        return environmentNames[getCurrentEnvironment().ordinal]
    }

    fun getPortalUrl(): String {
        return local(portalUrls[getCurrentEnvironment().ordinal])
    }

    /**
     * Depends on the build theme, not on the environment, so setEnvironment does not change the
     * prefix.
     */
    fun getSsoPrefix(): String {
        return ssoPrefixes[getThemeForBuild().ordinal]
    }

    /**
     * Reports the flag read at initialization, which decides whether websocket URLs carry the
     * compress parameter.
     */
    fun isCompressionEnabled() : Boolean {
        return compressionEnabled
    }
}
