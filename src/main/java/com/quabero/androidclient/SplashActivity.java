/*
 * Routes the app's launch screen to the right destination once the socket session reports its
 * login state, handling notification taps and deep links along the way. onResume first gives
 * handleDeepLinkIntent a chance to take over. If it does not, onResume checks the network and
 * either times out at once or registers as a SocketManager listener; onConnectionChanged then arms
 * a 20-second timeout on the shared handler. onLoggedIn, onLoginErrorReceived and onLoggedOut each
 * cancel that timeout and unregister before choosing a screen. The actionInProgress,
 * loginRedirected and ackRetryCount fields carry state from an ack or snooze started by a
 * notification into the later login outcome.
 */
package com.quabero.androidclient;

import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.AndroidRuntimeException;
import android.view.DisplayCutout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.quabero.androidclient.activation.ActivationActivity;
import com.quabero.androidclient.common.VOAnalytics;
import com.quabero.androidclient.networking.notifications.NotificationBroadcastReceiver;
import com.quabero.androidclient.networking.rest.AckActionService;
import com.quabero.androidclient.networking.rest.IncidentConferenceBridgeInfo;
import com.quabero.androidclient.networking.rest.json.AckAction;
import com.quabero.androidclient.networking.vomessage.VODeviceUnregisterRequest;
import com.quabero.androidclient.networking.vomessage.VOLoginErrorProperties;
import com.quabero.androidclient.networking.vomessage.VOMessage;
import com.quabero.androidclient.networking.vomessage.VORequest;

import app.notifications.NotificationHandler;
import app.session.SocketManager;
import app.settings.Feature;
import app.settings.FilterPrefs;

import app.common.IncidentUiHelper;
import app.common.IncidentTags.LoginMethod;
import app.common.TimelineRenderer;

import app.dialogs.ActivationLoggedInDialogFragment;
import app.dialogs.BaseDialogFragment;
import app.dialogs.KillSwitchDialogFragment;
import app.dialogs.LogoutDialogFragment;
import app.dialogs.OfflineModeDialog;
import app.dialogs.RetryDialogFragment;
import dialogs.VOToast;
import app.dialogs.WrongCompanyDialogFragment;

import app.broadcast.AppActiveManager;
import app.broadcast.ConnectionManager;

import app.activation.ActivationManager;
import app.activation.OrgSwitchBanner;
import app.activation.PushRegistrationManager;
import app.activation.RestClient;
import app.activation.WeakListenerHolder;

import app.roster.UserPrefs;

import listeners.ConfirmListener;
import listeners.WrongCompanyListener;
import listeners.ResultListener;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import kotlin.Unit;

import okhttp3.ResponseBody;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Entry point of the app. Waits for the SocketManager to report the login state and then routes
 * the user to the right screen, including the paths opened from push notifications and deep links.
 */
public class SplashActivity extends VOBaseActivity implements SocketManager.ConnectionListener, ResultListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(SplashActivity.class);

    /**
     * Assigned in onCreate. updateProgress and setProgressValue both dereference it, so neither
     * may run before onCreate has set the views.
     */
    private ProgressBar progressBar;
    private TextView progressText;
    /**
     * Set to true by ackIncident and by the snooze branch of handleDeepLinkIntent. While it is
     * true, a second snooze link is ignored and onLoggedIn opens the incident list instead of the
     * main screen. onLoggedIn resets it to false, except when handleNotificationIntent has already
     * taken over.
     */
    private boolean actionInProgress = false;
    /**
     * Set by restartLogin after a successful password reset so that the next onLoggedOut does not
     * launch login a second time. onLoggedOut clears it after checking it, so it suppresses
     * exactly one redirect.
     */
    private boolean loginRedirected = false;
    /**
     * Created while the activity is constructed, so it posts to the main thread. Only
     * scheduleLoginTimeout posts to it, and cancelPendingCallbacks clears everything it holds.
     */
    Handler handler = new Handler();
    // how many times ack was retried after initial failure
    private int ackRetryCount = 1;

    /**
     * Passed to startActivityForResult for the reset-password screen and matched again in
     * onActivityResult.
     */
    static final Integer REQUEST_CODE_RESET_PASSWORD = 1;


    /**
     * Called when login did not complete in time. Offers to continue offline if that is
     * available, otherwise goes to login.
     */
    private void onLoginTimedOut() {
        LOGGER.debug("loginTimedOut");

        // No longer interested in login callbacks.
        SocketManager.getInstance().removeListener(this);

        // The offline dialog receives openMainAndFinish as its action. It is made non-cancelable
        // so back presses and outside taps cannot dismiss it without a choice. This method is
        // reached from the 20-second timer and directly from onResume when the network is down.
        if (SocketManager.getInstance().isOfflineModeAvailable()) {

            DialogFragment dialog = OfflineModeDialog.Companion.newInstance(this::openMainAndFinish);
            dialog.setCancelable(false);
            dialog.show(getSupportFragmentManager(), "offline_continue");

        } else {
            goToLogin();
        }
    }

    /**
     * goToLogin only delegates here, so every login route lands on the activation screen. Unlike
     * goToMain, this does not finish the splash. The zero-duration transition removes the
     * animation between the two screens.
     */
    private void goToActivation() {
        SocketManager.getInstance().setPushDelayed(false);
        Intent topIntent = new Intent(this, ActivationActivity.class);
        topIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        topIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(topIntent);
        overridePendingTransition(0, 0);
    }

    /**
     * Clears the push delay set in onResume before leaving. CLEAR_TOP with SINGLE_TOP reuses an
     * existing main screen instead of stacking a new one, and finish() removes the splash from the
     * back stack.
     */
    private void goToMain() {
        SocketManager.getInstance().setPushDelayed(false);
        Intent topIntent = new Intent(this, QuabeRoActivity.class);
        topIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        topIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(topIntent);
        finish();
    }

    /**
     * Same launch as goToMain, but it leaves the push delay unchanged. It is the callback handed
     * to the offline-mode dialog.
     */
    private void openMainAndFinish() {
        Intent mainActivityIntent = new Intent(SplashActivity.this, QuabeRoActivity.class);
        mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(mainActivityIntent);
        finish();
    }

    /**
     * Opens the main screen with the SHOW_PRIVATE_CHAT_NOT_SUPPORTED extra set and passes the room
     * id and message text along. Both values may be null when the link lacks them.
     */
    private void openPrivateChat(String rawRoomId, String message) {
        SocketManager.getInstance().setPushDelayed(false);
        Intent intent = new Intent(this, QuabeRoActivity.class);
        intent.putExtra("com.quabero.androidclient.QuabeRoActivity.SHOW_PRIVATE_CHAT_NOT_SUPPORTED", true);
        intent.putExtra("com.quabero.androidclient.QuabeRoActivity.PRIVATE_CHAT_USER", rawRoomId);
        intent.putExtra("com.quabero.androidclient.QuabeRoActivity.PRIVATE_CHAT_MSG", message);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * The main screen picks its subscreen from the SUBSCREEN extra. isNotificationRerouted is true
     * only for the "rr" notification type. confBridgeNumber is null except on the ack path, where
     * it carries the bridge url or phone from the ack response.
     */
    private void openIncidentDetail(String incidentName, Boolean isNotificationRerouted, String confBridgeNumber) {
        SocketManager.getInstance().setPushDelayed(false);
        Intent intent = new Intent(this, QuabeRoActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        intent.putExtra("com.quabero.androidclient.IncidentDetailActivity.INCIDENT_NAME_ID", incidentName);
        intent.putExtra("INCIDENT_REROUTE_KEY", isNotificationRerouted);
        intent.putExtra("CONF_BRIDGE_FORWARD_KEY", confBridgeNumber);
        intent.putExtra("com.quabero.androidclient.QuabeRoActivity.SUBSCREEN",
                "com.quabero.androidclient.QuabeRoActivity.SUBSCREEN_INCIDENT_DETAILS");
        startActivity(intent);
        finish();
    }

    /**
     * Opens the incident stakeholders screen for a specific incident.
     */
    private void openIncidentStakeholders(String firstIncidentMentioned) {
        SocketManager.getInstance().setPushDelayed(false);
        Intent intent = new Intent(this, QuabeRoActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("com.quabero.androidclient.IncidentDetailActivity.INCIDENT_NAME_ID", firstIncidentMentioned);
        intent.putExtra("com.quabero.androidclient.QuabeRoActivity.SUBSCREEN",
                "com.quabero.androidclient.QuabeRoActivity.SUBSCREEN_INCIDENT_STAKEHOLDER");
        startActivity(intent);
        finish();
    }


    /**
     * Used by mentions that name exactly one valid incident. sequenceHex is the optional "s"
     * parameter of the link.
     */
    private void openIncidentTimeline(String incidentId, String sequenceHex) {
        SocketManager.getInstance().setPushDelayed(false);
        Intent intent = new Intent(this, QuabeRoActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        intent.putExtra("com.quabero.androidclient.IncidentDetailActivity.INCIDENT_NAME_ID", incidentId);

        if (sequenceHex != null) {
            // The sequence arrives in hexadecimal. For example, "1f" becomes 31 and is passed as
            // the scroll target.
            long seq = Long.parseLong(sequenceHex, 16);
            intent.putExtra("com.quabero.androidclient.QuabeRoActivity.SCROLL_TO_SEQUENCE", seq);
        }
        intent.putExtra("com.quabero.androidclient.QuabeRoActivity.SUBSCREEN",
                "com.quabero.androidclient.QuabeRoActivity.SUBSCREEN_INCIDENT_TIMELINE");
        startActivity(intent);
        finish();
    }

    /**
     * Fallback for notifications whose incident id is missing, invalid or one of several. It is
     * also used when the user stays on the current account after a user or company mismatch, and
     * after a notification ack or snooze has finished.
     */
    private void openIncidentList() {
        SocketManager.getInstance().setPushDelayed(false);
        Intent intent = new Intent(this, QuabeRoActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("com.quabero.androidclient.QuabeRoActivity.SUBSCREEN",
                "com.quabero.androidclient.QuabeRoActivity.SUBSCREEN_INCIDENTS");
        startActivity(intent);
        finish();
    }

    /**
     * Used when a password-token session expires. The error text travels to the login screen as an
     * extra.
     */
    private void goToLoginWithError(String errorMessage) {
        SocketManager.getInstance().setPushDelayed(false);
        final Intent intent = new Intent(this, UserLoginActivity.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // put the login error into the extras
        intent.putExtra("com.quabero.androidclient.UserLoginActivity.LOGIN_ENTRYERROR_KEY", errorMessage);

        // If launching the login screen throws AndroidRuntimeException, the code falls back to the
        // activation route and the error message is dropped.
        try {
            startActivity(intent);
        } catch (AndroidRuntimeException ignore) {
            goToLogin();
        }
    }

    /**
     * Starts from the application context, and starting an activity from a non-activity context
     * needs FLAG_ACTIVITY_NEW_TASK. The value passed in is the message of the login error, which
     * the login screen receives as the SSO redirect URL. This activity is not finished.
     */
    private void goToSsoLogin(String firstSsoLoginUrl) {
        SocketManager.getInstance().setPushDelayed(false);
        final Intent intent = new Intent(getApplicationContext(), UserLoginActivity.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("com.quabero.androidclient.UserLoginActivity.LOGIN_SSO_REDIR_URL_KEY", firstSsoLoginUrl);
        startActivity(intent);
    }

    private void openCalendar() {
        SocketManager.getInstance().setPushDelayed(false);
        Intent intent = new Intent(this, QuabeRoActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("com.quabero.androidclient.QuabeRoActivity.SUBSCREEN",
                "com.quabero.androidclient.QuabeRoActivity.SUBSCREEN_CALENDAR");
        startActivity(intent);
        finish();
    }

    /**
     * Neither clears the push delay nor finishes, so the splash stays underneath. When it resumes,
     * actionInProgress blocks a repeat snooze from the same link. INCIDENT_SNOOZED_KEY is always
     * false here.
     */
    private void openSnoozeConfiguration(String token) {
        Intent intent = new Intent(this, SnoozeConfigurationActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("INCIDENT_TOKEN_KEY", token);
        intent.putExtra("INCIDENT_SNOOZED_KEY", false);
        startActivity(intent);
    }

    private void openTimeline(String sequenceHex) {
        SocketManager.getInstance().setPushDelayed(false);
        Intent intent = new Intent(this, QuabeRoActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("com.quabero.androidclient.QuabeRoActivity.SUBSCREEN",
                "com.quabero.androidclient.QuabeRoActivity.SUBSCREEN_TIMELINE");
        if (sequenceHex != null) {
            // An "s" value that is not valid hex is ignored, and the timeline opens without a
            // scroll target.
            try {
                long seq = Long.parseLong(sequenceHex, 16);
                intent.putExtra("com.quabero.androidclient.QuabeRoActivity.SCROLL_TO_SEQUENCE", seq);
            } catch (NumberFormatException e) {
            }
        }

        startActivity(intent);
        finish();
    }

    /**
     * Reopens activation with the reactivation extra. It runs when ActivationManager reports an
     * activation under way, or when the activation token of a deep link belongs to the logged-in
     * user.
     */
    private void startActivationReactivation() {
        Intent intent = new Intent(this, ActivationActivity.class);
        intent.putExtra("com.quabero.androidclient.activation.IS_ACTIVATION_REACTIVATION", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    /**
     * Runs when the user chooses to switch away from the logged-in account. The unregister result
     * does not affect the flow: success and error both log out. Each logout outcome clears the
     * intent so the notification is not routed again, then goes to login.
     */
    private void unregisterDeviceAndLogout() {
        String token = PushRegistrationManager.INSTANCE.getRegistrationId(QuabeRoApplication.getAppContext());

        new VODeviceUnregisterRequest(token, new VORequest.Callback() {
            @Override
            public void onEvent(int statusCode, String requestType, VOMessage response, Object passthrough) {
            }

            @Override
            public void onSuccess(VOMessage response, Object passthrough) {
                logout();
            }

            @Override
            public void onError(int i, String requestType, VOMessage response, Object o) {
                logout();
            }

            private void logout() {
                SocketManager.getInstance().logout(new SocketManager.LoginCallback() {
                    @Override
                    public void onLoginError(VOLoginErrorProperties loginErrorProperties) {
                        setIntent(null);
                        goToLogin();
                    }

                    @Override
                    public void onLoginSuccess() {
                        setIntent(null);
                        goToLogin();
                    }
                });
            }
        }).post();
    }

    /**
     * Returns kotlin Unit as null so the method reference fits the Kotlin callback type of the
     * activation dialog.
     */
    private Unit unregisterDeviceThenContinue() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(QuabeRoApplication.getAppContext());
        // The preference defaults to true, so unregistering happens unless the key is stored as
        // false. With false, the logout and activation handling runs at once without a network
        // call.
        Boolean mechamonFlag = prefs.getBoolean(Feature.Companion.getUnregisterDeviceKey(), true);
        if (!mechamonFlag) {
            handleActivationOrContinue();
            return null;
        }
        String token = PushRegistrationManager.INSTANCE.getRegistrationId(QuabeRoApplication.getAppContext());

        // A missing registration id is sent as an empty string. Success and error both continue to
        // handleActivationOrContinue.
        new VODeviceUnregisterRequest(token != null ? token : "", new VORequest.Callback() {
            @Override
            public void onEvent(int statusCode, String requestType, VOMessage response, Object passthrough) {
            }

            @Override
            public void onSuccess(VOMessage response, Object passthrough) {
                handleActivationOrContinue();
            }

            @Override public void onError(int i, String requestType, VOMessage response, Object o) {
                handleActivationOrContinue();
            }
        }).post();

        return null;
    }

    /**
     * Returns Unit as null for the same Kotlin callback reason as unregisterDeviceThenContinue. It
     * is the "stay" action of the activation dialog.
     */
    private Unit fallbackToMain() {
        goToMain();
        return null;
    }

    /**
     * Logs out, then retries the activation deep link from the current intent on either logout
     * outcome. The Boolean result is ignored, so nothing opens if the intent no longer carries
     * activation extras and no activation is under way.
     */
    private void handleActivationOrContinue() {
        SocketManager.getInstance().logout(new SocketManager.LoginCallback() {
            @Override
            public void onLoginError(VOLoginErrorProperties loginErrorProperties) {
                handleActivationDeepLink();
            }

            @Override
            public void onLoginSuccess() {
                handleActivationDeepLink();
            }
        });
    }

    /**
     * Acks the incident(s) of a notification token via REST and reports the result,
     * offering a retry dialog when the request fails.
     */
    private void ackIncident(final String token) {
        // reset to false once login has completed
        actionInProgress = true;

        // Each updateProgress call advances the bar, so every retry also moves it forward.
        updateProgress(R.string.actionbar_message_acking_incident);

        // A new Retrofit service is created on each call. Retrofit delivers enqueue callbacks on
        // the Android main thread by default, which the toasts, dialogs and intent changes below
        // rely on.
        AckActionService ackActionService = RestClient.INSTANCE.createDeliveryRetrofit().create(AckActionService.class);
        final VOAnalytics logger = QuabeRoApplication.getInstance().getAnalytics();
        // The "ackIncident" timer is separate from the "ackFromPush" timer started by the
        // notification handlers. The start time of the latter feeds trackDuration on success and
        // on HTTP-error cancel.
        logger.startTimer("ackIncident");
        ackActionService.sendAckAction(token)
                .enqueue(new Callback<AckAction>() {
                    @Override
                    public void onResponse(Call<AckAction> call, Response<AckAction> response) {
                        // successful ack
                        if (response.isSuccessful()) {
                            SocketManager.getInstance().setPushDelayed(false);
                            AckAction ackAction = response.body();
                            int ackCount = ackAction.getAckCount();

                            logger.trackResult("ackIncident", "rest", "OK");

                            // The retry count is captured for the analytics extras before being
                            // reset to 1 for the next ack.
                            HashMap<String, Object> extras = new HashMap<>();
                            extras.put("retryCount", ackRetryCount);
                            ackRetryCount = 1;

                            VOAnalytics analytics = QuabeRoApplication.getInstance().getAnalytics();
                            // Reads the start time stored when handleNotificationIntent or
                            // handleDeepLinkIntent called startTimer("ackFromPush").
                            long startTime = analytics.getStartTime("ackFromPush");
                            // add checkpoint in analytics
                            analytics.trackDuration("ackFromPush", "general", "OK", startTime, extras);
                            analytics.addCheckpoint("general", "ackFromPush", startTime, "OK");

                            // create Toast
                            String text = "OK, successfully ACK'ed " + ackCount + " incident(s) from the notification.";
                            VOToast toast = VOToast.Companion.makeText(SplashActivity.this, text, 0);
                            toast.show();

                            LOGGER.debug("QuabeRoActionsBroadcastReceiver: OK successfully ack'ed incident(s) via REST endpoint: /mobile/notification/{token}/ack");
                            // For an "aj" type, the incident detail opens with the conference
                            // bridge from the ack response, preferring its url and using the phone
                            // only when the url is null. A missing uri, parameter or bridge throws
                            // NullPointerException, which the catch treats as nothing to open.
                            try {
                                Uri data = getIntent().getData();
                                String type = data.getQueryParameter("t");
                                String incidentId = data.getQueryParameter("is");

                                if (type.equalsIgnoreCase("aj")) {
                                    IncidentConferenceBridgeInfo bridgeInfo = ackAction.getConferenceBridge();
                                    String confBridgeNumber = null;
                                    if (bridgeInfo.getUrl() != null) {
                                        confBridgeNumber = bridgeInfo.getUrl();
                                    } else {
                                        confBridgeNumber = bridgeInfo.getPhone();
                                    }
                                    openIncidentDetail(incidentId, false, confBridgeNumber);
                                }
                            } catch (
                                    NullPointerException e) {
                                // ignore notifications without the expected data
                            }
                            // clear the intent so it is not handled again
                            setIntent(null);

                            SocketManager.getInstance().setPushDelayed(false);
                            // Listening again lets the login outcome route the screen. Because the
                            // intent is now null, handleNotificationIntent returns false in
                            // onLoggedIn, and the still-true actionInProgress opens the incident
                            // list.
                            SocketManager.getInstance().addListener(SplashActivity.this);
                        } else {
                            // A non-2xx response: the status code goes to analytics and the log,
                            // and a retry dialog offers another attempt with the same token.
                            int responseCode = response.code();
                            ResponseBody errorBody = response.errorBody();
                            VOToast toast = VOToast.Companion.makeText(SplashActivity.this,
                                    "Failed to ACK incidents from the notification...", 0);
                            toast.show();
                            logger.trackResult("ackIncident", "rest", Integer.toString(responseCode));

                            RetryDialogFragment f = RetryDialogFragment.Companion.create(new ConfirmListener() {
                                @Override
                                public void onRetry() {
                                    // Posted to the main looper so the new request starts as a
                                    // separate task after the dialog callback returns.
                                    new android.os.Handler(Looper.getMainLooper()).post(
                                            () -> retryAck(token)
                                    );
                                }

                                @Override
                                public void onCancel() {
                                    // Giving up hands control back to the login flow like a
                                    // success does. It records an "ERROR" duration with the retry
                                    // count and leaves actionInProgress true, so onLoggedIn opens
                                    // the incident list.
                                    SocketManager.getInstance().setPushDelayed(false);

                                    // clear the intent so it is not handled again
                                    setIntent(null);

                                    HashMap<String, Object> extras = new HashMap<>();
                                    extras.put("retryCount", ackRetryCount);
                                    ackRetryCount = 1;
                                    VOAnalytics logger = QuabeRoApplication.getInstance().getAnalytics();
                                    long startTime = logger.getStartTime("ackFromPush");
                                    // add checkpoint in analytics
                                    logger.trackDuration("ackFromPush", "general", "ERROR", startTime, extras);
                                    logger.addCheckpoint("general", "ackFromPush", startTime, "ERROR");

                                    SocketManager.getInstance().addListener(SplashActivity.this);
                                }

                                private void retryAck(String token) {
                                    ackIncident(token);
                                    // Incremented right after the request is enqueued. The
                                    // response arrives in a later callback, so the count reported
                                    // there already includes this retry.
                                    ackRetryCount++;
                                }
                            });
                            f.show(getSupportFragmentManager(), "ack_failed");
                            LOGGER.debug("QuabeRoActionsBroadcastReceiver: ERROR while trying to ack incident(s) via REST endpoint: /mobile/notification/{token}/ack\n"
                                    + "STATUS CODE: " + responseCode
                                    + "\n ERROR BODY: " + errorBody);
                        }
                    }

                    @Override
                    public void onFailure(Call<AckAction> call, Throwable t) {
                        LOGGER.debug("ERROR while trying to ack incident(s) via REST endpoint: /mobile/notification/{token}/ack\n ERROR: " + t.getMessage());
                        logger.trackResult("ackIncident", "rest", "ERROR");
                        // Jumps the bar to 95 before the retry dialog appears.
                        setProgressValue(95);

                        RetryDialogFragment f = RetryDialogFragment.Companion.create(new ConfirmListener() {
                            @Override
                            public void onRetry() {
                                new android.os.Handler(Looper.getMainLooper()).post(
                                        () -> retryAck(token)
                                );
                            }

                            @Override
                            public void onCancel() {
                                SocketManager.getInstance().setPushDelayed(false);
                                // clear the intent so it is not handled again
                                setIntent(null);
                                SocketManager.getInstance().addListener(SplashActivity.this);
                            }

                            // Retries after a network failure call ackIncident again without
                            // changing ackRetryCount.
                            private void retryAck(String token) {
                                ackIncident(token);
                            }
                        });

                        f.show(getSupportFragmentManager(), "ack_failed");
                    }
                });
    }

    /**
     * The animated setProgress overload exists from API 24 (N). Older versions set the value
     * without animation.
     */
    private void setProgressValue(int number) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            progressBar.setProgress(number, true);
        } else {
            progressBar.setProgress(number);
        }
    }

    /**
     * Called from onPause, so the offline, retry, kill-switch and account dialogs are all closed
     * when the screen pauses. dismissAllowingStateLoss avoids the exception a normal dismiss
     * throws after state is saved. Once the activity is finishing or destroyed, the loop stops
     * before dismissing anything further.
     */
    private void dismissDialogFragments() {
        for (Fragment f : getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment) {
                if (isFinishing() || isDestroyed()) {
                    break;
                }

                ((DialogFragment) f).dismissAllowingStateLoss();
            }
        }
    }

    /**
     * Restarts the login flow after the password was reset.
     */
    private void restartLogin() {
        // Marks the redirect so a following onLoggedOut does not launch the login screen again.
        loginRedirected = true;
        final Intent intent = new Intent(this, UserLoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        startActivity(intent);
    }

    /**
     * Returns true when it started an activation screen. onLoggedOut then skips the reset-password
     * check and the login redirect. Activation links are checked before set-password links.
     */
    private Boolean handleActivationDeepLink() {
        /**
         * In the case of a new user being activating through a deep-link on the device,
         * we check to see if the intent contains info about what screen to show next.
         */
        if (getIntent() != null && getIntent().getBooleanExtra("com.quabero.androidclient.activation.IS_FROM_ACTIVATION_DEEP_LINK", false)) {
            LOGGER.debug("Attempt to handle activation deep link...");
            String token = getIntent().getStringExtra("com.quabero.androidclient.activation.ACTIVATION_CREATION_TOKEN");

            // clear out intent so fresh start isn't continually interrupted
            getIntent().removeExtra("com.quabero.androidclient.activation.IS_FROM_ACTIVATION_DEEP_LINK");
            getIntent().removeExtra("com.quabero.androidclient.activation.ACTIVATION_CREATION_TOKEN");
            openActivationWithToken(token, false);
            return true;
        } else if (getIntent() != null && getIntent().getBooleanExtra("com.quabero.androidclient.activation.IS_FROM_SET_PASSWORD_DEEP_LINK_KEY", false)) {
            LOGGER.debug("Attempt to handle activation deep link...");
            String token = getIntent().getStringExtra("com.quabero.androidclient.activation.ACTIVATION_CREATION_TOKEN");

            // clear out intent so fresh start isn't continually interrupted
            getIntent().removeExtra("com.quabero.androidclient.activation.IS_FROM_SET_PASSWORD_DEEP_LINK_KEY");
            getIntent().removeExtra("com.quabero.androidclient.activation.ACTIVATION_CREATION_TOKEN");
            openActivationWithToken(token, true);
            return true;
        } else if (ActivationManager.INSTANCE.isInActivation()) {
            LOGGER.debug("Attempting to re-start activation.. intent: " + getIntent().getExtras());
            startActivationReactivation();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Exactly one of the two flag extras is set, so ActivationActivity can tell a set-password
     * link from an activation link. The token uses the same key in both cases.
     */
    private void openActivationWithToken(String token, Boolean isSetPassword) {
        Intent intent = new Intent(this, ActivationActivity.class);
        if (isSetPassword) {
            intent.putExtra("com.quabero.androidclient.activation.IS_FROM_SET_PASSWORD_DEEP_LINK_KEY", true);
        } else {
            intent.putExtra("com.quabero.androidclient.activation.IS_FROM_ACTIVATION_DEEP_LINK", true);
        }
        intent.putExtra("com.quabero.androidclient.activation.ACTIVATION_CREATION_TOKEN", token);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    /**
     * Forwards the deep-link parts, and the company id carried by this activity's intent, to the
     * main screen. It is reached only from onLoggedIn when FROM_DEEPLINK is set.
     */
    private void openDeepLink(String[] deepLinkParts) {
        Intent intent = new Intent(this, QuabeRoActivity.class);
        intent.putExtra("com.quabero.androidclient.SplashActivity.FROM_DEEPLINK", true);
        intent.putExtra("com.quabero.androidclient.SplashActivity.DEEPLINK_PARTS", deepLinkParts);
        intent.putExtra("com.quabero.androidclient.SplashActivity.DEEPLINK_COMPANY_ID",
                getIntent().getStringExtra("com.quabero.androidclient.SplashActivity.DEEPLINK_COMPANY_ID"));
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        startActivity(intent);
        finish();
    }


    /**
     * Handles the steps taken when a user has tapped on a push notification,
     * after the login attempt.
     */
    private boolean handleNotificationIntent(boolean loggedIn) {
        // Returns true when it has taken over navigation, whether by opening a screen, showing a
        // dialog or starting an ack, so onLoggedIn must not route again. False lets onLoggedIn
        // continue its own checks. The loggedIn argument is only logged.
        LOGGER.debug("handleNotificationActionAfterLoginAttempt " + loggedIn);
        Intent intent = getIntent();
        if (intent == null) {
            return false;
        }

        Uri data = intent.getData();
        if (data == null) {
            return false;
        }

        // The boolean extra under FROM_BACKGROUND_NOTIFICATION_KEY marks intents launched from the
        // notification shade.
        boolean fromNotificationShade = intent.getBooleanExtra(NotificationBroadcastReceiver.Companion.getFROM_BACKGROUND_NOTIFICATION_KEY(), false);

        // catch case where launching via notification while app is in recents is clicked
        if (fromNotificationShade) {
            // A comma in the "is" parameter marks several ids. For example, "12,15" goes to the
            // main screen and "12" opens detail 12.
            String incidentId = data.getQueryParameter("is");
            // No id, or more than one id such as "12,15", opens the main screen. A single id opens
            // its detail.
            if (TextUtils.isEmpty(incidentId) || incidentId.contains(",")) { // > 1 incident
                goToMain();
            } else {
                openIncidentDetail(incidentId, false, null);
            }

            return true;
        } else {
            // check to see if the push notification was intended for a user that isn't currently logged in for the specified company
            if ((data.getAuthority() != null) && data.getAuthority().equalsIgnoreCase("links.example")) {
                // The username and company from the link are compared case-insensitively with
                // those stored in FilterPrefs. An empty value in the link skips that check.
                String enabledUsernameInNotification = data.getQueryParameter("u");
                String prevLoggedInUsername = FilterPrefs.INSTANCE.getUsername();
                String enabledCompanyIdInNotification = data.getQueryParameter("c");
                String prevLoggedInCompanyId = FilterPrefs.INSTANCE.getCompanyId();

                // The username check runs first, so a link naming both another user and another
                // company shows only the logout dialog. The isFinishing guard avoids showing a
                // dialog on a closing activity.
                if (!TextUtils.isEmpty(enabledUsernameInNotification) && !enabledUsernameInNotification.equalsIgnoreCase(prevLoggedInUsername) && !isFinishing()) {

                    // Switching unregisters the device and logs out. Staying opens the incident
                    // list.
                    LogoutDialogFragment.LogoutFactory.newInstance(new WrongCompanyListener() {
                        @Override
                        public void onSwitch() {
                            unregisterDeviceAndLogout();
                        }

                        @Override
                        public void onStay() {
                            openIncidentList();
                        }
                    }).show(getSupportFragmentManager(), "user_switch");

                    return true;
                }

                if (!TextUtils.isEmpty(enabledCompanyIdInNotification) && !enabledCompanyIdInNotification.equalsIgnoreCase(prevLoggedInCompanyId) && !isFinishing()) {

                    WrongCompanyDialogFragment.Companion.create(new WrongCompanyListener() {
                        @Override
                        public void onStay() {
                            openIncidentList();
                        }

                        @Override
                        public void onSwitch() {
                            unregisterDeviceAndLogout();
                        }

                    }, enabledCompanyIdInNotification).show(getSupportFragmentManager(), "user_switch");
                    return true;
                }


                // notification type
                String type = data.getQueryParameter("t");

                String roomId = data.getQueryParameter("r");
                LOGGER.debug("onNewIntent(): type = " + type + "; roomId = " + roomId);
                // Without a type, false is returned, and onLoggedIn falls through to its other
                // checks.
                if (TextUtils.isEmpty(type)) {
                    // error scenario:
                    // type is null or empty string, do nothing
                    return false;
                }

                // 1. ***** CHAT MENTIONS ('@' or '@@' for all rooms)
                if (type.equalsIgnoreCase("@") || type.equalsIgnoreCase("@@") &&
                        (TextUtils.isEmpty(roomId) || "*".equalsIgnoreCase(roomId))) {
                    // "is" may list several comma-separated incident ids.
                    String incidentsMentioned = data.getQueryParameter("is");
                    // scenario 1: mentions without list of incidents IDs, open the timeline
                    if (TextUtils.isEmpty(incidentsMentioned)) {
                        openTimeline(data.getQueryParameter("s"));
                    } else {
                        // scenario 2: mentions contained a list of incidents IDs
                        LOGGER.debug("onNewIntent() for @mention ; incidentsMentioned: " + incidentsMentioned);
                        String firstIncidentMentioned = null;
                        // For example, "12,15" has two entries and opens the incident list, and
                        // "12" alone opens its timeline. "0" or "abc" alone leaves
                        // firstIncidentMentioned null and opens the general timeline at the "s"
                        // sequence.
                        String[] mentionedLongArray = incidentsMentioned.split(",");
                        try {
                            // the first incident id should be non-zero
                            long mentionedLong = Long.valueOf(mentionedLongArray[0]);
                            if ( mentionedLong > 0 ) {
                                firstIncidentMentioned = mentionedLongArray[0];
                            }
                        } catch (NumberFormatException e) {
                            // just swallow it since we are just getting the first incident id in the array
                        }
                        LOGGER.debug("onNewIntent() for @mention ; firstIncidentIdMentioned = " + firstIncidentMentioned);
                        // scenario 3: two or more incidents
                        if (mentionedLongArray.length != 1) {
                            openIncidentList();
                        } else if (TextUtils.isEmpty(firstIncidentMentioned)) {
                            // scenario 4: only one incident was mentioned but is not a valid number
                            openTimeline(data.getQueryParameter("s"));
                            return true;
                        } else {
                            // scenario 5: exactly one incident
                            openIncidentTimeline(firstIncidentMentioned, data.getQueryParameter("s"));
                        }
                    }
                    return true;
                }

                // on-call changes open the calendar
                if (type.equalsIgnoreCase("ocon") || type.equalsIgnoreCase("ocoff")) {
                    openCalendar();
                    return true;
                }

                // 2. ***** INCIDENT PAGES / REROUTES
                // opens the incident detail for a single incident, otherwise the incidents list
                if (type.equalsIgnoreCase("pgi")
                        || type.equalsIgnoreCase("pgis")
                        || type.equalsIgnoreCase("rr")) {
                    String incidentIds = data.getQueryParameter("is");

                    String incidentId = null;
                    if (!TextUtils.isEmpty(incidentIds)) {
                        try {
                            // only a single, valid incident id opens the detail screen
                            String[] incidentIdsPerFirstPageGetNotified = incidentIds.split(",");
                            if (Long.parseLong(incidentIdsPerFirstPageGetNotified[0]) > 0
                                    && incidentIdsPerFirstPageGetNotified.length == 1) {
                                incidentId = incidentIdsPerFirstPageGetNotified[0];
                            }
                        } catch (NumberFormatException e) {
                            // just swallow it since we are just getting the first incident id in the array
                        }
                    } else {
                        // 'is' is missing,
                        // parse the notification message to get the incident number (e.g. 'Resolved 1054:')
                        String inAppMessage = data.getQueryParameter("message");
                        if (!TextUtils.isEmpty(inAppMessage)) {
                            String[] inAppMessageArray = inAppMessage.split(":");
                            try {
                                incidentId = inAppMessageArray[0];

                                // for the case of 'Resolved' notification, need to get rid of 'Resolved' before using the incidentId
                                if (incidentId.contains("Resolved")) {
                                    // Only the word "Resolved" is stripped. Any other text before
                                    // the colon fails to parse and leaves incidentId null.
                                    incidentId = incidentId.replace("Resolved", "").trim();
                                }

                                // without a positive number the incidents list is opened
                                if (Long.parseLong(incidentId) <= 0) {
                                    incidentId = null;
                                }
                            } catch (NumberFormatException e) {
                                incidentId = null;
                            }
                        }
                    }

                    // without a valid incident id, go to the incidents list
                    if (!TextUtils.isEmpty(incidentId)) {
                        // The rerouted flag passed on is true only for the "rr" type.
                        openIncidentDetail(incidentId, type.equalsIgnoreCase("rr"), null);
                    } else {
                        openIncidentList();
                    }

                    return true;
                }

                // ***** ACK FROM NOTIFICATION
                if (type.equalsIgnoreCase("aj")) {
                    String token = data.getQueryParameter("a");
                    // The ackFromPush timer starts even when the token is empty. In that case
                    // control falls through to the later type checks, which "aj" does not match,
                    // and the method returns false.
                    QuabeRoApplication.getInstance().getAnalytics().startTimer("ackFromPush");
                    if (!TextUtils.isEmpty(token)) {
                        ackIncident(token);
                        return true;
                    }
                }

                // 3. ***** PRIVATE CHAT MESSAGE
                if (type.equalsIgnoreCase("pc")) {
                    // The "r" room id goes through IncidentUiHelper before being passed on,
                    // together with the "message" text.
                    openPrivateChat(IncidentUiHelper.INSTANCE.getRoomIdExcludingUser(roomId),
                            data.getQueryParameter("message"));
                    return true;
                }

                // 4. ***** INCIDENT STAKEHOLDER MESSAGE
                if (type.equalsIgnoreCase("stakemsg")) {
                    // Several comma-separated ids open the main screen. Otherwise the whole "is"
                    // value is passed as the incident for the stakeholders screen.
                    String incidentIds = data.getQueryParameter("is");
                    if(incidentIds.contains(",")) { // > 1 incident
                        goToMain();
                    }
                    else {
                        openIncidentStakeholders(incidentIds);
                    }

                    return true;
                }

            } else {
                return false;
            }
        }

        return false;
    }

    /**
     * Runs from onResume before any wait for login. Returning true makes onResume skip the network
     * check and listener registration, so the push delay stays on. Links whose host differs from
     * the notification host return false.
     */
    private boolean handleDeepLinkIntent() {
        Intent intent = getIntent();
        if (intent == null) {
            return false;
        }

        Uri data = intent.getData();
        if (data == null) {
            return false;
        }

        // check to see if the intent Uri came from a notification link
        if ((data.getAuthority() != null) && data.getAuthority().equalsIgnoreCase("links.example")) {

            String enabledUsernameInNotification = data.getQueryParameter("u");
            // The username, company and login method are read from the stored session through
            // newLogoutRequest, which is called again for each value.
            String prevLoggedInUsername = SocketManager.getInstance().newLogoutRequest().username;
            String enabledCompanyIdInNotification = data.getQueryParameter("c");

            String prevLoggedInCompanyId = SocketManager.getInstance().newLogoutRequest().company;
            Boolean loginAuthMethodIsGithub = SocketManager.getInstance().newLogoutRequest().loginMethod == LoginMethod.GITHUB;


            // notification type
            String type = data.getQueryParameter("t");
            String roomId = data.getQueryParameter("r");
            LOGGER.debug("onNewIntent(): type = " + type + "; roomId = " + roomId);
            if (TextUtils.isEmpty(type)) {
                // error scenario:
                // type is null or empty string, do nothing
                return false;
            }

            // Test to see if the logged in user is in a different company
            Boolean currentInstanceOfApp = false;
            if ((prevLoggedInCompanyId != null) && (prevLoggedInUsername != null)
                    && (enabledUsernameInNotification != null) && (enabledCompanyIdInNotification != null)) {
                currentInstanceOfApp = SocketManager.getInstance().newLogoutRequest().loginMethod == LoginMethod.SSO || loginAuthMethodIsGithub ? false : (prevLoggedInUsername.equalsIgnoreCase(enabledUsernameInNotification)
                        && !prevLoggedInCompanyId.equalsIgnoreCase(enabledCompanyIdInNotification) ? true
                        : false);
            }

            // first, handle the special case where we need to switch the org
            if (currentInstanceOfApp) {
                // Starts the org switch banner and a push refresh for the company in the link,
                // then returns false so onResume still waits for login.
                OrgSwitchBanner.INSTANCE.beginOrgSwitch(prevLoggedInCompanyId, enabledCompanyIdInNotification);
                SocketManager.getInstance().onPushRefresh(enabledCompanyIdInNotification);
                return false;
            }
            else if (type.equalsIgnoreCase("k")) {
                // 1. ***** ACK INCIDENT
                String token = data.getQueryParameter("a");
                VOAnalytics logger = QuabeRoApplication.getInstance().getAnalytics();
                logger.startTimer("ackFromPush");
                if (!TextUtils.isEmpty(token)) {
                    // This path acks directly, so the pending login timeout is dropped and login
                    // callbacks are no longer wanted.
                    cancelPendingCallbacks();
                    SocketManager.getInstance().removeListener(SplashActivity.this);
                    // For a notification-shade intent, false lets onResume check the network and
                    // register again. onLoggedIn then routes the shade intent through
                    // handleNotificationIntent. An empty token falls through to the later checks
                    // and also ends in false.
                    if (intent.getBooleanExtra(NotificationBroadcastReceiver.Companion.getFROM_BACKGROUND_NOTIFICATION_KEY(), false)) {
                        // do nothing here
                        return false;
                    }
                    ackIncident(token);
                    return true;
                }
            }
            // 2. ***** SNOOZE INCIDENT
            if (type.equalsIgnoreCase("s")) {
                // While another action is in progress, the snooze is skipped and onResume
                // continues to the login wait. onLoggedIn then opens the incident list.
                if (actionInProgress) {
                    return false;
                } else {
                    String snoozeToken = data.getQueryParameter("a");
                    if (!TextUtils.isEmpty(snoozeToken)) {
                        cancelPendingCallbacks();
                        SocketManager.getInstance().removeListener(this);
                        // Set before the snooze screen opens. If the same link is seen again when
                        // this activity resumes, it falls through to the login wait instead of
                        // snoozing twice.
                        actionInProgress = true;

                        
                        openSnoozeConfiguration(snoozeToken);
                        return true;
                    }
                }
            }
            // 3. ***** PRIVATE CHAT MESSAGE
            if (type.equalsIgnoreCase("pc")) {
                // Same private-chat handling as in handleNotificationIntent, but run before login.
                openPrivateChat(IncidentUiHelper.INSTANCE.getRoomIdExcludingUser(roomId),
                        data.getQueryParameter("message"));
                return true;
            }

        } else {
            return false;
        }

        return false;
    }

    /**
     * Returns true after launching the reset screen. The extras are removed first, so a later
     * resume does not reopen it.
     */
    private Boolean handleResetPasswordDeepLink() {
        if (getIntent() == null) {
            return false;
        }

        if (getIntent().getBooleanExtra("com.quabero.androidclient.resetPassword.IS_FROM_RESET_PASSWORD_DEEP_LINK_KEY", false)) {
            String token = getIntent().getStringExtra("com.quabero.androidclient.resetPassword.RESET_PASSWORD_TOKEN");

            // clear out intent so fresh start isn't continually interrupted
            getIntent().removeExtra("com.quabero.androidclient.resetPassword.IS_FROM_RESET_PASSWORD_DEEP_LINK_KEY");
            getIntent().removeExtra("com.quabero.androidclient.resetPassword.RESET_PASSWORD_TOKEN");
            openResetPassword(token);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Started for a result. onActivityResult restarts login when the result is RESULT_OK.
     */
    private void openResetPassword(String resetPassordToken) {
        Intent intent = new Intent(this, ResetPasswordActivity.class);
        intent.putExtra("com.quabero.androidclient.resetPassword.IS_FROM_RESET_PASSWORD_DEEP_LINK_KEY", true);
        intent.putExtra("com.quabero.androidclient.resetPassword.RESET_PASSWORD_TOKEN", resetPassordToken);

        startActivityForResult(intent, REQUEST_CODE_RESET_PASSWORD);
        overridePendingTransition(0, 0);
    }

    /**
     * Called by the SocketManager when there is no logged-in session.
     */
    @Override
    public void onLoggedOut() {
        LOGGER.debug("onNotLoggedIn");
        // Drops the timeout and stops listening, so a late timer cannot route a second time.
        cancelPendingCallbacks();
        SocketManager.getInstance().removeListener(this);

        // The || short-circuits, so a handled activation link skips the reset-password check. With
        // neither handled, login opens unless restartLogin has already redirected.
        if (!(handleActivationDeepLink() || handleResetPasswordDeepLink())) {
            if (!loginRedirected) {
                goToLogin();
            }
        }
        loginRedirected = false;
    }

    /**
     * Called by the SocketManager when the login failed.
     */
    @Override
    public void onLoginErrorReceived(VOLoginErrorProperties loginErrorProperties) {
        cancelPendingCallbacks();
        SocketManager.getInstance().removeListener(this);

        // Checked in order. SSO token expiry reopens SSO login with the error message as the
        // redirect. Mobile validation shows the kill-switch dialog and stays here. Password-token
        // expiry clears the session and opens login with the expired-token text. Any other error
        // clears the session and goes to login.
        SocketManager.LoginErrorType loginFailure = loginErrorProperties.getLoginError();
        LOGGER.debug("onLoginFailed " + loginFailure + " " + loginErrorProperties.getMessage());
        // Jumps the bar to 95 so it looks almost done while the next screen opens.
        setProgressValue(95);
        if (loginFailure == SocketManager.LoginErrorType.TOKEN_EXPIRATION
                && SocketManager.getInstance().newLogoutRequest().loginMethod == LoginMethod.SSO) {
            goToSsoLogin(loginErrorProperties.getMessage());
        } else if (loginErrorProperties.getLoginError() == SocketManager.LoginErrorType.MOBILE_VALIDATION) {
            BaseDialogFragment f = KillSwitchDialogFragment.Factory.create(
                    loginErrorProperties.getTitle(), loginErrorProperties.getMessage(), loginErrorProperties.getShowOK(), loginErrorProperties.getShowUpdate());
            // The tag lookup prevents a second kill-switch dialog when the error repeats. The
            // factory may return null, in which case nothing is shown.
            if (getSupportFragmentManager().findFragmentByTag("KILL_SWITCH_DIALOG_FRAGMENT_TAG") == null && f != null) {
                f.show(getSupportFragmentManager(), "KILL_SWITCH_DIALOG_FRAGMENT_TAG");
            }
        } else if (loginErrorProperties.getLoginError()
                == SocketManager.LoginErrorType.TOKEN_EXPIRATION
                && SocketManager.getInstance().newLogoutRequest().loginMethod
                == LoginMethod.PASSWORD_TOKEN) {
            SocketManager.getInstance().newLogoutRequest().clearSession();
            goToLoginWithError(
                    getString(R.string.login_error_timeout_password_token_expired));
        } else {
            SocketManager.getInstance().newLogoutRequest().clearSession();
            goToLogin();
        }
    }

    @Override
    public void onLoggedIn() {
        LOGGER.debug("onLoginSucceeded");
        cancelPendingCallbacks();
        SocketManager.getInstance().removeListener(this);

        // Fills the bar before leaving the splash.
        setProgressValue(100);

        // if the incoming intent is handled by notifications, avoid reinit stuff
        if (handleNotificationIntent(true)) {
            LOGGER.debug("Attempt to handle activation deep link, but handle returned true");
            // Returning here skips the reset of actionInProgress at the end. After an ack started
            // from "aj", the flag survives until the ack response re-registers and a later
            // onLoggedIn opens the incident list.
            return;
        } else if (actionInProgress) {
            openIncidentList();
        } else if (getIntent() != null && getIntent().getBooleanExtra("com.quabero.androidclient.SplashActivity.FROM_DEEPLINK", false)) {
            String[] deepLinkParts = getIntent().getStringArrayExtra("com.quabero.androidclient.SplashActivity.DEEPLINK_PARTS");
            openDeepLink(deepLinkParts);
        } else if ((getIntent() != null && getIntent().getBooleanExtra("com.quabero.androidclient.activation.IS_FROM_ACTIVATION_DEEP_LINK", false))
                || (getIntent() != null && getIntent().getBooleanExtra("com.quabero.androidclient.activation.IS_FROM_SET_PASSWORD_DEEP_LINK_KEY", false))) {
            LOGGER.debug("Attempt to handle activation deep link after user is logged in..");
            String token = getIntent().getStringExtra("com.quabero.androidclient.activation.ACTIVATION_CREATION_TOKEN");

            // if we're logged in as the user of the token, start re-activation flow
            if (token != null && ActivationManager.INSTANCE.hasActivationToken(token, UserPrefs.INSTANCE.getUsername())) {
                startActivationReactivation();
            } else {
                // logged in as a different user, show dialog
                showActivationLoggedInDialog();
            }
        } else if ((getIntent() != null && getIntent().getBooleanExtra("com.quabero.androidclient.resetPassword.IS_FROM_RESET_PASSWORD_DEEP_LINK_KEY", false))) {
            // Logs out first. Either logout outcome then runs handleResetPasswordDeepLink, which
            // opens the reset screen while the extras are still present.
            handleResetPasswordLater();
        } else if (ActivationManager.INSTANCE.getActivationInProgress()) {
            //  this is SSO continuation after activation
            ActivationManager.INSTANCE.setActivationInProgress(false);
            // The flag is cleared before launching, so a later login does not repeat the SSO
            // continuation.
            Intent intent = new Intent(this, ActivationActivity.class);
            intent.putExtra("com.quabero.androidclient.activation.IS_FROM_SSO_CONTINUATION", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        } else if (ActivationManager.INSTANCE.isInActivation()) {
            LOGGER.debug("Attempting to re-start activation after onSuccess.. intent: " + getIntent().getExtras());
            startActivationReactivation();
        } else {
            goToMain();
        }

        // reset, only used while an intent from a push notification (ack or snooze) is handled
        actionInProgress = false;
    }

    /**
     * Called before a login attempt; shows the connecting message and starts the login timeout.
     */
    @Override
    public void onConnectionChanged(boolean connected) {
        // The connected argument is only logged. Each call advances the bar and arms another
        // 20-second timeout. Earlier ones are not removed here, but cancelPendingCallbacks clears
        // them all at once.
        LOGGER.debug("onPreLogin: " + connected);
        updateProgress(R.string.actionbar_message_connecting_to_service);
        scheduleLoginTimeout();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful reset restarts login. Any other result leaves the splash as it is.
        if (requestCode == REQUEST_CODE_RESET_PASSWORD && resultCode == RESULT_OK) {
            restartLogin();
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Display cutout data exists from API 28 (P). A cutout with a top inset is recorded
        // app-wide, and the logo is moved down by 80dp converted to pixels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            DisplayCutout cutout = getWindow().getDecorView()
                    .getRootWindowInsets()
                    .getDisplayCutout();
            if (cutout != null && cutout.getSafeInsetTop() > 0) {
                QuabeRoApplication.getInstance().setHasDisplayCutout(true);
                ImageView logoIv = findViewById(R.id.logo_iv);
                ConstraintLayout.LayoutParams params;
                params = (ConstraintLayout.LayoutParams) logoIv.getLayoutParams();
                params.setMargins(0, TimelineRenderer.INSTANCE.dpToPx(80), 0, 0);
                logoIv.setLayoutParams(params);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is picked from the app-wide dark-theme setting.
        int theme = QuabeRoApplication.Companion.getInstance().isDarkThemeActive() ?
                R.style.AppThemeDark : R.style.AppTheme;

        // the theme is set in code before the content view is created
        setTheme(theme);
        // applyStyle with force true overrides attributes the theme already set. Both calls happen
        // before setContentView, so the layout inflates with the chosen theme.
        getTheme().applyStyle(theme, true);

        setContentView(R.layout.activity_splash);

        // keep a weak reference to this activity for callbacks
        WeakListenerHolder.INSTANCE.setListener(new WeakReference<>(this));

        // The progress views must be assigned here, before any listener callback or ack can call
        // updateProgress.
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        progressText = (TextView) findViewById(R.id.progress_tv);

        // make sure the manager instances are created
        AppActiveManager.getInstance();
        ConnectionManager.getInstance();
        SocketManager.getInstance();
    }

    @Override
    protected void onDestroy() {
        // Removes the weak listener registered in onCreate so the holder does not keep pointing at
        // a destroyed activity.
        WeakListenerHolder.INSTANCE.clearListener();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        LOGGER.debug("onNewIntent(): intent = " + intent);
        // onResume runs after onNewIntent when the activity comes forward. Replacing the intent
        // here lets the routing there see the new data.
        setIntent(intent);
    }

    @Override
    public void onPause() {
        LOGGER.debug("onPause()");
        // Leaving the screen cancels the timeout, closes the dialogs and stops listening. onResume
        // sets all of this up again from the current intent.
        cancelPendingCallbacks();
        dismissDialogFragments();
        SocketManager.getInstance().removeListener(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        Intent intent = getIntent();
        LOGGER.debug("onResume()_0: intent = " + intent);

        // clear the notification that opened this screen
        if (intent != null) {
            // The id defaults to 0 when the extra is absent, and 0 cancels nothing. Only a nonzero
            // id removes the notification that opened this screen.
            String key = NotificationHandler.INSTANCE.getNotificationIdKey();
            int id = intent.getIntExtra(key, 0);
            if (id != 0) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    notificationManager.cancel(id);
                }
            }
        }

        // keep notifications from being presented to user until until we are pretty sure we should navigate away from this screen
        SocketManager.getInstance().setPushDelayed(true);

        // Removes any timeout left from an earlier pass before a new wait may start.
        cancelPendingCallbacks();

        // When handleDeepLinkIntent took over, the push delay stays on and no listener is added.
        if (!handleDeepLinkIntent()) {
            // without a connection (or unknown state) it doesn't make sense to wait for login
            ConnectionManager.NetworkState networkState = ConnectionManager.snapshotState();
            // Push delivery resumes before the network is checked, on both the offline path and
            // the login-wait path.
            SocketManager.getInstance().setPushDelayed(false);
            // UNKNOWN counts as connected, so an uncertain state still waits for login. Any other
            // status goes straight to the offline-or-login choice.
            if (networkState.status != ConnectionManager.ConnectionStatus.CONNECTED && networkState.status != ConnectionManager.ConnectionStatus.UNKNOWN) {
                onLoginTimedOut();
            } else {
                SocketManager.getInstance().addListener(this);
            }
        }
    }

    @Override
    public void onStart() {
        LOGGER.debug("onStart()");
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        LOGGER.debug("onStop()");
        // Repeats the cleanup of onPause, except for dismissing dialogs.
        cancelPendingCallbacks();
        SocketManager.getInstance().removeListener(this);
    }

    /**
     * Every login route goes through the activation screen.
     */
    private void goToLogin() {
        goToActivation();
    }

    /**
     * Fires after 20000 ms (20 s) unless cancelPendingCallbacks runs first. The login callbacks,
     * onResume, onPause and onStop all call it.
     */
    private void scheduleLoginTimeout() {
        handler.postDelayed(() -> {
            onLoginTimedOut();
        }, 20000);
    }

    private void cancelPendingCallbacks() {
        // A null token removes every callback and message on this handler, which here means only
        // the login timeouts.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * The result of handleResetPasswordDeepLink is ignored. If the extras are already gone,
     * nothing opens after the logout.
     */
    private void handleResetPasswordLater() {
        SocketManager.getInstance().logout(new SocketManager.LoginCallback() {
            @Override
            public void onLoginError(VOLoginErrorProperties loginErrorProperties) {
                handleResetPasswordDeepLink();
            }

            @Override
            public void onLoginSuccess() {
                handleResetPasswordDeepLink();
            }
        });
    }

    /**
     * Shown when a logged-in user opens an activation or set-password link that does not match
     * their token. Continuing unregisters the device and runs the activation handling; the
     * fallback opens the main screen.
     */
    private void showActivationLoggedInDialog() {
        BaseDialogFragment f = ActivationLoggedInDialogFragment.Companion.create(this::unregisterDeviceThenContinue,
                this::fallbackToMain);

        // The tag lookup keeps a second copy from appearing on repeated logins. A null dialog from
        // the factory shows nothing.
        if (getSupportFragmentManager().findFragmentByTag("ACTIVATION_LOGGED_IN_DIALOG_FRAGMENT_TAG") == null && f != null) {
            f.show(getSupportFragmentManager(), "ACTIVATION_LOGGED_IN_DIALOG_FRAGMENT_TAG");
        }
    }

    @Override
    public void updateProgress(int progressMessageResId) {
        // Runs on the UI thread, so it can be called from any thread. The first call sets 10, and
        // each later call adds 25 while the bar is below 100: 10, 35, 60, 85, then 110, which
        // ProgressBar clamps to its maximum.
        runOnUiThread(() -> {
            progressText.setText(progressMessageResId);

            if (progressBar.getProgress() == 0) {
                setProgressValue(10);
            } else if (progressBar.getProgress() < 100) {
                setProgressValue(progressBar.getProgress() + 25);
            }
        });
    }
}
