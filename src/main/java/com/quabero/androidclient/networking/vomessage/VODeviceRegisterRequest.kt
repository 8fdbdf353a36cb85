/*
 * Registers this device's push token with the server over the socket and completes on a register
 * reply. createRequest builds the outgoing message lazily from the stored and current push
 * registration ids, the username and the OS and app versions. With no current token it abandons
 * the request and may switch the app to the alternate push provider. Either VOWebSocket_send or a
 * VOWebSocket_processMessage call made before anything has been sent builds and sends the message.
 * Once sentRequest is true, processMessage only reads replies and stops trying to send.
 */
package com.quabero.androidclient.networking.vomessage

import android.content.pm.PackageManager
import android.os.Build
import android.text.TextUtils
import androidx.preference.PreferenceManager
import app.activation.PushRegistrationManager
import app.settings.Feature
import app.settings.FilterPrefs
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.firebase.iid.FirebaseInstanceId
import com.quabero.androidclient.QuabeRoApplication
import app.session.SocketManager
import org.slf4j.LoggerFactory

class VODeviceRegisterRequest : VORequest {
    /**
     * Becomes true only after a message has actually been handed to SocketManager. Until then,
     * incoming messages act as triggers to build and send.
     */
    private var sentRequest = false

    constructor() : super(null, Transience.TRANSIENT)
    constructor(callback: Callback) : super(null, Transience.TRANSIENT) {
        mCallback = callback
    }


    private fun createRequest() {
        val context = QuabeRoApplication.appContext
        // The previously stored id travels with the new one, as an empty string when none is
        // stored.
        val oldRegId: String? = PushRegistrationManager.getStoredRegId(context)
        val newRegId = PushRegistrationManager.getRegistrationId(context) ?: ""
        if (TextUtils.isEmpty(newRegId)) {
            // Set only when there is no token, the alternate-push feature flag is on and the
            // toggle preference is still false. Because the toggle is then saved as true, the
            // switch happens once.
            var retry = false
            // no push token: switch to the alternate push provider if the feature is on and not yet enabled
            if (FirebaseInstanceId.getInstance().getToken() == null && FilterPrefs.isFeatureEnabled(Feature.FeatureFlag.androidalternatepush.name) &&
                !PreferenceManager.getDefaultSharedPreferences(QuabeRoApplication.appContext)
                    .getBoolean("PREF_KEY_NOTIFICATIONS_USE_ALT_PUSH_TOGGLE", false)
            ) {
                retry = true
            }
            mOutgoingMessage = null
            // Nothing is sent this time, because the message stays null. The request is abandoned
            // before any provider switch is made.
            abandon()

            if (retry) {
                val prefs = PreferenceManager.getDefaultSharedPreferences(context)
                val prefsEditor = prefs.edit()
                prefsEditor.putBoolean("PREF_KEY_NOTIFICATIONS_USE_ALT_PUSH_TOGGLE", true)
                // commit() writes synchronously, so the toggle is stored before the alternate
                // provider is started.
                prefsEditor.commit()

                PushRegistrationManager.startPushy()
            }
        } else {
            val userId = FilterPrefs.getUsername()
            if (!TextUtils.isEmpty(userId)) {
                val deviceLabel = userId + " - " + Build.BRAND + ":" + Build.MODEL
                val pushProvider = PushRegistrationManager.pushProvider
                // For that provider the package name is appended with a colon: token abc and
                // package x.y give abc:x.y. Other providers send the bare token.
                val procName = if (pushProvider == "pushy") ":" + context.packageName else ""
                val message = DeviceRegisterRequestVOMessage(deviceLabel, pushProvider, newRegId + procName, oldRegId ?: "")
                try {
                    val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                    // Joins the OS release and the app version name, for example 13/4.2.0. If the
                    // package info can't be read, the version part becomes Unknown.
                    message.PAYLOAD.APP_VERSION = Build.VERSION.RELEASE + "/" + pInfo.versionName
                } catch (e: PackageManager.NameNotFoundException) {
                    message.PAYLOAD.APP_VERSION = Build.VERSION.RELEASE + "/" + "Unknown"
                }

                LOG.info("Registering device on Splunk On-Call server: userId: $userId, deviceLabel: $deviceLabel, regId: $newRegId$procName")
                mOutgoingMessage = message
            } else {
                // With no username there is no message. A later processMessage call tries to build
                // it again while sentRequest is still false.
                mOutgoingMessage = null // no user
            }
        }
    }

    override fun VOWebSocket_processMessage(message: VOMessage, mapper: ObjectMapper): RequestState {
        var requestState = RequestState.WAITING_FOR_RESPONSE
        // Before anything has been sent, the incoming message itself is ignored.
        if (!sentRequest) {
            if (mOutgoingMessage == null) {
                createRequest()
            }

            if (mOutgoingMessage != null) {
                SocketManager.getInstance().sendMessage(mOutgoingMessage, mapper)
                sentRequest = true
            }
        } else if (sentRequest) {
            if (message is DeviceRegisterReplyVOMessage) {
                val registerReply: DeviceRegisterReplyVOMessage.Payload = message.PAYLOAD!!
                val status = registerReply.STATUS
                // Any status starting with "2" counts as success, for example "200" or "202". Any
                // other status, or a null one, fails with code 0.
                if (status != null && status.startsWith("2")) {
                    fireOnSuccess(message, null)
                    requestState = RequestState.COMPLETE
                } else {
                    fireOnError(0, "", message, null)
                    requestState = RequestState.FAILED
                }
            }
        }
        return requestState
    }

    /**
     * Returns WAITING_FOR_RESPONSE even when no message could be built, which leaves the retry to
     * a later processMessage call.
     */
    override fun VOWebSocket_send(mapper: ObjectMapper): RequestState {
        if (mOutgoingMessage == null) {
            createRequest()
        }

        if (mOutgoingMessage != null) {
            SocketManager.getInstance().sendMessage(mOutgoingMessage, mapper)
            sentRequest = true
        }
        requestState = RequestState.WAITING_FOR_RESPONSE
        return requestState as RequestState
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(VODeviceRegisterRequest::class.java)
    }
}
