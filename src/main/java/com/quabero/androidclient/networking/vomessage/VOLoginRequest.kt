/*
 * Builds one login message, sends it over the socket, then reads each incoming reply until the
 * login is complete or has failed. The init block picks a password login or a token login message
 * from the supplied LoginRequest. VOWebSocket_send must run first. After that,
 * VOWebSocket_processMessage is called once per incoming message and works in two phases. The
 * first phase handles the login response: it sets the error properties or updates and saves the
 * session, database, roles and companies. The second phase waits for the group, on-call and
 * user-version lists, and sometimes a user list reply, which are tracked in volatile flags. Once
 * all have arrived it posts timeline requests, reports timing metrics and returns COMPLETE.
 */
package com.quabero.androidclient.networking.vomessage

import android.content.ContentValues
import android.content.pm.PackageManager
import android.preference.PreferenceManager
import android.text.TextUtils
import app.broadcast.BroadcastSender
import app.broadcast.RequestFactory
import app.common.IncidentTags.LoginMethod
import storage.CompanyStore
import storage.FeatureStore
import app.session.SocketManager
import app.session.SocketManager.LoginErrorType
import app.session.SocketManager.LoginRequest
import app.settings.Feature
import app.settings.FilterPrefs
import app.settings.ServerConfig
import app.timeline.mapper.DatabaseManager
import com.fasterxml.jackson.databind.ObjectMapper
import com.quabero.androidclient.R
import com.quabero.androidclient.QuabeRoApplication
import com.quabero.androidclient.data.DataContract
import app.activation.KillSwitchNotifier
import app.activation.MaintenanceModeManager
import app.activation.PolicySync
import manager.TagFilters
import app.activation.WeakListenerHolder
import org.slf4j.LoggerFactory
import java.util.Calendar

/**
 * The loginRequest passed in is changed in place on a 2xx or 3xx reply: username, company,
 * password, ssoToken and loginMethod. It is then saved, so a request built from it later uses the
 * updated credentials.
 */
class VOLoginRequest(private val loginRequest: LoginRequest) :
    VORequest(null, VORequest.Transience.TRANSIENT) {
    /**
     * Filled only on a 3xx status that is not 303 and has a non-empty company list, with either
     * the fallback list or the server's list; otherwise it stays empty.
     */
    var mCompanyList: ArrayList<Company> = ArrayList()
    /**
     * Starts as NONE. Every path that returns FAILED overwrites it first, so after a failure it
     * describes that failure.
     */
    var loginErrorProperties: VOLoginErrorProperties =
        VOLoginErrorProperties(LoginErrorType.NONE, null, null, null, false, false)

    /**
     * Set only on a 2xx login status. Until then every message goes to the login-response phase.
     * The flags are volatile so each thread reads the latest value.
     */
    @Volatile private var mGotLoginResponse = false
    @Volatile private var mGotGroupList = false
    @Volatile private var mGotOnCallList = false
    @Volatile private var mGotUserVersionList = false
    @Volatile private var mGotUserListReply = false
    /**
     * Starts true. Completion also needs mGotUserVersionList, which is set together with this
     * flag, so this starting value only adds USER_LIST_REPLY_MESSAGE to the "Still Waiting" log
     * until the version list arrives.
     */
    @Volatile private var mNeedToWaitForUserListReply = true
    /**
     * Roles from the login response are kept here. They are written to the user config table only
     * after a 2xx status.
     */
    @Volatile private var cachedRoles: ArrayList<User.UserRole>? = null

    init {
        // TextUtils.isEmpty is true for both null and "". With no SSO token the message carries
        // the username and password; otherwise it carries the token.
        mOutgoingMessage = if (TextUtils.isEmpty(loginRequest.ssoToken)) {
            LoginRequestVOMessage().apply {
                PAYLOAD.USER_ID = loginRequest.username
                PAYLOAD.PASSWORD = loginRequest.password
                // A null or empty company is sent as an empty string, never as null.
                if (!TextUtils.isEmpty(loginRequest.company)) {
                    PAYLOAD.COMPANY_ID = loginRequest.company
                } else {
                    PAYLOAD.COMPANY_ID = ""
                }
                // If the package lookup throws NameNotFoundException, the version is sent as
                // "Unknown".
                try {
                    val pinfo = QuabeRoApplication.appContext.packageManager.getPackageInfo(
                        QuabeRoApplication.appContext.packageName, 0
                    )
                    PAYLOAD.APP_VERSION = pinfo.versionName
                } catch (e: PackageManager.NameNotFoundException) {
                    PAYLOAD.APP_VERSION = "Unknown"
                }
            }
        } else {
            TokenLoginRequestVOMessage().apply {
                PAYLOAD.AUTH_TOKEN = loginRequest.ssoToken
                if (!TextUtils.isEmpty(loginRequest.company)) {
                    PAYLOAD.COMPANY_ID = loginRequest.company
                } else {
                    PAYLOAD.COMPANY_ID = ""
                }
                // For GitHub and Apple, a company of "login" in any case is cleared and the
                // external type is set. PASSWORD_TOKEN, which is set after a mobile token replaced
                // the password, sends "vomobile". Any other method leaves EXTERNAL_TYPE unset.
                when (loginRequest.loginMethod) {
                    LoginMethod.GITHUB -> {
                        if (PAYLOAD.COMPANY_ID.equals("login", ignoreCase = true)) {
                            PAYLOAD.COMPANY_ID = ""
                        }
                        PAYLOAD.EXTERNAL_TYPE = "github"
                    }

                    LoginMethod.APPLE -> {
                        if (PAYLOAD.COMPANY_ID.equals("login", ignoreCase = true)) {
                            PAYLOAD.COMPANY_ID = ""
                        }
                        PAYLOAD.EXTERNAL_TYPE = "apple"
                    }

                    LoginMethod.PASSWORD_TOKEN -> PAYLOAD.EXTERNAL_TYPE = "vomobile"
                    else -> {}
                }
                try {
                    val pinfo = QuabeRoApplication.appContext.packageManager.getPackageInfo(
                        QuabeRoApplication.appContext.packageName, 0
                    )
                    PAYLOAD.APP_VERSION = pinfo.versionName
                } catch (e: PackageManager.NameNotFoundException) {
                    PAYLOAD.APP_VERSION = "Unknown"
                }
            }
        }
    }

    /**
     * Returns WAITING_FOR_RESPONSE while more messages are needed, FAILED with
     * loginErrorProperties filled in, or COMPLETE once the login response and all required
     * secondary lists have arrived.
     */
    override fun VOWebSocket_processMessage(
        message: VOMessage,
        mapper: ObjectMapper
    ): RequestState {
        val context = QuabeRoApplication.appContext

        if (!mGotLoginResponse) {
            // A message that does not cast to LoginResponseVOMessage is logged and the request
            // keeps waiting, with no state changed. The token check below runs only on messages
            // that passed that cast.
            val loginResponse = message as? LoginResponseVOMessage
            val tokenLoginResponse = message as? TokenLoginResponseVOMessage

            if (loginResponse == null) {
                LOG.error("We were expecting a login response packet from the socket but got something else.")
                return RequestState.WAITING_FOR_RESPONSE
            } else if (tokenLoginResponse != null) {
                // Only token responses are checked for 4xx. For example, "401" on a token login
                // gives TOKEN_EXPIRATION, while "401" on a password login falls through to the
                // final else branch and gives UNEXPECTED_RESPONSE.
                if (tokenLoginResponse.payload?.STATUS!!.startsWith("4")) {
                    val errorType: LoginErrorType
                    errorType = LoginErrorType.TOKEN_EXPIRATION

                    var redirUrl: String? = null
                    // The redirect URL comes from ServerConfig when the socket manager's logout
                    // request reports GitHub, and from the response's REDIR_URL otherwise.
                    if (SocketManager.getInstance().newLogoutRequest().loginMethod == LoginMethod.GITHUB) {
                        redirUrl = ServerConfig.getGithubSignInUrl()
                    } else {
                        redirUrl = tokenLoginResponse.payload?.REDIR_URL
                    }

                    loginErrorProperties =
                        VOLoginErrorProperties(errorType, null, redirUrl, null, false, false)
                    return RequestState.FAILED
                }
            }

            LOG.debug("We were expecting a login response packet AND we got it!")
            // Features are saved before the status is examined, so a response that then fails on
            // status or mobile validation has still stored them.
            loginResponse.payload?.ENABLED_FEATURES?.let { features ->
                FeatureStore(context).saveFeatures(features)
            }
            cachedRoles = loginResponse.payload?.ROLES

            // Check for mobile validation issues
            val mobileValidation = loginResponse.payload?.MOBILE_VALIDATION
            // Two validation states fail the login with a retry-blocking error. The warn state
            // only shows the error through KillSwitchNotifier and lets the login continue. Any
            // other state is ignored.
            if (mobileValidation != null) {
                val compatibilityIssues = listOf("MIN_VERSION_VIOLATION", "VERSION_ISSUE_UPDATE")
                val mobileWarn = listOf("VERSION_ISSUE_WARN")
                when {
                    compatibilityIssues.contains(mobileValidation.STATE) -> {
                        loginErrorProperties = VOLoginErrorProperties(
                            LoginErrorType.MOBILE_VALIDATION, "App Version Issue",
                            mobileValidation.MESSAGE, mobileValidation.STATE, false, true
                        )
                        return RequestState.FAILED
                    }

                    mobileWarn.contains(mobileValidation.STATE) ->
                        KillSwitchNotifier.showLoginError(
                            VOLoginErrorProperties(
                                LoginErrorType.MOBILE_VALIDATION, "App Version Issue",
                                mobileValidation.MESSAGE, mobileValidation.STATE, true, true
                            )
                        )

                    else -> {}
                }
            }

            // The status is dispatched on its first character: 1 keeps waiting, 2 is success, 3
            // means company selection or SSO, 5 is a server-side error, and anything else is
            // unexpected. The analytics event below is sent for every status that gets this far.
            val status = loginResponse.payload?.STATUS!!
            val analytics = QuabeRoApplication.getInstance().analytics
            analytics.sendTimedEvent("socketLogin", "general", status)
            if (status.startsWith("1")) {
                return RequestState.WAITING_FOR_RESPONSE
            } else if (status.startsWith("2")) {
                // The flag is set first so the next message goes to the secondary-list phase. The
                // session is saved here and again further down, after username, company and token
                // are updated.
                mGotLoginResponse = true
                loginRequest.saveSession()

                var companyList = loginResponse.payload?.AUTH_OPTIONS?.COMPANY_LIST
                if (companyList != null) {
                    // A list of more than 1000 entries is replaced by the fallback list, both for
                    // the single-company choice and for CompanyStore.
                    if (companyList.size > 1000) {
                        companyList = voAdminCompanyList
                    }
                }

                // A non-empty USER_ID in a token response replaces the username, so the database
                // and crash record below use the server's identity.
                if (tokenLoginResponse != null) {
                    if (!TextUtils.isEmpty(tokenLoginResponse.payload?.USER_ID)) {
                        loginRequest.username = tokenLoginResponse.payload?.USER_ID
                    }
                }

                // The server's COMPANY_ID wins. Otherwise the company is taken only when the list
                // has exactly one entry. With two or more entries the previous company is kept.
                if (!TextUtils.isEmpty(loginResponse.payload?.COMPANY_ID)) {
                    loginRequest.company = loginResponse.payload?.COMPANY_ID
                } else if (companyList != null && companyList.size == 1) {
                    loginRequest.company = companyList[0].COMPANY_ID
                }

                // A non-empty session token replaces ssoToken. Otherwise a mobile token drops the
                // password and switches to PASSWORD_TOKEN, so a later message built from this
                // request takes the token branch with EXTERNAL_TYPE "vomobile".
                val token = tokenLoginResponse?.payload?.SESSION_TOKEN
                if (!token.isNullOrEmpty()) {
                    loginRequest.ssoToken = token
                } else if (loginResponse.payload?.MOBILE_TOKEN != null) {
                    loginRequest.password = null
                    loginRequest.ssoToken = loginResponse.payload?.MOBILE_TOKEN
                    loginRequest.loginMethod = LoginMethod.PASSWORD_TOKEN
                }
                // These arguments reflect the username, company and method after the updates
                // above.
                analytics.recordCrash(
                    loginRequest.username,
                    loginRequest.company,
                    loginRequest.loginMethod == LoginMethod.SSO,
                    loginRequest.loginMethod.name
                )

                // The database is opened per username and company. With no company it is not
                // opened and only a warning is logged.
                if (!TextUtils.isEmpty(loginRequest.company)) {
                    DatabaseManager.open(
                        context,
                        loginRequest.username,
                        loginRequest.company
                    )
                } else {
                    LOG.warn("ERROR: No Organization was saved into secure storage!")
                }

                // If the resolver and the cached roles are both non-null, all rows are deleted and
                // one row is inserted per role. The role id comes from the current wall-clock time
                // in milliseconds, and observers are notified after each insert.
                context.contentResolver?.let { resolver ->
                    cachedRoles?.let { roles ->
                        resolver.delete(DataContract.UserConfigTable.CONTENT_URI, null, null)
                        for (role in roles) {
                            val values = ContentValues()
                            values.put(
                                "user_config_role_id",
                                Calendar.getInstance().time.time
                            )
                            values.put("user_config_name", role.name)
                            values.put("user_config_slug", role.teamSlug)
                            resolver.insert(DataContract.UserConfigTable.CONTENT_URI, values)
                            resolver.notifyChange(DataContract.UserConfigTable.CONTENT_URI, null)
                        }
                    }
                }
                // The second save stores the username, company, token and method changes made
                // after the first save.
                loginRequest.saveSession()

                MaintenanceModeManager.onLoggedIn(context)
                BroadcastSender.sendMaintenanceMode(context)

                PolicySync.fetchTeamsWithPolicies(context)

                if (companyList != null) {
                    CompanyStore(context).saveCompanies(companyList)
                }

                // Success still returns WAITING_FOR_RESPONSE because the secondary lists handled
                // below must arrive before COMPLETE.
                return RequestState.WAITING_FOR_RESPONSE
            } else if (status.startsWith("3")) {
                // Status 303 fails with NEEDS_SSO before the company list is read or any token is
                // stored.
                if (status.equals("303", ignoreCase = true)) {
                    val errorType: LoginErrorType
                    errorType = LoginErrorType.NEEDS_SSO
                    loginErrorProperties =
                        VOLoginErrorProperties(errorType, null, "", null, false, false)
                    return RequestState.FAILED
                }
                // Company list size picks the error: more than 1000 gives SELECT_ANY_COMPANY with
                // the fallback list, zero gives NO_COMPANY_LIST, and anything else gives
                // SELECT_COMPANY. For example, 3 entries give SELECT_COMPANY with those 3 in
                // mCompanyList.
                if (loginResponse.payload?.AUTH_OPTIONS?.COMPANY_LIST!!.size > 1000) {
                    val errorType: LoginErrorType
                    mCompanyList = voAdminCompanyList
                    errorType = LoginErrorType.SELECT_ANY_COMPANY
                    loginErrorProperties =
                        VOLoginErrorProperties(errorType, null, "", null, false, false)
                } else {
                    if (loginResponse.payload?.AUTH_OPTIONS?.COMPANY_LIST!!.size < 1) {
                        val errorType: LoginErrorType
                        errorType = LoginErrorType.NO_COMPANY_LIST
                        loginErrorProperties =
                            VOLoginErrorProperties(errorType, null, "", null, false, false)
                    } else {
                        mCompanyList = loginResponse.payload?.AUTH_OPTIONS?.COMPANY_LIST!!
                        val errorType: LoginErrorType
                        errorType = LoginErrorType.SELECT_COMPANY
                        loginErrorProperties =
                            VOLoginErrorProperties(errorType, null, "", null, false, false)
                    }
                }
                // The session or mobile token is still stored on loginRequest as in the 2xx path.
                // Both branches return FAILED with the company error set above.
                val token = tokenLoginResponse?.payload?.SESSION_TOKEN
                if (!token.isNullOrEmpty()) {
                    loginRequest.ssoToken = token
                    return RequestState.FAILED
                } else if (loginResponse.payload?.MOBILE_TOKEN != null) {
                    loginRequest.password = null
                    loginRequest.ssoToken =
                        if (loginResponse.payload != null) loginResponse.payload!!.MOBILE_TOKEN else null
                    loginRequest.loginMethod = LoginMethod.PASSWORD_TOKEN
                }
                return RequestState.FAILED
            } else if (status.startsWith("5")) {

                val state: RequestState
                // Only the exact description "Authentication failed" counts as BAD_PASSWORD; any
                // other 5xx is UNEXPECTED_RESPONSE.
                if ("Authentication failed" == (if (loginResponse.payload != null) loginResponse.payload!!.DESCRIPTION else null)) {
                    val errorType: LoginErrorType
                    errorType = LoginErrorType.BAD_PASSWORD
                    loginErrorProperties =
                        VOLoginErrorProperties(errorType, null, "", null, false, false)
                    state = RequestState.FAILED
                } else {
                    val errorType: LoginErrorType
                    errorType = LoginErrorType.UNEXPECTED_RESPONSE
                    loginErrorProperties =
                        VOLoginErrorProperties(errorType, null, "", null, false, false)
                    state = RequestState.FAILED
                }
                return state
            } else {
                val errorType: LoginErrorType
                errorType = LoginErrorType.UNEXPECTED_RESPONSE
                loginErrorProperties =
                    VOLoginErrorProperties(errorType, null, "", null, false, false)
                return RequestState.FAILED
            }
        }

        // Each notify message is tested in a fixed order: group list, on-call list, then user
        // version list. A payload carrying several lists therefore counts only the first non-null
        // one.
        if (message is StateNotifyVOMessage) {
            if (message.PAYLOAD.GROUP_LIST != null) {
                LOG.debug("Got GROUP_LIST!")
                mGotGroupList = true
                var progressText = QuabeRoApplication.appContext.getString(
                    R.string.login_progress_groups
                )
                TagFilters.showProgress(progressText)
                // The string resource id is sent to progress listeners as well as shown as text.
                WeakListenerHolder.dispatchEvent(R.string.login_progress_groups)
            } else if (message.PAYLOAD.ONCALL_LIST != null) {
                LOG.debug("Got ON_CALL_LIST!")
                mGotOnCallList = true
                var progressText = QuabeRoApplication.appContext.getString(
                    R.string.login_progress_oncall
                )
                TagFilters.showProgress(progressText)
                WeakListenerHolder.dispatchEvent(R.string.login_progress_oncall)
            } else if (message.PAYLOAD.USER_VERSION_LIST != null) {
                LOG.debug("Got a USER_VERSION_LIST!")
                mGotUserVersionList = true
                var progressText = QuabeRoApplication.appContext.getString(
                    R.string.login_progress_user_version
                )
                TagFilters.showProgress(progressText)
                WeakListenerHolder.dispatchEvent(R.string.login_progress_user_version)

                /**
                 * A user version list can queue a user info request which has to be answered
                 * before the login process is considered complete.
                 */
                if (SocketManager.getInstance().pendingRequestCount > 0) {
                    // Whether to wait depends on a queued message matching a new
                    // UserListRequestVOMessage. Other pending messages do not make the login wait
                    // for a user list reply.
                    if (SocketManager.getInstance()
                            .hasPendingMessage(UserListRequestVOMessage())
                    ) {
                        LOG.debug("Outgoing messages were generated by a USER_VERSION_LIST!  We need to wait for user info before proceeding.")
                        mNeedToWaitForUserListReply = true
                    } else {
                        LOG.debug("Messages in outgoing queue but not USER_VERSION_LIST. NO need to wait for user info before proceeding.")
                        mNeedToWaitForUserListReply = false
                    }
                } else {
                    LOG.debug("NO need to wait for user info before proceeding.")
                    mNeedToWaitForUserListReply = false
                }
            }
        } else if (message is com.quabero.androidclient.networking.vomessage.UserListReplyVOMessage) {
            LOG.debug("Got USER_LIST_REPLY_MESSAGE!")
            mGotUserListReply = true
            var progressText = QuabeRoApplication.appContext.getString(
                R.string.login_progress_user_reply
            )
            TagFilters.showProgress(progressText)
            WeakListenerHolder.dispatchEvent(R.string.login_progress_user_reply)
        }

        // For example, with the login, group, on-call and version lists received and no user list
        // request queued, the request completes without a user list reply.
        if (mGotLoginResponse && mGotGroupList && mGotOnCallList && mGotUserVersionList
            && (mGotUserListReply || !mNeedToWaitForUserListReply)
        ) {
            LOG.debug("Got all the secondary login related responses!  We are now  considered LOGGED IN!!!")

            // Read before posting so the "*" room is not requested twice when it is already the
            // active filter.
            val defaultTag = FilterPrefs.buildTagFilter(context)

            // Both timeline requests use RESENDPERSISTENT instead of the TRANSIENT mode this login
            // request uses.
            val activeRoomHistoryRequest = RequestFactory.createTimelineRequestForActiveRoom(context)
            activeRoomHistoryRequest.mTransience = Transience.RESENDPERSISTENT
            activeRoomHistoryRequest.post()

            // Only request '*' separately when it isn't the active tag filter
            if (defaultTag != "*") {
                val allHistoryRequest = RequestFactory.createTimelineRequestForRoom("*")
                allHistoryRequest.mTransience = Transience.RESENDPERSISTENT
                allHistoryRequest.post()
            }

            val analytics = QuabeRoApplication.getInstance().analytics
            val enableTimeouts = FilterPrefs.isFeatureEnabled(
                Feature.FeatureFlag.mobilereportstartuptimeouts.name
            )

            // ltr is the login server lag minus the time to ready. For example, lsl 5000 and ttr
            // 3000 give ltr 2000, which is reported; ltr of zero or below is not reported.
            val ttr = analytics.stopSpanAndMeasure("timetoready")
            val lsl = analytics.stopSpanAndMeasure("loginServerLag")
            val ltr = lsl - ttr

            analytics.sendTimedEvent(
                "timetoready",
                "general",
                "OK"
            )
            if (ltr > 0) {
                analytics.logPerformanceMetric(
                    "general",
                    "localtimetoready",
                    ltr,
                    "OK"
                )
                analytics.postTimedEventAt(
                    "localtimetoready",
                    "general",
                    "OK",
                    ltr,
                    null
                )
            }

            // These branches only write debug logs; the timetoready event has already been sent.
            // For example, with the flag on, lsl 5000 and ttr 3000, only the LoginServerLag
            // message is logged (5000 > 4000, 3000 ≤ 6000).
            if (enableTimeouts && lsl > LOGINSERVERLAG_EXPIRATION && ttr > TIMETOREADY_EXPIRATION) {
                LOG.debug(
                    "Both TimeToReady and LoginServerLag took too long ttr:(" + ttr
                            + ") lsl:(" + lsl + ").  NOT Reporting this to avoid hammering the server!"
                )
            } else if (enableTimeouts && lsl > LOGINSERVERLAG_EXPIRATION) {
                LOG.debug(
                    "LoginServerLag took too long (" + lsl
                            + ").  NOT Reporting this to avoid hammering the server!"
                )
            } else if (enableTimeouts && ttr > TIMETOREADY_EXPIRATION) {
                LOG.debug(
                    "TimeToReady took too long (" + ttr
                            + ").  NOT Reporting this to avoid hammering the server!"
                )
            }

            return RequestState.COMPLETE // we are done
        }

        // Lists what is still missing. For example, with only GROUP_LIST received the log reads
        // "ONCALL_LIST USER_VERSION_LIST USER_LIST_REPLY_MESSAGE ", because the wait flag starts
        // true.
        var outstanding = ""
        if (!mGotGroupList) {
            outstanding = "${outstanding}GROUP_LIST "
        }
        if (!mGotOnCallList) {
            outstanding = "${outstanding}ONCALL_LIST "
        }
        if (!mGotUserVersionList) {
            outstanding = "${outstanding}USER_VERSION_LIST "
        }
        if (!mGotUserListReply && mNeedToWaitForUserListReply) {
            outstanding = "${outstanding}USER_LIST_REPLY_MESSAGE "
        }

        LOG.debug("Still Waiting for $outstanding")
        return RequestState.WAITING_FOR_RESPONSE // Not done. Will keep waiting until all secondary responses are collected
    }

    /**
     * Sends the message built in init and marks the request as waiting, which processMessage
     * expects before the first reply.
     */
    override fun VOWebSocket_send(mapper: ObjectMapper): RequestState {
        SocketManager.getInstance().sendMessage(mOutgoingMessage, mapper)
        requestState = RequestState.WAITING_FOR_RESPONSE
        return requestState
    }



    companion object {
        private val LOG = LoggerFactory.getLogger(VOLoginRequest::class.java)
        /**
         * Compared directly against the values returned by stopSpanAndMeasure, with no unit
         * conversion.
         */
        private const val LOGINSERVERLAG_EXPIRATION: Long = 4000
        private const val TIMETOREADY_EXPIRATION: Long = 6000

        // Fallback company list used when the server reports more than 1000 companies
        private val voAdminCompanyList = object : ArrayList<Company>() {
            init {
                add(Company("alphacorp", "AlphaCorp"))
                add(Company("betafield", "betafield"))
                add(Company("gammaco", "gammaco"))
                add(Company("deltasoft", "deltasoft"))
                add(Company("epsilonlabs", "epsilonlabs"))
                add(Company("zetanet", "zetanet"))
                add(Company("etagroup", "etagroup"))
                add(Company("thetatech", "thetatech"))
                add(Company("iota-systems", "iota"))
                add(Company("kappasec", "kappasec"))
                add(Company("lambda-retail", "lambda-retail"))
                add(Company("mudigital", "mudigital"))
                add(Company("nu-holdings", "nu-holdings"))
                add(Company("xiremote", "xiremote"))
                add(Company("omicronstudio", "omicronstudio"))
                add(Company("pi-media", "pi-media"))
                add(Company("rhoworks", "rhoworks"))
                add(Company("sigma-services", "sigma-services"))
                add(Company("tauhistory", "tauhistory"))
                add(Company("upsilondesk", "upsilondesk"))
            }
        }

        /**
         * Allows a send and records it in default shared preferences. The first two sends need a
         * gap of more than one day each. Once the count reaches 2, a send needs a gap of more than
         * 604800000 ms (a week) and resets the count to 1. For example, count 0 gives a send with
         * count 1; a second call within a day is refused; after a day the count becomes 2; after a
         * week the count drops to 1, which allows one more daily send.
         */
        private fun canAutoSendBugReport(): Boolean {
            var ret = false
            var shouldSave = false
            val preferences =
                PreferenceManager.getDefaultSharedPreferences(QuabeRoApplication.appContext)
            var lastSent = preferences.getLong(Feature.lastSentKey(), 0)
            var sentCount = preferences.getLong(Feature.sentCountKey(), 0)
            val now = System.currentTimeMillis()

            if (sentCount < 2) {
                if (lastSent == 0L || lastSent + (1000 * 60 * 60 * 24) < now) {
                    ret = true
                    lastSent = now
                    sentCount++
                    shouldSave = true
                }
            } else {
                // only send 2 times a day and then weekly after that
                if (lastSent == 0L || lastSent + (1000 * 60 * 60 * 24 * 7) < now) {
                    ret = true
                    sentCount = 1
                    lastSent = now
                    shouldSave = true
                }
            }

            // Preferences are written only when a send is allowed. apply() writes asynchronously.
            if (shouldSave) {
                val editor = preferences.edit()
                editor.putLong(Feature.lastSentKey(), lastSent)
                editor.putLong(Feature.sentCountKey(), sentCount)
                editor.apply()
            }

            return ret
        }
    }
}
