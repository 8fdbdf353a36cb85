/*
 * Keeps one shared NetworkState that describes the device's active, wifi and mobile connectivity
 * and the app's own connection status, and sends broadcast intents when that state changes.
 * getInstance registers a connectivity receiver and a telephony listener, and each of them calls
 * updateNetworkStatus. That method takes a snapshot of the state, reads the system connectivity
 * services again, tells SocketManager about wifi and mobile transitions, and then sends
 * broadcasts. setStatus lets other code change the app-level connection status and sends a
 * connection-state broadcast only when the snapshot comparison finds a difference. All state is
 * static, so every caller sees the same fields.
 */
package app.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import app.common.ConnectionEvent;
import app.session.SocketManager;

import com.quabero.androidclient.QuabeRoApplication;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton connection manager that keeps track of all connection states and will send out
 * an intent if those conditions change.
 */
public class ConnectionManager {
    /******************************************************
     *                         ENUMS
     *****************************************************/
    public enum ConnectionStatus {
        /**
         * Used for both the network-level fields and the app-level connectionStatus;
         * getOverallStatus treats LOGGINGIN and HANDSHAKING like CONNECTING, and ERROR falls
         * through to DISCONNECTED.
         */
        UNKNOWN, CONNECTING, LOGGINGIN, HANDSHAKING, CONNECTED, DISCONNECTING, DISCONNECTED, ERROR
    }

    /******************************************************
     *                    CLASSES / INTERFACES
     *****************************************************/
    private static class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The system connectivity change and the app-active change both lead to the same full
            // read of the state; forceDispatch is false, so a connection-state broadcast goes out
            // only if the state actually differs.
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                ConnectionManager.updateNetworkStatus("ConnectivityBroadcastReceiver", false);
            } else if (action.equals("com.quabero.androidclient.service.VOAppActiveManager.BROADCAST_APP_ACTIVE_CHANGED")) {
                ConnectionManager.updateNetworkStatus("AppActiveBroadcastReceiver", false);
            }
        }
    }

    /**
     * Registered for data connection state changes in registerReceivers; the new state value is
     * not used, and the whole status is read again from ConnectivityManager instead.
     */
    private static class PhoneSignalListener extends PhoneStateListener {
        @Override
        public void onDataConnectionStateChanged(int state) {
            super.onDataConnectionStateChanged(state);
            ConnectionManager.updateNetworkStatus("PhoneListener", false);
        }
    }

    /******************************************************
     *                      MEMBERS
     *****************************************************/
    // This is a Singleton class
    private static ConnectionManager instance = null;

    /**
     * Kept so that registerReceivers can unregister the previous receiver before it registers a
     * new one.
     */
    private static ConnectivityReceiver connectivityReceiver;
    /**
     * Kept so that registerReceivers can switch the previous listener to LISTEN_NONE before it
     * registers a new one.
     */
    private static PhoneSignalListener phoneListener;
    private static final Logger logger = LoggerFactory.getLogger(ConnectionManager.class);

    /**
     * The single live state, changed only by this class's static methods; callers get copies
     * through snapshotState, so changing a returned NetworkState leaves this one as it is.
     */
    private static NetworkState state = new NetworkState();

    /******************************************************
     *                       METHODS
     *****************************************************/
    private ConnectionManager() {
    }

    /**
     * Returns a field-by-field copy; it serves outside callers and also serves internally as the
     * before image that is compared with the state after an update.
     */
    public static NetworkState snapshotState() {
        return new NetworkState(state);
    }

    /**
     * Carries no extras, so receivers must call snapshotState to learn what changed.
     */
    private static void sendConnectionStateBroadcast() {
        Intent intent = new Intent();
        intent.setAction("com.quabero.androidclient.service.VOConnectionManager.BROADCAST_CONNECTION_STATE_CHANGED");
        QuabeRoApplication.getAppContext().sendBroadcast(intent);
    }

    /**
     * Sent on every updateNetworkStatus call, whether or not anything changed.
     */
    private static void sendNetworkStatusBroadcast() {
        Intent intent = new Intent();
        intent.setAction("com.quabero.androidclient.service.VOConnectionManager.BROADCAST_NETWORK_STATUS_CHANGED");
        QuabeRoApplication.getAppContext().sendBroadcast(intent);
    }

    /**
     * Example: with connectionStatus CONNECTING, setStatus(CONNECTED) changes a field that
     * isEquivalentTo compares, so the broadcast fires; a second setStatus(CONNECTED) sends
     * nothing. changeCount is not touched here.
     */
    public static void setStatus(ConnectionStatus status) {
        NetworkState beforeState = snapshotState();
        state.connectionStatus = status;
        if (!beforeState.isEquivalentTo(snapshotState())) {
            sendConnectionStateBroadcast();
        }
    }

    /**
     * A null NetworkInfo for the mobile type maps to UNKNOWN, while updateWifiStatus maps null to
     * DISCONNECTED. isConnected is checked first because isConnectedOrConnecting is also true for
     * a network that is already connected.
     */
    private static void updateMobileStatus() {
        ConnectivityManager connectivityManager = (ConnectivityManager) QuabeRoApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (networkInfo != null) {
            if (networkInfo.isConnected()) {
                state.mobileStatus = ConnectionStatus.CONNECTED;
            } else if (networkInfo.isConnectedOrConnecting()) {
                state.mobileStatus = ConnectionStatus.CONNECTING;
            } else {
                state.mobileStatus = ConnectionStatus.DISCONNECTED;
            }
        } else {
            state.mobileStatus = ConnectionStatus.UNKNOWN;
        }
    }

    /**
     * forceDispatch increments changeCount and sends the connection-state broadcast even when no
     * field changed; with false, both depend on the before and after comparison.
     */
    public static void updateNetworkStatus(final String sender, boolean forceDispatch) {
        logger.debug("Network status updated by " + sender);
        // Must be taken before any field is written, or the comparisons below would see no change.
        NetworkState beforeState = snapshotState();
        ConnectivityManager connectivityManager = (ConnectivityManager) QuabeRoApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

        if (activeNetwork != null) {
            String statusLabel;
            if (activeNetwork.isConnected()) {
                statusLabel = "CONNECTED";
                state.status = ConnectionStatus.CONNECTED;
            } else if (activeNetwork.isConnectedOrConnecting()) {
                statusLabel = "CONNECTING";
                state.status = ConnectionStatus.CONNECTING;
            } else {
                statusLabel = "DISCONNECTED";
                state.status = ConnectionStatus.DISCONNECTED;
            }

            state.networkTypeName = activeNetwork.getTypeName();
            state.networkSubtypeName = activeNetwork.getSubtypeName();

            logger.debug("Active Network is " + statusLabel + " type: " + state.networkTypeName + " - " + state.networkSubtypeName);

        } else {
            state.status = ConnectionStatus.DISCONNECTED;
            state.networkTypeName = "??";
            state.networkSubtypeName = "??";
            logger.debug("Active Network is DISCONNECTED ");
        }

        // These must run before dispatchStateTransition so that it compares the old wifi and
        // mobile values with the fresh ones.
        updateWifiStatus();
        updateMobileStatus();
        dispatchStateTransition(beforeState);

        getNetworkClass();
        // Taken before changeCount is incremented, so the equivalence test below compares the
        // before and after network fields and not the increment itself.
        NetworkState currentSnapshot = snapshotState();
        // Example: wifi goes from CONNECTED to DISCONNECTED, so isSameNetwork is false and
        // changeCount goes from 3 to 4; the next update then compares against 4.
        if (forceDispatch || !beforeState.isSameNetwork(currentSnapshot)) {
            state.changeCount++;
        }

        sendNetworkStatusBroadcast();
        if (forceDispatch || !beforeState.isEquivalentTo(currentSnapshot)) {
            sendConnectionStateBroadcast();
        }
    }

    /**
     * A null wifi NetworkInfo also reaches the final else, so both null paths end in DISCONNECTED.
     */
    private static void updateWifiStatus() {
        ConnectivityManager connectivityManager = (ConnectivityManager) QuabeRoApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if (networkInfo == null) {
            state.wifiStatus = ConnectionStatus.DISCONNECTED;
        }

        if ((networkInfo != null) && (networkInfo.isConnected())) {
            state.wifiStatus = ConnectionStatus.CONNECTED;
        } else if ((networkInfo != null) && (networkInfo.isConnectedOrConnecting())) {
            state.wifiStatus = ConnectionStatus.CONNECTING;
        } else {
            state.wifiStatus = ConnectionStatus.DISCONNECTED;
        }
    }

    /**
     * Below API level 30 the label comes from TelephonyManager through lookupNetworkClass; from
     * level 30 on the result is always ??.
     */
    private static String getNetworkClass() {
        final String UNKNOWN = "??";
        String result = UNKNOWN;
        if (Build.VERSION.SDK_INT < 30) {
            result = lookupNetworkClass();
        } else {
            result = UNKNOWN;
            logger.debug("Telephony network class = " + result);
        }
        return result;
    }

    // Maps the telephony network type to a generation label
    private static String lookupNetworkClass() {
        TelephonyManager mTelephonyManager = (TelephonyManager) QuabeRoApplication.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
        int networkType = mTelephonyManager.getNetworkType();

        // TODO: Add WIMAX as a 'class'?
        String result;

        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:        // 1)
            case TelephonyManager.NETWORK_TYPE_EDGE:        // 2)
            case TelephonyManager.NETWORK_TYPE_CDMA:        // 4)
            case TelephonyManager.NETWORK_TYPE_1xRTT:       // 7)
            case TelephonyManager.NETWORK_TYPE_IDEN:        // 11)
                result = "2G";
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:        // 3)
            case TelephonyManager.NETWORK_TYPE_EVDO_0:      // 5)
            case TelephonyManager.NETWORK_TYPE_EVDO_A:      // 6)
            case TelephonyManager.NETWORK_TYPE_HSDPA:       // 8)
            case TelephonyManager.NETWORK_TYPE_HSUPA:       // 9)
            case TelephonyManager.NETWORK_TYPE_HSPA:        // 10)
            case TelephonyManager.NETWORK_TYPE_EVDO_B:      // 12)
            case TelephonyManager.NETWORK_TYPE_EHRPD:       // 14)
            case TelephonyManager.NETWORK_TYPE_HSPAP:       // 15)
                result = "3G";
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:         // 13)
                result = "4G";
                break;
            case TelephonyManager.NETWORK_TYPE_NR:          // 20)
                result = "5G";
                break;
            // Any network type not listed above, including an unknown type, ends in the ?? label.
            default:
                result = "??";
                break;
        }
        logger.debug("Telephony network class = " + result);
        return result;
    }


    /**
     * The first call creates the instance, registers the listeners and does an initial status
     * read; later calls return the same instance and do not read the status again.
     */
    public static ConnectionManager getInstance() {
        if (instance == null) {
            instance = new ConnectionManager();
            registerReceivers();
            updateNetworkStatus("VOConnectionManager constructor", false);
        }
        return instance;
    }

    /**
     * Public, so it can be called again to register anew; the old receiver is unregistered and the
     * old phone listener is set to LISTEN_NONE first, so repeated calls leave no duplicate
     * callbacks.
     */
    public static void registerReceivers() {
        // Cancel any current clients first
        if (connectivityReceiver != null) {
            QuabeRoApplication.getAppContext().unregisterReceiver(connectivityReceiver);
        }
        if (phoneListener != null) {
            TelephonyManager telephonyManager = ((TelephonyManager) QuabeRoApplication.getAppContext().getSystemService(Context.TELEPHONY_SERVICE));
            telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
        }

        // Register receivers & listeners
        connectivityReceiver = new ConnectivityReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction("com.quabero.androidclient.service.VOAppActiveManager.BROADCAST_APP_ACTIVE_CHANGED");
        QuabeRoApplication.getAppContext().registerReceiver(connectivityReceiver, intentFilter);

        phoneListener = new PhoneSignalListener();
        TelephonyManager telephonyManager = ((TelephonyManager) QuabeRoApplication.getAppContext().getSystemService(Context.TELEPHONY_SERVICE));
        telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
    }

    // Hands the socket manager a connection event when mobile or wifi status changed since the snapshot
    private static void dispatchStateTransition(NetworkState beforeState) {
        // The four checks are independent and each one assigns the same SocketManager field, so
        // when several match, the later one wins. Example: wifi goes from CONNECTED to
        // DISCONNECTED while mobile stays CONNECTED; this sets WifiLost, and WifiToMobile then
        // replaces it.
        if ((beforeState.mobileStatus == ConnectionManager.ConnectionStatus.CONNECTED) && (state.mobileStatus == ConnectionManager.ConnectionStatus.DISCONNECTED)) {
            SocketManager.getInstance().connectionStatus = new ConnectionEvent.MobileLost();
        }

        if ((beforeState.wifiStatus == ConnectionManager.ConnectionStatus.CONNECTED) && (state.wifiStatus == ConnectionManager.ConnectionStatus.DISCONNECTED)) {
            SocketManager.getInstance().connectionStatus = new ConnectionEvent.WifiLost();

        }

        if ((beforeState.wifiStatus == ConnectionManager.ConnectionStatus.CONNECTED) && (state.wifiStatus != ConnectionManager.ConnectionStatus.CONNECTED) && (state.mobileStatus == ConnectionManager.ConnectionStatus.CONNECTED)) {
            SocketManager.getInstance().connectionStatus = new ConnectionEvent.WifiToMobile();
        }

        // Requires wifi to have been not connected before, so a device that had both networks up
        // and keeps wifi does not report MobileToWifi.
        if ((beforeState.mobileStatus == ConnectionManager.ConnectionStatus.CONNECTED) && (beforeState.wifiStatus != ConnectionManager.ConnectionStatus.CONNECTED) && (state.wifiStatus == ConnectionManager.ConnectionStatus.CONNECTED)) {
            SocketManager.getInstance().connectionStatus = new ConnectionEvent.MobileToWifi();
        }
    }

    /**
     * A plain mutable holder; only the six status fields except lastStatus, the two type names and
     * changeCount are compared, so the other counters never trigger a broadcast on their own.
     */
    public static class NetworkState {

        public ConnectionStatus connectionStatus = ConnectionStatus.UNKNOWN;
        public ConnectionStatus lastStatus = ConnectionStatus.UNKNOWN;
        public ConnectionStatus status = ConnectionStatus.UNKNOWN;
        public ConnectionStatus wifiStatus = ConnectionStatus.UNKNOWN;
        public ConnectionStatus mobileStatus = ConnectionStatus.UNKNOWN;
        public ConnectionStatus serverStatus = ConnectionStatus.UNKNOWN;

        public String networkTypeName = "??";
        public String networkSubtypeName = "??";

        public int retryCount = 0;
        public int errorCount = 0;
        public int reconnectCount = 0;
        public int timeoutCount = 0;
        public int pingCount = 0;

        public int messageCount = 0;
        public int readCount = 0;
        public int writeCount = 0;
        public int sequenceNumber = 0;

        public int lastErrorCode = 0;
        public int flags = 0;
        public long changeCount = 0;

        // Combines the connection status and the network status into one
        public ConnectionStatus getOverallStatus() {
            // CONNECTED requires both the app and the network to be connected, and DISCONNECTED on
            // either side wins over CONNECTING. Example: HANDSHAKING with status CONNECTED gives
            // CONNECTING; ERROR with CONNECTED, or UNKNOWN with UNKNOWN, matches no branch and
            // gives DISCONNECTED.
            if (((connectionStatus == ConnectionStatus.CONNECTED)) && (status == ConnectionStatus.CONNECTED)) {
                return ConnectionStatus.CONNECTED;
            } else if ((connectionStatus == ConnectionStatus.DISCONNECTED) || (status == ConnectionStatus.DISCONNECTED)) {
                return ConnectionStatus.DISCONNECTED;
            } else if ((connectionStatus == ConnectionStatus.CONNECTING) || (connectionStatus == ConnectionStatus.HANDSHAKING) || (connectionStatus == ConnectionStatus.LOGGINGIN) || (status == ConnectionStatus.CONNECTING)) {
                return ConnectionStatus.CONNECTING;
            }

            return ConnectionStatus.DISCONNECTED;
        }

        public NetworkState() {
        }

        /**
         * Copies every field; the two strings are shared references, which is harmless because
         * String is immutable.
         */
        public NetworkState(NetworkState state) {
            this.connectionStatus = state.connectionStatus;
            this.lastStatus = state.lastStatus;
            this.status = state.status;
            this.wifiStatus = state.wifiStatus;
            this.mobileStatus = state.mobileStatus;
            this.serverStatus = state.serverStatus;

            this.networkTypeName = state.networkTypeName;
            this.networkSubtypeName = state.networkSubtypeName;

            this.retryCount = state.retryCount;
            this.errorCount = state.errorCount;
            this.reconnectCount = state.reconnectCount;
            this.timeoutCount = state.timeoutCount;
            this.pingCount = state.pingCount;

            this.messageCount = state.messageCount;
            this.readCount = state.readCount;
            this.writeCount = state.writeCount;
            this.sequenceNumber = state.sequenceNumber;

            this.lastErrorCode = state.lastErrorCode;
            this.flags = state.flags;
            this.changeCount = state.changeCount;
        }

        /**
         * Adds the app-level connectionStatus and serverStatus to the network comparison;
         * lastStatus and the counters are ignored.
         */
        boolean isEquivalentTo(NetworkState s) {
            return (this.connectionStatus == s.connectionStatus) && (this.serverStatus == s.serverStatus) && this.isSameNetwork(s);
        }

        /**
         * Type names are compared without regard to case, so a change only in letter case counts
         * as the same network. changeCount is included, so after a forced update increments it,
         * the new state differs from any older snapshot.
         */
        boolean isSameNetwork(NetworkState s) {
            return (this.status == s.status) &&
                    (this.wifiStatus == s.wifiStatus) &&
                    (this.mobileStatus == s.mobileStatus) &&
                    (this.networkTypeName.compareToIgnoreCase(s.networkTypeName) == 0) &&
                    (this.networkSubtypeName.compareToIgnoreCase(s.networkSubtypeName) == 0) &&
                    (this.changeCount == s.changeCount);
        }
    }
}
