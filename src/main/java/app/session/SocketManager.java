/*
 * Keeps one WebSocket session to the server alive on a background thread and runs the login state
 * machine over it. Callers put login, SSO, company-switch or logout requests on loginQueue and
 * call signalLoop; runMainLoop serves the newest request, waits for an active app and a connected
 * network, then establishSocket connects on a HandlerThread and runSession logs in before
 * loopWhileConnected pumps traffic. The socket listener fills incomingQueue, outgoing VORequests
 * wait in outgoingQueue, and requests awaiting replies sit in pendingRequests, where each is
 * offered every decoded message. Login changes reach listeners on the main looper.
 */
package app.session;

import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketState;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import app.broadcast.AppActiveManager;
import app.broadcast.BooleanSignal;
import app.broadcast.ConnectionManager;
import app.broadcast.ConnectionManager.ConnectionStatus;
import app.broadcast.RequestFactory;
import app.broadcast.RetryManager;
import app.common.ConnectionEvent;
import app.common.Gzip;
import app.common.IncidentTags;
import app.common.IncidentUiHelper;
import app.common.InputValidator;
import app.incidents.MessageDecoder;
import app.settings.TagFilters;
import app.settings.ServerConfig;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.quabero.androidclient.SplashActivity;
import com.quabero.androidclient.QuabeRoApplication;
import com.quabero.androidclient.common.VOAnalytics;
import com.quabero.androidclient.networking.processors.ProcessorException;
import com.quabero.androidclient.networking.vomessage.Company;
import com.quabero.androidclient.networking.vomessage.IncidentRequestVOMessage;
import com.quabero.androidclient.networking.vomessage.Ping;
import com.quabero.androidclient.networking.vomessage.UserListRequestVOMessage;
import com.quabero.androidclient.networking.vomessage.VODeviceRegisterRequest;
import com.quabero.androidclient.networking.vomessage.VOLoginErrorProperties;
import com.quabero.androidclient.networking.vomessage.VOLoginRequest;
import com.quabero.androidclient.networking.vomessage.VOMessage;
import com.quabero.androidclient.networking.vomessage.VORequest;
import com.quabero.androidclient.networking.vomessage.VOSocketRecorderRequest;
import com.quabero.androidclient.networking.vomessage.VOUnitTestControllerRequest;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.activation.PushRegistrationManager;

import listeners.SessionService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import androidx.preference.PreferenceManager;

/**
 * The goal of this class is to perform a task in a background Thread
 * The task is to ensure that a valid connection exists to the mobile interchange
 */

public class SocketManager implements SessionService {
    protected final android.os.Handler mainHandler = new android.os.Handler();
    /**
     * Once true, shouldStopLoop reports a stop for every session, and runMainLoop and
     * waitForLoginRequestChange stop looping.
     */
    Boolean shutdown = false;
    protected VOAnalytics analytics;
    /**
     * Last known reason for the connection's state. It is written from the session thread, the
     * socket listener and LoginRequest.notifyFailure through getInstance(), and runSession reports
     * it as the disconnect reason during teardown.
     */
    public ConnectionEvent connectionStatus = new ConnectionEvent.Unknown();
    private final Object timeoutLock = new Object();
    /**
     * Current library socket. It is created and disconnected on the handler thread and set to null
     * by establishSocket before each attempt and by the teardown task. waitForSocketCreated and
     * waitForSocketGone watch this field to see that progress.
     */
    WebSocket socket = null;
    /**
     * Listener of the current socket. runSession clears its active flag at teardown, so frames
     * that arrive late from the old socket are dropped rather than queued.
     */
    WebSocketListener listener = null;
    private VOLoginErrorProperties loginError = new VOLoginErrorProperties(LoginErrorType.NONE, null, "", null, false, false);
    private ConnectionState connectionState = ConnectionState.WAITING;
    private Thread connectThread = null;
    private HandlerThread handlerThread = null;
    private Handler handler = null;
    /**
     * Set false before the connect task is posted and true when that task ends, whether or not
     * connect threw. waitForWebSocketConnected reads it to tell a hung handler thread from a slow
     * connection.
     */
    private boolean socketReady = false;
    /**
     * Random UUID for the current connection attempt. It is reset to empty when establishSocket
     * returns.
     */
    private String connectionId = "";
    private ArrayList<Company> companies = new ArrayList<>();
    private String loginCompany = "";
    private IncidentTags.LoginMethod loginMethod = IncidentTags.LoginMethod.USERNAME_PASSWORD;
    private LoginState loginState = LoginState.UNKNOWN;
    /**
     * Inbound frame text with its arrival time. The listener and simulateMessage fill it and the
     * session thread drains it. Capacity is 2000, so put blocks the producing thread while the
     * queue is full.
     */
    LinkedBlockingQueue<IncomingMessage> incomingQueue = new LinkedBlockingQueue<>(2000);
    /**
     * Requests waiting to be written to the socket. enqueue fills it and sendQueuedRequests drains
     * it on the session thread; cleanupRequests empties it when a connection ends.
     */
    final LinkedBlockingQueue<VORequest> outgoingQueue = new LinkedBlockingQueue<>(2000);
    /**
     * The head is the request currently being served. A size above one means a newer request is
     * waiting, and every wait loop treats that as a reason to give up on the current session.
     * Capacity is 50.
     */
    LinkedBlockingQueue<LoginRequest> loginQueue = new LinkedBlockingQueue<>(50);
    /**
     * Synchronized list, but iteration still needs the explicit synchronized(pendingRequests)
     * blocks used throughout. Each scan collects finished requests first and removes them after
     * the loop, because removing during a for-each would throw ConcurrentModificationException.
     */
    private final List<VORequest> pendingRequests = Collections.synchronizedList(new ArrayList<>());
    private RetryManager transactionIds;
    /**
     * One wake-up shared by every wait in this class. signalLoop sets it, and waitOnSignal blocks
     * on it until it is set or the timeout passes.
     */
    private BooleanSignal requestSignal = new BooleanSignal(false);
    /**
     * While true, waitForConnectionReady refuses to report ready. setPushDelayed changes it and
     * wakes the loop.
     */
    private boolean pushDelayed = false;
    private static SocketManager instance = null;
    private static Object instanceLock = new Object();
    private NetworkReceiver networkReceiver;
    /**
     * Finds the earliest expiration among pending requests under the list's lock. The first
     * request seeds the result as it is; later ones replace it only when their value is above -1
     * and smaller. For example, 5000, 3000, -1 gives 3000. Returns null when nothing is pending.
     */
    private Number getNextExpiration(){
        synchronized (pendingRequests) {
            Number nextPendingRequestTimeout = null;
            for (VORequest r : pendingRequests) {
                if (nextPendingRequestTimeout != null) {
                    if (r.getExpirationDate() > -1 && r.getExpirationDate() < nextPendingRequestTimeout.longValue())
                        nextPendingRequestTimeout = r.getExpirationDate();
                } else
                    nextPendingRequestTimeout = r.getExpirationDate();
            }
            return nextPendingRequestTimeout;
        }
    }
    private static final Logger logger = LoggerFactory.getLogger(SocketManager.class);
    private Runnable pendingTimeoutTask = null;
    /**
     * This class itself raises NONE, GENERAL, STALE, UNEXPECTED_RESPONSE, TIMEOUT, CONNECT and
     * DATABASE_ILLEGAL_STATE. runMainLoop also reads TOKEN_EXPIRATION to decide whether to reopen
     * the splash screen.
     */
    public enum LoginErrorType {
        NONE,
        GENERAL,
        TOKEN_EXPIRATION,//tokens expired
        SELECT_COMPANY,
        STALE,//receiver will never get called because there was an even more recent login request
        UNEXPECTED_RESPONSE,//received an unexpected response
        NEEDS_SSO,
        TIMEOUT,
        CONNECT,//failed to establish a connection
        DATABASE_ILLEGAL_STATE,//failed to process incoming message..
        SELECT_ANY_COMPANY,
        BAD_PASSWORD,
        NO_COMPANY_LIST,
        MOBILE_VALIDATION
    }
    /**
     * Time of the last inbound frame, guarded by activityLock. loopWhileConnected compares it with
     * the time of the last ping to choose between sending a ping and declaring a missed PONG.
     */
    private long lastActivityTime = 0L;
    private final Object activityLock = new Object();

    /**
     * Static switches for instrumentation runs. testMode skips real socket creation and teardown
     * and most of shouldStopLoop's checks; recordSocket and useTestCredentials add test-only
     * requests and credentials.
     */
    public static Boolean testMode = false;
    public static Boolean recordSocket = false;
    public static SocketManager.LoginRequest testLoginRequest = null;
    public static Boolean useTestCredentials = false;
    public static Boolean activationFlow = false;
    private final Object listenersLock = new Object();
    /**
     * Guarded by listenersLock. Every notification to these listeners is posted to the main looper
     * and never called inline.
     */
    private List<ConnectionListener> listeners = new ArrayList<>();
    /**
     * Order matters here. loginQueue must hold a request before runMainLoop starts, because the
     * loop peeks the head and uses it without a null check. The handler thread must also exist
     * before establishSocket posts socket work to it.
     */
    private SocketManager(VOAnalytics analytics){
        this.analytics = analytics;

        this.transactionIds = RetryManager.getInstance(this.analytics);

        //If a login was in progress last time the app was running then seed the login request queue with the same
        LoginRequest originalRequest = new LoginRequest(LoginRequest.RequestType.LOGOUT);
        // prepare() turns this LOGOUT into a LOGIN when stored credentials are complete. The queue
        // therefore starts with either a stored re-login or a prepared logout.
        originalRequest.prepare();

        synchronized (listenersLock) {
            try {
                this.loginQueue.put(originalRequest);
            } catch (InterruptedException e) {
            }

            // Only a stored login moves the state to LOGGINGIN here. With no credentials the state
            // stays UNKNOWN until runMainLoop's logged-out branch sets LOGGEDOUT, and
            // setLoginState reports that first transition to listeners.
            if (originalRequest.type == LoginRequest.RequestType.LOGIN)
                setLoginState(LoginState.LOGGINGIN, new VOLoginErrorProperties(LoginErrorType.NONE, null, "", null, false, false), originalRequest.loginMethod, originalRequest.ssoToken);
        }

        // Every socket library call (create, connect, disconnect) runs on this thread's looper, so
        // a call that hangs blocks only this thread and not the session loop that waits for it.
        handlerThread = new HandlerThread("VOWebSocket::mWebSocketHandlerThread");
        handlerThread.start();
        Looper looper = handlerThread.getLooper();
        handler = new Handler(looper);
        this.networkReceiver = new SocketManager.NetworkReceiver();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.quabero.androidclient.service.VOConnectionManager.BROADCAST_NETWORK_STATUS_CHANGED");
        filter.addAction("com.quabero.androidclient.service.VOAppActiveManager.BROADCAST_APP_ACTIVE_CHANGED");

        QuabeRoApplication.getAppContext().registerReceiver(this.networkReceiver, filter);

        // Under Espresso the session thread is not started, so nothing in this constructor begins
        // consuming loginQueue.
        if(!IncidentUiHelper.isEspressoTestRunning()) {
            connectThread = new Thread(
                    new Runnable() {
                        public void run() {
                            runMainLoop();
                        }
                    });
            connectThread.start();
        }
    }
    /**
     * Creates the single instance lazily under instanceLock. The analytics object is looked up on
     * every call, but only the first call's value is used.
     */
    public static SocketManager getInstance(){
        VOAnalytics analytics = QuabeRoApplication.getInstance().getAnalytics();
        synchronized (instanceLock) {
            if (instance == null) {
                instance = new SocketManager(analytics);
            }
            instanceLock.notifyAll();
        }
        return instance;
    }
    /**
     * Written by setConnectionState on the session thread and read through getConnectionState.
     * This class sets CONNECTING, CONNECTED, DISCONNECTING and DISCONNECTED.
     */
    public enum ConnectionState
    {
        //in process of disconnecting
        DISCONNECTING,
        //no socket
        DISCONNECTED,
        //waiting for something to happen
        WAITING,
        //in process of connecting
        CONNECTING,
        //have socket
        CONNECTED,
        //in process of logging in
        LOGGINGIN,
        //logged in
        LOGGEDIN,
        //in process of logging out
        LOGGINGOUT
    }
    /**
     * Changed only through setLoginState, which decides from the old and new values whether
     * listeners are told about it.
     */
    public enum LoginState
    {
        //default state before its ever assessed
        UNKNOWN,
        //not logged in and has no login request pending
        LOGGEDOUT,
        //not logged in but has login request pending
        LOGGINGIN,
        //logged in
        LOGGEDIN,
        //has logout request pending
        LOGGINGOUT,
        LOGINERROR
    }
    //Socket Stuff
    private void createSocket()
    {
        // Runs on the handler thread. If the factory throws IOException, socket stays as
        // establishSocket left it (null) and only the stack trace is printed. The signalLoop at
        // the end wakes waitForSocketCreated.
        try {
            WebSocketFactory factory = new WebSocketFactory();
            String wsUrl = ServerConfig.INSTANCE.getWebsocketUrl();

            // Host name verification is turned off only when the configured URL contains this
            // exact prefix; every other URL keeps the factory default.
            if (wsUrl.contains("wss://stchat.example/"))
                factory.setVerifyHostname(false);

            socket = factory.createSocket(wsUrl);
            // Enable permessage-deflate extension.
            socket.addExtension("permessage-deflate");

        }
        catch (IOException e) {
            e.printStackTrace();
        }
        logger.debug("websocket has been created.");
        signalLoop();
    }
    /**
     * Runs one session over an open socket in three phases. It waits up to 5 s for a first frame
     * that must decode as MASTER_DATA_VERSION. It then sends the login built from loginRequest and
     * processes replies until the login completes, fails or a wait times out. Only after success
     * does it hand over to loopWhileConnected. Every outcome ends the same way: DISCONNECTING,
     * login state reset to LOGGINGIN, and a socket disconnect on the handler thread.
     */
    private void runSession(boolean isClientInBackground,LoginRequest loginRequest,long networkToken) throws InterruptedException{
        VOAnalytics.PerformanceTimer timer;
        logger.debug("Websocket is connected!!!");
        analytics.startSpan("timetoready");
        analytics.startSpan( "none" );
        analytics.startSpan( "loginServerLag" );

        MessageDecoder decoder = new MessageDecoder( this, QuabeRoApplication.getAppContext(), analytics );
        ObjectMapper mapper = RequestFactory.getMapper();

        VOLoginRequest loginRequestMessage = null;
        analytics.stopSpan("loginServerLag", true);

        // Under Espresso with testMode there is no server, so a canned MASTER_DATA_VERSION frame
        // is queued to satisfy the handshake wait below.
        if( IncidentUiHelper.isEspressoTestRunning() && SocketManager.testMode  )
        {
            String simulatedFile = "{  \"MESSAGE\": \"MASTER_DATA_VERSION\",  \"VERSION\": \"4A20EE9D-BF33-4A6F-9F91-0C386A5F094C\",  \"MOBILE_MAJOR_VERSION\": 6,  \"MOBILE_MINOR_VERSION\": 0,  \"IOS_MAJOR_VERSION\": 4,  \"IOS_MINOR_VERSION\": 0,  \"JS_VERSION\": \"38780c3\"}";
            simulateMessage(simulatedFile);
        }

        //Wait for event Loop until we get the MASTER_DATA_VERSION message from the server
        boolean masterDataLogin = waitForLoginMessage(5000, networkToken);
        analytics.stopSpan("loginServerLag", true);
        if( masterDataLogin ) {
            try {
                // take() cannot block here, because a true result from waitForLoginMessage means a
                // frame is queued and only this thread drains the queue.
                IncomingMessage msg = this.incomingQueue.take();
                String message_str = msg.message;
                MessageDecoder.DecodedMessage decodedMessage = null;
                try {
                    decodedMessage = decoder.decodeMessage(message_str);
                }
                catch(IllegalStateException e){
                }
                // A decode that threw IllegalStateException leaves decodedMessage null and counts
                // as the wrong packet, the same as any other first frame.
                if (decodedMessage != null && decodedMessage.getMessageType().equalsIgnoreCase(ReplyType.MASTER_DATA_VERSION.name()))
                {
                    analytics.sendTimedEvent("MASTER_DATA_VERSION", "coldPathLag", "OK");
                    logger.debug("We were expecting a MASTER_DATA_VERSION response packet AND we got it!");
                }
                else{
                    logger.error("We were expecting a MASTER_DATA_VERSION response packet from the socket but we didn't get it.");
                    masterDataLogin = false;
                }
            }
            catch(IOException | ProcessorException e2)
            {
                masterDataLogin = false;
            }
        }
        boolean loginMessageReceived = masterDataLogin;
        if( masterDataLogin ) {
            // Requests left from an earlier connection are told the connection closed before the
            // new login starts; those no longer waiting for a reply are dropped.
            cleanupRequests();

            // post a user login request
            loginRequestMessage = new VOLoginRequest( loginRequest );

            // Frames that arrived before the login was sent are discarded, so the reply loop below
            // starts from an empty queue.
            this.incomingQueue.clear();
            logger.debug("Cleared mIncomingMessageQueue.");


            // These test-only requests sit in pendingRequests, so processMessage offers them every
            // decoded message of the session.
            if (IncidentUiHelper.isEspressoTestRunning() ) {

                if( SocketManager.testMode )
                    pendingRequests.add( new VOUnitTestControllerRequest(loginRequest) );

                // Record all the messages coming through the socket
                if( SocketManager.recordSocket ) {
                    pendingRequests.add(new VOSocketRecorderRequest(loginRequest));
                }
            }
            // The login request is sent directly and never added to pendingRequests. The loop
            // below feeds it each reply explicitly, after the pending requests have seen that
            // reply.
            loginRequestMessage.VOWebSocket_send(mapper);

            analytics.startSpan( "socketLogin" );
            analytics.startSpan( "none" );
            analytics.startSpan( "USER_LIST_REPLY_MESSAGE" );
        }

        //no reason to perform loop if ready is false
        if (loginMessageReceived) {
            //keep waiting while the login request still expects a response
            boolean waitingForResponse = true;
            while (waitingForResponse) {
                analytics.stopSpan("loginServerLag", true);
                // waitForLoginMessage returns true when a frame is ready, so the negation keeps
                // the loop waiting only in the timeout and stop cases handled in the else branch.
                waitingForResponse = !waitForLoginMessage(5000, networkToken);
                analytics.stopSpan("loginServerLag", true);
                if (!waitingForResponse) {
                    IncomingMessage msg = incomingQueue.take();
                    String message_str = msg.message;
                    try {
                        timer = new VOAnalytics.PerformanceTimer();
                        VOMessage message = decoder.decodeMessage(message_str).getMessage();
                        if (message != null)
                            message.setOriginalMessageString(message_str);

                        timer.name = "localProcessMessage";
                        timer.category = message == null ? "UNKNOWN" : message.getHolisticMessageName();

                        // Undecoded frames whose raw text contains "PONG" are left out of the
                        // timing events. All other frames are timed from their receivedAt stamp to
                        // the end of decoding.
                        if (message != null || !message_str.contains("\"PONG\"")) {
                            long totalTime = timer.markStopTime() - msg.receivedAt;
                            if (timer.category.equalsIgnoreCase("USER_LIST_REPLY_MESSAGE")) {
                                analytics.postTimedEventAt("USER_LIST_REPLY_MESSAGE", "coldPathLag", "OK", totalTime, null);
                            } else if (timer.category.equalsIgnoreCase("LOGIN_REPLY_MESSAGE")) {
                                analytics.postTimedEventAt(timer.category, "coldPathLag", "OK", totalTime, null);
                                // The "none" span restarts at the arrival time of the login reply
                                // rather than at the time it was processed.
                                analytics.startSpanAt("none", msg.receivedAt);
                            } else {
                                analytics.postTimedEventAt(timer.category, "coldPathLag", "OK", totalTime, null);
                            }
                        }
                        if (message != null) {
                            //let the pending requests handle the message
                            processMessage(message, mapper);

                            // ok now lets process the login specific message
                            VORequest.RequestState vrStatus = loginRequestMessage.VOWebSocket_processMessage(message, mapper);
                            // COMPLETE and FAILED both leave waitingForResponse false, which ends
                            // the loop. Only COMPLETE keeps loginMessageReceived true, so only a
                            // completed login goes on to loopWhileConnected.
                            switch (vrStatus) {
                                case COMPLETE:

                                    // Credentials are persisted only after the server has
                                    // confirmed the login, so prepare() on a later start builds a
                                    // stored re-login from them.
                                    loginRequest.saveSession();
                                    waitingForResponse = false;
                                    setLoginState(LoginState.LOGGEDIN, new VOLoginErrorProperties(LoginErrorType.NONE, null, "", null, false, false), loginRequest.loginMethod, loginRequest.ssoToken);
                                    loginRequest.succeeded = true;
                                    loginRequest.notifySuccess(!isClientInBackground);
                                    waitingForResponse = false;

                                    break;
                                case FAILED:
                                    loginRequest.failed = true;
                                    // The company list from the failed reply is kept so
                                    // getCompanies can report it.
                                    companies = loginRequestMessage.getMCompanyList();
                                    setLoginState(LoginState.LOGINERROR, loginRequestMessage.getLoginErrorProperties(), loginRequest.loginMethod, loginRequest.ssoToken);
                                    if (!isClientInBackground)
                                        loginRequest.notifyFailure(loginRequestMessage.getLoginErrorProperties());


                                    loginMessageReceived = false;
                                    break;
                                case WAITING_FOR_RESPONSE:
                                    waitingForResponse = true;
                                    break;
                            }
                        } else {
                            // A frame that decodes to no message does not settle the login, so the
                            // loop keeps waiting for the next frame.
                            waitingForResponse = true;
                        }
                    } catch (IllegalStateException is) {
                        setLoginState(LoginState.LOGINERROR, new VOLoginErrorProperties(LoginErrorType.DATABASE_ILLEGAL_STATE, null, "", null, false, false), loginRequest.loginMethod, loginRequest.ssoToken);
                        if (!isClientInBackground)
                            loginRequest.notifyFailure(loginRequestMessage.getLoginErrorProperties());

                        loginMessageReceived = false;
                    } catch (IOException io) {
                        setLoginState(LoginState.LOGINERROR, new VOLoginErrorProperties(LoginErrorType.UNEXPECTED_RESPONSE, null, "", null, false, false), loginRequest.loginMethod, loginRequest.ssoToken);
                        if (!isClientInBackground)
                            loginRequest.notifyFailure(loginRequestMessage.getLoginErrorProperties());

                        loginMessageReceived = false;
                    } catch (ProcessorException pe) {
                        setLoginState(LoginState.LOGINERROR, new VOLoginErrorProperties(LoginErrorType.UNEXPECTED_RESPONSE, null, "", null, false, false), loginRequest.loginMethod, loginRequest.ssoToken);
                        if (!isClientInBackground)
                            loginRequest.notifyFailure(loginRequestMessage.getLoginErrorProperties());

                        loginMessageReceived = false;
                    }

                    // Running checkTimeouts after each frame lets pending requests whose time has
                    // run out finish even while the login is still in progress.
                    checkTimeouts();

                } else {
                    // Reaching here means either 5 s passed with no frame or a stop condition
                    // fired. The timeout event is sent only when no stop condition holds, so real
                    // server silence is recorded separately from cancellations.
                    if (!shouldStopLoop(networkToken)) {
                        analytics.sendTimedEvent("socketLogin", "general", "TIMEOUT");
                    }

                    if (!isClientInBackground)
                        loginRequest.notifyFailure(new VOLoginErrorProperties(LoginErrorType.TIMEOUT, null, "", null, false, false));

                    loginMessageReceived = false;
                    waitingForResponse = false;
                }
                // Queued outgoing requests are still written between login replies, so a request
                // enqueued during login does not wait for the connected loop.
                sendQueuedRequests(networkToken, mapper);
            }
        } else if (!isClientInBackground) {
            loginRequest.notifyFailure(new VOLoginErrorProperties(LoginErrorType.GENERAL, null, "", null, false, false));
        }

        if (loginMessageReceived) {
            setConnectionState(ConnectionState.CONNECTED);
            ConnectionManager.setStatus(ConnectionStatus.CONNECTED);
            analytics.stopSpan("loginServerLag",true);
            analytics.sendTimedEvent("loginServerLag","general","OK");
            loopWhileConnected(isClientInBackground, loginRequest, networkToken, decoder, mapper);
        }

        if( listener != null )
            listener.active = false;

        setConnectionState(ConnectionState.DISCONNECTING);
        ConnectionManager.setStatus(ConnectionStatus.DISCONNECTING);
        // Going from LOGGEDIN to LOGGINGIN matches none of setLoginState's notification cases, so
        // listeners hear nothing while the session reconnects. loginError is also left unchanged
        // despite the argument.
        setLoginState(LoginState.LOGGINGIN, new VOLoginErrorProperties(LoginErrorType.UNEXPECTED_RESPONSE, null, "", null, false, false), loginRequest.loginMethod, loginRequest.ssoToken);

        analytics.startSpan("socketTearDown");

        logger.debug("Waiting for the websocket to fully disconnect...");
        analytics.sendEvent("socketDisconnect", this.connectionStatus.stateName(), this.connectionStatus.errorDetail());
        logger.debug(String.format("DISCONNECT REASON: %s : %s", this.connectionStatus.stateName(), this.connectionStatus.errorDetail()));

        // With testMode there is no real socket, so the disconnect and the wait for it are
        // skipped.
        if(!testMode) {
            // The disconnect runs on the handler thread like all other socket calls.
            // waitForSocketGone then polls in 500 ms steps until this task has set socket to null.
            handler.post(new Runnable() {
                public void run() {
                    logger.debug("Instructing autobahn to disconnect...");
                    try {
                        socket.disconnect();
                    } catch (Exception e) {
                        logger.debug("Error disconnecting: " + e.getMessage());
                    }
                    logger.debug("Setting socket object to null...");
                    socket = null;
                }
            });

            boolean waitForSocketGone = waitForSocketGone();

            if (waitForSocketGone) {
                analytics.sendTimedEvent("socketTearDown", "general", "OK");
            } else {
                analytics.sendTimedEvent("socketTearDown", "general", "ERROR");
            }
        }

        ConnectionManager.setStatus(ConnectionStatus.DISCONNECTED);
        logger.debug("The websocket is fully disconnected!");
    }

    //the goal of this method is to process messages from either a real socket message or
    //a faked message that came from the unit test service
    private void processMessage(VOMessage message, ObjectMapper mapper) throws IOException{
        //ask each request if it understands this response.  each VORequest decides for itself if the message is related to it
        List<VORequest> removals = new ArrayList<VORequest>();
        removals.clear();
        synchronized (pendingRequests) {
            for (VORequest obj : pendingRequests) {
                VORequest.RequestState vrStatus;
                if (message != null) {
                    vrStatus = obj.VOWebSocket_processMessage(message, mapper);
                    if (vrStatus != VORequest.RequestState.WAITING_FOR_RESPONSE)
                        removals.add(obj);
                }
            }
        }
        for (VORequest obj:removals)
            pendingRequests.remove(obj);
        removals.clear();
    }
    /**
     * Runs on the session thread after a successful login. It returns when the socket closes, a
     * stop condition holds, a newer login request arrives or a ping goes unanswered, and in every
     * case it tells pending requests the connection closed on the way out.
     */
    private void loopWhileConnected(boolean isClientInBackground,LoginRequest loginRequest,long networkToken,MessageDecoder decoder,ObjectMapper mapper) throws InterruptedException{


        VOAnalytics.PerformanceTimer timer;
        VOMessage message = null;



        //tell everybody that might be interested that we are good to go
        List<VORequest> removals = new ArrayList<VORequest>();

        // A successful login resets the count, so the next reconnect backoff in runMainLoop starts
        // again at 1 s.
        loginRequest.retryCount = 0;

        removals.clear();
        synchronized (pendingRequests) {
            // Each pending request is told the connection is established. Only requests still
            // waiting are then told the login succeeded, and only when isClientInBackground is
            // false.
            for (VORequest obj : pendingRequests) {
                VORequest.RequestState vrStatus;
                vrStatus = obj.VOWebSocket_connectionEstablish();
                if (vrStatus != VORequest.RequestState.WAITING_FOR_RESPONSE)
                    removals.add(obj);
                else if (!isClientInBackground) {
                    vrStatus = obj.VOWebSocket_loggedIn();
                    if (vrStatus != VORequest.RequestState.WAITING_FOR_RESPONSE)
                        removals.add(obj);
                }
            }
        }

        for (VORequest obj:removals)
            pendingRequests.remove(obj);

        removals.clear();

        //resend the requests that want to be resent on reconnect
        synchronized (pendingRequests) {
            // Requests that ask to be resent after a reconnect are posted again while they stay in
            // pendingRequests.
            for (final VORequest obj : pendingRequests) {
                if (obj.VOWebSocket_shouldResendOnReconnect()) {
                    obj.post();
                }
            }
        }

        //Let's Register for push here
        boolean useAltPush = PreferenceManager.getDefaultSharedPreferences(QuabeRoApplication.getAppContext()).getBoolean("PREF_KEY_NOTIFICATIONS_USE_ALT_PUSH_TOGGLE", false);

        if (useAltPush)
            PushRegistrationManager.INSTANCE.startPushy();
        else {
            if(!activationFlow) {
                logger.debug("Registering device like normal during login because we are not in the activation flow");
                new VODeviceRegisterRequest().post();
            }
        }

        // basically, continue looping till we get kicked out because a new login request came in
        // or our connectivity status changed
        long tmLastPingSent = System.currentTimeMillis();
        synchronized (activityLock) {
            lastActivityTime = tmLastPingSent + 1;
        }
        //pump messages till a new login request arrives
        connectedLoop:
        while(true) {
            //if this is a unittest session then we are being detected as not connected so lets circumvent the check when testMode=true
            if(!testMode) {
                // Outside testMode, a missing or no-longer-open socket ends the loop before
                // anything is sent.
                if (this.socket == null || this.socket.getState() != WebSocketState.OPEN)
                    break;
            }

            logger.debug("looping...");

            //check eventing if the connection got messed up by an interruption in network connectivity or by bg/fg transition
            sendQueuedRequests( networkToken, mapper );

            //cleanups
            removeOutOfBandResults();

            //cancel criteria met?
            if( shouldStopLoop(networkToken) ) {
                logger.debug("cancel criteria met.  exiting this websocket loop");
                break;
            }
            // Sleeps up to 20 s or until any signal, for example an inbound frame, a new request,
            // or a network or app-state broadcast.
            waitOnSignal(20000, TimeUnit.MILLISECONDS);

            if(loginQueue.size() > 1) {
                logger.debug("A new login request came in.  exiting this websocket loop");

                // The last element is the newest request. Its type records the disconnect reason:
                // a logout, or a resumable login (an organisation switch from loginWithCompany).
                LoginRequest lastLoginReq = (LoginRequest)loginQueue.toArray()[loginQueue.size() - 1];

                if( lastLoginReq != null ) {
                    if( lastLoginReq.type == LoginRequest.RequestType.LOGOUT )
                        getInstance().connectionStatus = new ConnectionEvent.Logout();
                    else if (lastLoginReq.type == LoginRequest.RequestType.LOGIN && lastLoginReq.resumable)
                        getInstance().connectionStatus = new ConnectionEvent.OrgSwitch();
                }


                break;
            }
            else {
                // Drains all queued frames before waiting again and checks the stop conditions
                // before each one. Frames left behind when it stops are cleared by the next
                // establishSocket.
                while( this.incomingQueue.size() > 0 ){

                    // cancel criteria met?
                    if (shouldStopLoop(networkToken)) {
                        logger.debug("cancel criteria met.  exiting this websocket loop");
                        break connectedLoop;
                    }

                    IncomingMessage msg = this.incomingQueue.take();
                    String message_str = msg.message;
                    try {
                        timer = new VOAnalytics.PerformanceTimer();
                        message = decoder.decodeMessage(message_str).getMessage();
                        timer.name = "localProcessMessage";
                        timer.category = message == null ? "UNKNOWN" : message.getHolisticMessageName();

                        if( message != null || !message_str.contains("\"PONG\"") ) {
                            long totalTime = timer.markStopTime() - msg.receivedAt;
                            analytics.startSpan(timer.category);
                            analytics.postTimedEventAt(timer.category, timer.name, "OK", totalTime, null);

                        }

                        processMessage(message, mapper);

                    } catch (Exception e) {
                        logger.error("Processing exception! " + e.getMessage() + " " + e.getStackTrace());
                    }

                    checkTimeouts();
                }
            }

            //check the last time we talked to the server
            //breakout if the ping request wasn't properly acknowledged
            synchronized (activityLock) {
                // Missed PONG: a ping was sent at 100000, the last frame came at 99000 (before the
                // ping), and the time is now 102500. Since 2500 > 2000, the loop records
                // PongFailure and rebuilds the connection. Because the wait above can last 20 s,
                // the check runs only on the next wake.
                if( lastActivityTime < tmLastPingSent && System.currentTimeMillis() - tmLastPingSent > 2000 ) {
                    logger.debug("We missed a PONG!!! We must rebuild the connection!");
                    getInstance().connectionStatus = new ConnectionEvent.PongFailure();
                    break;
                }
            }

            //check the last time we talked to the server
            //send a ping if we haven't talked to server since ping interval duration
            boolean pingTimeExceeded = false;
            synchronized (activityLock) {
                // Idle ping: the last frame came at 150000, after the ping sent at 100000, and the
                // time is now 171000. Since 21000 > 20000, a ping is sent. Setting tmLastPingSent
                // then puts it ahead of lastActivityTime, so the missed-PONG check applies until a
                // frame arrives.
                if (lastActivityTime > tmLastPingSent && System.currentTimeMillis() - lastActivityTime > 20000 )
                    pingTimeExceeded = true;
            }

            if( pingTimeExceeded ) {
                logger.debug("We haven't talked for a while. Sending a ping...");
                VOMessage ping = new Ping();
                try {
                    // A transaction ID is attached only when RetryManager returns a non-empty one.
                    String guid = this.transactionIds.newTransactionId();
                    if (!TextUtils.isEmpty(guid))
                        ping.setTRANSACTION_ID(guid);
                    String jsonMsg = mapper.writeValueAsString(ping);
                    // The ping is always sent as text, unlike sendMessage, which switches to gzip
                    // binary when compression is enabled.
                    socket.sendText(jsonMsg);
                    logger.debug("Message Sent: " + jsonMsg);

                    tmLastPingSent = System.currentTimeMillis();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if( shouldStopLoop(networkToken) ) {
                logger.debug("cancel criteria met.  exiting this websocket loop");
                break;
            }
        }  //end of while loop
        //the connection is over, so cleanup the requests
        cleanupRequests();
    }
    /**
     * Logs and waits on the shared signal, so any signalLoop call ends the wait early.
     */
    private void waitFor(long timeout) throws InterruptedException{
        logger.debug("Waiting for " + timeout + " or until something happens...");
        waitOnSignal(timeout, TimeUnit.MILLISECONDS);
    }
    /**
     * Asks each pending request whether its result arrived by another route. Requests that say
     * they are no longer waiting are removed.
     */
    private void removeOutOfBandResults(){
        List<VORequest> removals = new ArrayList<VORequest>();
        removals.clear();
        synchronized (pendingRequests) {
            for (VORequest obj : pendingRequests) {
                VORequest.RequestState vrStatus;
                vrStatus = obj.VOWebSocket_checkOutOfBandResult();
                if (vrStatus != VORequest.RequestState.WAITING_FOR_RESPONSE) {
                    removals.add(obj);
                }
            }
        }
        for (VORequest obj:removals)
            pendingRequests.remove(obj);
        removals.clear();
    }
    /**
     * Pending requests are told the connection closed and those no longer waiting are dropped.
     * Every request still in outgoingQueue is removed from it, and those that still want a reply
     * move to pendingRequests, so they survive into the next connection; any with an expiration
     * rearms the timeout wake-up.
     */
    private void cleanupRequests(){
        List<VORequest> removals = new ArrayList<VORequest>();
        removals.clear();
        synchronized (pendingRequests) {
            for (VORequest obj : pendingRequests) {
                VORequest.RequestState vrStatus;
                vrStatus = obj.VOWebSocket_connectionClose();
                if (vrStatus != VORequest.RequestState.WAITING_FOR_RESPONSE)
                    removals.add(obj);
            }
        }
        for (VORequest obj:removals)
            pendingRequests.remove(obj);
        removals.clear();
        removals.clear();
        synchronized (outgoingQueue) {
            for (VORequest obj : outgoingQueue) {
                VORequest.RequestState vrStatus;
                removals.add(obj);
                vrStatus = obj.VOWebSocket_connectionClose();
                if (vrStatus == VORequest.RequestState.WAITING_FOR_RESPONSE) {
                    pendingRequests.add(obj);
                }
                if (obj.getExpirationDate() != -1)
                    schedulePendingTimeout();
            }
        }
        for (VORequest obj:removals)
            outgoingQueue.remove(obj);

        removals.clear();
    }
    /**
     * Called after every waitOnSignal and after each processed frame. Each pending request checks
     * its own deadline, and those that give up are removed.
     */
    private void checkTimeouts(){
        List<VORequest> removals = new ArrayList<VORequest>();
        removals.clear();
        synchronized (pendingRequests) {
            for (VORequest obj : pendingRequests) {
                VORequest.RequestState vrStatus;
                vrStatus = obj.VOWebSocket_checkTimeout();
                if (vrStatus != VORequest.RequestState.WAITING_FOR_RESPONSE)
                    removals.add(obj);
            }
        }
        for (VORequest obj:removals)
            pendingRequests.remove(obj);
        removals.clear();
    }
    /**
     * Posts a wake-up for the earliest pending expiration. If that is 12000 ms away, the task runs
     * after 12100 ms; it only signals the loop, and waitOnSignal's checkTimeouts then expires the
     * request. The extra 100 ms lets the wake land after the deadline. A deadline already past
     * signals at once.
     */
    private void schedulePendingTimeout() {
        //this is a mechanism to ensure that the queue gets pumped if we don't have other signals coming in
        Number nextPendingRequestTimeout = getNextExpiration();
        if (nextPendingRequestTimeout == null) {
            if(pendingTimeoutTask != null) {
                synchronized (timeoutLock) {
                    logger.debug("NextPendingRequestTimeout stopped waiting for expirations");
                    handler.removeCallbacks(pendingTimeoutTask);
                    pendingTimeoutTask = null;
                }
            }
        } else {
            synchronized (timeoutLock) {
                long now = System.currentTimeMillis();
                long nextExp = nextPendingRequestTimeout.longValue() - now;
                if (nextExp > 0) {
                    handler.removeCallbacks(pendingTimeoutTask);
                    Runnable expiryTask = new Runnable() {
                        public void run() {
                            logger.debug("NextPendingRequestTimeout EXPIRED");
                            signalLoop();
                        }
                    };
                    logger.debug("NextPendingRequestTimeout pumping queue in " + (nextExp / 1000) + " seconds");
                    handler.postDelayed(expiryTask, nextExp + 100);
                }
                else {
                    handler.removeCallbacks(pendingTimeoutTask);
                    pendingTimeoutTask = null;
                    logger.debug("NextPendingRequestTimeout EXPIRED after the fact");
                    signalLoop();
                }
            }
        }
    }
    /**
     * Each request sends itself. Those that now await a reply move to pendingRequests and, if they
     * have an expiration, rearm the timeout wake-up. A stop condition ends draining early and
     * leaves the rest queued for cleanupRequests.
     */
    private void sendQueuedRequests( long networkToken, ObjectMapper mapper ) throws InterruptedException {
        //dequeue requests to post from the outgoing queue and throw em on the socket
        while (outgoingQueue.size() > 0) {
            VORequest obj = outgoingQueue.take();
            VORequest.RequestState vrStatus;
            vrStatus = obj.VOWebSocket_send(mapper);
            if (vrStatus == VORequest.RequestState.WAITING_FOR_RESPONSE) {
                pendingRequests.add(obj);
                if (obj.getExpirationDate() != -1)
                    schedulePendingTimeout();
            }

            if( shouldStopLoop(networkToken) ) {
                logger.debug("cancel criteria met.  exiting this websocket loop");
                break;
            }
        }
    }

    @Override
    public void onForeground() {

    }

    @Override
    public void onBackground() {

    }

    private static void notifyConnectionChanged(SocketManager.ConnectionListener listenerCopy, boolean connectionStatus){
        listenerCopy.onConnectionChanged(connectionStatus);
    }
    private static void notifyLoginErrorTo(SocketManager.ConnectionListener listenerCopy, VOLoginErrorProperties lastError){
        listenerCopy.onLoginErrorReceived(lastError);
    }
    private void setConnectionState(SocketManager.ConnectionState newState){
        connectionState = newState;
    }

    /**
     * Stores the state, the login method (USERNAME_PASSWORD when null) and the company argument
     * under listenersLock, then notifies by transition. Any entry into LOGGEDIN fires onLoggedIn.
     * LOGGINGIN to LOGINERROR stores lastError and fires onLoginErrorReceived. LOGGINGIN to any
     * other new state fires onLoggedOut, and so does UNKNOWN to LOGGEDOUT. No other change,
     * including repeating the same state, notifies anyone.
     */
    private void setLoginState(
            LoginState newState,
            VOLoginErrorProperties lastError,
            IncidentTags.LoginMethod loginMethod,
            String company){
        synchronized (listenersLock) {
            LoginState prevState = loginState;
            loginState = newState;
            if (loginMethod == null)
                this.loginMethod = IncidentTags.LoginMethod.USERNAME_PASSWORD;
            else
                this.loginMethod = loginMethod;

            loginCompany = company;

            if (prevState != newState && newState == LoginState.LOGGEDIN) {
                notifyLoggedIn();
            } else if (prevState == LoginState.LOGGINGIN && newState == LoginState.LOGINERROR) {
                loginError = lastError;
                notifyLoginError();
            } else if (prevState == LoginState.LOGGINGIN && newState != LoginState.LOGGINGIN) {
                //this means lets finalize our states
                notifyLoggedOut();
            } else if( prevState == LoginState.UNKNOWN && newState == LoginState.LOGGEDOUT ){
                //We are initializing the login request that we get from the database.
                //And we know we are at logged out  but its just being initially set so we need to bring ui out of prev state
                notifyLoggedOut();
            }
        }
    }

    /**
     * lastError is read once before posting, so every listener gets the same error even if
     * loginError changes before the posted tasks run.
     */
    private void notifyLoginError(){
        synchronized (listenersLock) {
            VOLoginErrorProperties lastError = this.loginError;
            for (ConnectionListener connectionListener : listeners) {
                new Handler(Looper.getMainLooper()).post(() -> connectionListener.onLoginErrorReceived(lastError));
            }
        }
    }

    private void notifyLoggedIn(){
        synchronized (listenersLock) {
            for (ConnectionListener connectionListener : listeners) {
                new Handler(Looper.getMainLooper()).post(() -> connectionListener.onLoggedIn());
            }
        }
    }

    private void notifyLoggedOut(){
        synchronized (listenersLock) {
            for (ConnectionListener connectionListener : listeners) {
                new Handler(Looper.getMainLooper()).post(() -> connectionListener.onLoggedOut());
            }
        }
    }

    private boolean isPushDelayed(){
        return pushDelayed;
    }
    ////////////Login Request Class Definition
    public static class LoginRequest{
        public String username;
        public String password;
        public String company;
        public String ssoToken;
        public IncidentTags.LoginMethod loginMethod;
        public enum RequestType {
            LOGIN,
            LOGOUT
        }
        RequestType type;
        LoginCallback callback;

        boolean prepared = false;
        boolean succeeded = false;
        boolean failed = false;
        boolean resumable = false;
        int retryCount = 0;

        /**
         * The type ends as LOGIN only when username and password, or SSO token and company, are
         * both non-empty; otherwise it stays LOGOUT. Under Espresso with useTestCredentials the
         * values come from testLoginRequest or fixed test values instead of the credential store.
         */
        private void prepare()  //populate this object from prefs storage
        {
            this.type = RequestType.LOGOUT;

            if (IncidentUiHelper.isEspressoTestRunning()) { // is user in automation test?
                if (SocketManager.useTestCredentials) {
                    if (SocketManager.testLoginRequest != null) {
                        //Unit test can pass in credentials later...
                        LoginRequest tlr = SocketManager.testLoginRequest;
                        username = tlr.username;
                        password = tlr.password;
                        company = tlr.company;
                        loginMethod = tlr.loginMethod;
                        ssoToken = tlr.ssoToken;
                    } else {
                        username = "testuser";
                        password = "testPassword";
                        company = "testcompany";
                    }
                } else {
                    CredentialStore credentialStore = new CredentialStore();
                    credentialStore.load();
                    this.company = credentialStore.company;
                    this.ssoToken = credentialStore.authToken;
                    this.username = credentialStore.username;
                    this.password = credentialStore.password;
                    this.loginMethod = credentialStore.loginType;
                }
            } else {
                CredentialStore credentialStore = new CredentialStore();
                credentialStore.load();
                this.company = credentialStore.company;
                this.ssoToken = credentialStore.authToken;
                this.username = credentialStore.username;
                this.password = credentialStore.password;
                this.loginMethod = credentialStore.loginType;
            }

            if (!TextUtils.isEmpty(this.username) && !TextUtils.isEmpty(this.password)) {
                this.type = RequestType.LOGIN;
            } else if (!TextUtils.isEmpty(this.ssoToken) && !TextUtils.isEmpty(this.company)) { //look for at least sso and the company
                this.type = RequestType.LOGIN;
            }
            prepared = true;
        }

        public void clearSession()
        {
            new CredentialStore().clear();
        }

        public LoginRequest(RequestType type) {
            this.type = type;
        }
        /**
         * Posted only by notifyFailure, after that method has checked that callback is not null.
         */
        private void notifyError(VOLoginErrorProperties lastError){
            //notify anybody calling this who cares that it failed

            callback.onLoginError(lastError);
        }
        /**
         * When the argument is false nothing happens, and prepared and succeeded are left as they
         * were. The re-login path reaches this with false, because runSession passes
         * !isClientInBackground.
         */
        void notifySuccess(boolean isClientInForeground){
            if( isClientInForeground ) {
                prepared = true;
                succeeded = true;
                logger.error("Notifying Login stakeholder of success!");
                if (callback != null) {
                    new Handler(Looper.getMainLooper()).post(this::notifyCallbackSuccess);
                }
                else {
                    logger.debug("No login stakeholder found!");
                }
            }
        }
        private void notifyCallbackSuccess(){

            callback.onLoginSuccess();

        }
        /**
         * Always records a LoginFailure carrying the error's type on the singleton before
         * notifying. The callback runs later on the main looper, and only if one was set.
         */
        void notifyFailure(VOLoginErrorProperties errProps)
        {
            logger.debug("Notifying Login stakeholder of failure!");

            getInstance().connectionStatus = new ConnectionEvent.LoginFailure(errProps.getLoginError());

            if (this.callback != null) {
                new Handler(Looper.getMainLooper()).post(()  ->      this.notifyError(errProps));
            }
            else {
                logger.debug("No login stakeholder found!");
            }
        }
        /**
         * Writes every credential field of this request through the credential store, including
         * fields that are unset, such as those of a logout request.
         */
        public void saveSession(){

            CredentialStore credentialStore = new CredentialStore();
            credentialStore.company = this.company;
            credentialStore.username = this.username;
            credentialStore.password = this.password;
            credentialStore.authToken = this.ssoToken;
            credentialStore.loginType = this.loginMethod;
            credentialStore.save();

        }
    }

    /**
     * receivedAt is stamped when the frame is queued, so the timing events measure queueing plus
     * decoding, not only decoding.
     */
    private class IncomingMessage
    {
        public String message = null;
        long receivedAt = -1L;

        IncomingMessage(String msg){
            this.receivedAt = System.currentTimeMillis();
            this.message = msg;
        }
    }

    /**
     * The library calls these methods on its own threads. Each one only queues text, updates
     * lastActivityTime under activityLock and signals the session loop; no message processing
     * happens here.
     */
    private class WebSocketListener extends WebSocketAdapter {

        public boolean active = true;

        public WebSocketListener()
        {
        }

        @Override
        public void onConnected(WebSocket websocket,
                                          Map<String, List<String>> headers) throws Exception {
            super.onConnected(websocket, headers);
            logger.debug("onOpen Received");
            signalLoop();
        }

        @Override
        public void onTextMessage(WebSocket websocket, String message) throws Exception {
            super.onTextMessage(websocket, message);
            // Frames from a listener that teardown has marked inactive are ignored entirely,
            // including the activity update.
            if( !this.active )
                return;

            logger.debug("Message Received on Socket: " + message);

            try {
                IncomingMessage msg = new IncomingMessage(message);
                // put blocks while 2000 frames are queued. If the wait is interrupted the frame is
                // dropped, but lastActivityTime is still updated below.
                incomingQueue.put(msg);
            } catch (InterruptedException e) {

            }

            synchronized (activityLock) {
                lastActivityTime = System.currentTimeMillis();
            }

            logger.debug("onTextMessage notified.");
            signalLoop();
        }

        @Override
        public void onBinaryMessage(WebSocket ws, byte[] binary) throws Exception
        {
            super.onBinaryMessage(ws, binary);

            if( !this.active )
                return;

            {
                try {
                    // Binary frames carry gzip payloads and are queued as text. An exception
                    // thrown by decompress leaves this method early, so lastActivityTime is not
                    // updated for that frame.
                    String uncompressed = Gzip.INSTANCE.decompress(binary);
                    IncomingMessage msg = new IncomingMessage(uncompressed);
                    incomingQueue.put(msg);
                    logger.debug("Binary Message Received on Socket: " + uncompressed);
                } catch (InterruptedException e1) {

                }
            }

            synchronized (activityLock) {
                lastActivityTime = System.currentTimeMillis();
            }

            logger.debug("onBinaryMessage notified.");
            signalLoop();
        }

        @Override
        public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) throws Exception {
            super.onDisconnected(websocket, serverCloseFrame, clientCloseFrame, closedByServer);
            logger.debug("onClose Received");
            // Waking the loop lets waits that poll socket.getState() notice the closed socket at
            // once rather than at their next timeout.
            signalLoop();
        }

        @Override
        public void handleCallbackError(WebSocket websocket, Throwable cause) throws Exception {
            // Records SocketDropped as the disconnect reason without waking the loop; the next
            // wake or state check finds any resulting closure.
            super.handleCallbackError(websocket, cause);
            logger.debug("onConnectionError: " + cause.getMessage());
            getInstance().connectionStatus = new ConnectionEvent.SocketDropped();
        }
    }
    /**
     * Writes the new company onto the head request under listenersLock and persists it. It then
     * reports a network status update tagged PushRefresh and wakes the loop. With an empty queue
     * only those last two steps happen.
     */
    public void onPushRefresh(String org){
        // store the incoming org in the current login request and wake the loop
        synchronized(listenersLock) {
            LoginRequest lr = loginQueue.peek();
            if (lr != null) {
                lr.company = org;
                lr.saveSession();
            }
        }
        ConnectionManager.updateNetworkStatus("PushRefresh", true);
        signalLoop();
    }

    public boolean canLogin()
    {
        // True only when prepare() finds stored credentials complete enough for a login; nothing
        // is queued.
        LoginRequest lr = new LoginRequest(LoginRequest.RequestType.LOGOUT);
        lr.prepare();
        return lr.type == LoginRequest.RequestType.LOGIN;
    }


    /**
     * Offline mode shows the data kept for the stored account, so it is there only when a session
     * is stored that a login could resume.
     */
    public boolean isOfflineModeAvailable() {
        return canLogin();
    }

    /**
     * Matches by exact runtime class and looks only at outgoingQueue, so a message of the same
     * class that is already awaiting a reply in pendingRequests does not count.
     */
    public boolean hasPendingMessage( VOMessage msg ){
        synchronized (outgoingQueue) {
            for (VORequest obj : outgoingQueue) {
                VOMessage out = obj.getMOutgoingMessage();
                if (out != null && out.getClass() == msg.getClass())
                {
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * Runs on the caller's thread. It stamps a transaction ID, then lets every pending request
     * that previews outgoing messages inspect the message; any one returning false stops the send.
     * The message is serialized with the given mapper or the default, and sent as gzip binary when
     * compression is enabled. Send failures are only printed.
     */
    public void sendMessage(VOMessage message, ObjectMapper mapper){
        String guid = this.transactionIds.newTransactionId();
        if (!TextUtils.isEmpty(guid))
            message.setTRANSACTION_ID(guid);

        boolean okay = true;
        //See if there are any VORequests that care about modifying messages outgoing...
        {
            synchronized (pendingRequests) {
                for (VORequest obj : pendingRequests) {
                    if (obj.getMShouldPreviewOutgoingMessages()) {
                        if (!obj.VOWebSocket_preprocessOutgoingMessage(message, mapper))
                            okay = false;
                    }
                }
            }
        }

        if (okay) {
            if (mapper == null)
                mapper = RequestFactory.getMapper();

            try {
                String jsonMsg = mapper.writeValueAsString(message);
                if (ServerConfig.INSTANCE.isCompressionEnabled()) {
                    byte[] compressed = Gzip.INSTANCE.compress(jsonMsg);
                    socket.sendBinary(compressed);
                } else {
                    socket.sendText(jsonMsg);
                }
                // Only the logged copy has the password replaced; the message already sent is
                // unchanged.
                if (jsonMsg.contains("\"PASSWORD\":\"")) {
                    String outMsg = jsonMsg.replaceFirst("\"PASSWORD\":\"[^\"]*\"", "PASSWORD\":\"XXXXXXX\"");
                    logger.debug("Message Sent: " + outMsg);
                } else {
                    logger.debug("Message Sent: " + jsonMsg);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //User actions
    public LoginRequest newLogoutRequest() {
        // prepare() decides the final type, so this returns a LOGIN when stored credentials are
        // complete.
        LoginRequest lr = new LoginRequest(LoginRequest.RequestType.LOGOUT);
        lr.prepare();
        return lr;
    }
    public void addListener(SocketManager.ConnectionListener listener){
        synchronized (listenersLock) {
            listeners.add(listener);

            LoginRequest lr = new LoginRequest(LoginRequest.RequestType.LOGOUT);
            lr.prepare();
            // prepare() always sets prepared before returning, so this first callback always
            // carries true.
            final boolean lrprepared = lr.prepared;
            new Handler(Looper.getMainLooper()).post(() -> notifyConnectionChanged(listener, lrprepared));

            // Replays the current login state to the new listener. UNKNOWN, LOGGINGIN and
            // LOGGINGOUT produce no replay.
            switch (loginState) {
                case LOGGEDIN:
                    new Handler(Looper.getMainLooper()).post(listener::onLoggedIn);
                    break;
                case LOGGEDOUT:
                    new Handler(Looper.getMainLooper()).post(listener::onLoggedOut);
                    break;
                case LOGINERROR:
                    final VOLoginErrorProperties loginErrorProps = loginError;
                    new Handler(Looper.getMainLooper()).post(() -> notifyLoginErrorTo(listener, loginErrorProps));
                    break;
                default:
                    break;
            }
        }
    }

    public void removeListener(SocketManager.ConnectionListener listener){
        synchronized (listenersLock) {
            try {
                // Removing a listener that is not registered leaves the list unchanged.
                listeners.remove(listener);
            }
            catch( UnsupportedOperationException u ){

            }
        }
    }

    /**
     * The request is unprepared, so runMainLoop treats it as a fresh login and makes one attempt
     * with no retry. put blocks while 50 requests are queued.
     */
    public void login(String username, String password, String company, LoginCallback callback)
    {
        LoginRequest lr = new LoginRequest(LoginRequest.RequestType.LOGIN);
        lr.username = username;
        lr.password = password;
        lr.company = company;
        lr.callback = callback;
        lr.loginMethod = IncidentTags.LoginMethod.USERNAME_PASSWORD;

        try {
            loginQueue.put(lr);
        }
        catch (InterruptedException e){

        }
        logger.debug("login notified.");
        signalLoop();
    }
    /**
     * The same as login but carrying an SSO token and the caller's login method instead of a
     * password.
     */
    public void loginSso(String ssoToken, String company, IncidentTags.LoginMethod loginMethod, LoginCallback callback)
    {
        LoginRequest lr = new LoginRequest(LoginRequest.RequestType.LOGIN);
        lr.ssoToken = ssoToken;
        lr.company = company;
        lr.callback = callback;
        lr.loginMethod = loginMethod;

        try {
            loginQueue.put(lr);
        }
        catch (InterruptedException e){

        }
        logger.debug("loginSso notified.");
        signalLoop();
    }

    /**
     * An unprepared LOGOUT reaches runMainLoop's user-logout branch, which tells pending requests,
     * stores this request's unset credentials and reports success.
     */
    public void logout(LoginCallback callback)
    {
        LoginRequest lr = new LoginRequest(LoginRequest.RequestType.LOGOUT);
        lr.callback = callback;

        try {
            loginQueue.put(lr);
        }
        catch (InterruptedException e){

        }
        logger.debug("logout notified.");
        signalLoop();
    }
    /**
     * Needs stored credentials. Without them the callback is called at once on the caller's thread
     * with GENERAL. Otherwise the stored login is reused with the new company and marked resumable
     * and unprepared, so shouldStopLoop tags the switch as OrgSwitch and runMainLoop runs it as a
     * fresh login.
     */
    public void loginWithCompany(String company, LoginCallback callback){
        LoginRequest lr = new LoginRequest(LoginRequest.RequestType.LOGOUT);
        lr.prepare();
        if( lr.type != LoginRequest.RequestType.LOGIN ){
            callback.onLoginError(new VOLoginErrorProperties(LoginErrorType.GENERAL, null, "", null, false, false));
        }
        else {
            lr.company = company;
            lr.callback = callback;
            lr.prepared = false;
            lr.retryCount = 0;
            lr.resumable = true;
            TagFilters.Factory.getInstance(QuabeRoApplication.getAppContext()).setCompanyId(company);

            try {
                loginQueue.put(lr);
            } catch (InterruptedException e) {

            }
            logger.debug("login notified.");
            signalLoop();
        }
    }


    /**
     * Returns true when a frame is already queued or arrives before the deadline, and false on
     * timeout or a stop condition. Each wait lasts up to 20 s and the 5000 ms deadline is checked
     * only after a wake, so with no signals at all the first check comes after 20 s.
     */
    private boolean waitForLoginMessage(long timeout, long networkToken) throws InterruptedException {
        boolean needWait = false;
        long timeToStopTrying = System.currentTimeMillis() + timeout;
        while (this.incomingQueue.size() <= 0) {
            logger.debug("Waiting till the login message queue needs processing...");
            needWait = true;
            waitOnSignal(20000, TimeUnit.MILLISECONDS);
            if( System.currentTimeMillis() > timeToStopTrying ){
                logger.debug("Timed out.  No longer waiting till login message queue needs processing.");
                break;
            }
            //cancel criteria met?
            if (shouldStopLoop(networkToken)) {
                logger.debug("We are no longer connected to the websocket.  No longer waiting till login message queue needs processing.");
                return false;
            }
        }
        if( !needWait )
        {
            logger.debug("Login message queue already has a message waiting... no need to wait.");
            return true;
        }
        if( this.incomingQueue.size() > 0 )
        {
            logger.debug("Login message queue got a new message added.  stopping the wait.");
            return true;
        }
        return false;
    }
    /**
     * Every wake, whether by signal or timeout, also runs checkTimeouts, so any loop built on this
     * also expires pending requests.
     */
    boolean waitOnSignal(long timeout, TimeUnit units) throws InterruptedException{
        boolean result = requestSignal.await(timeout, units);
        checkTimeouts();
        return result;
    }
    private boolean waitForValidNetwork( long timeout )throws InterruptedException {
        logger.debug("Waiting till we have a valid network...");
        long timeToStopTrying = System.currentTimeMillis() + timeout;
        // The wait step is the smaller of the timeout and 20 s; with the 5000 ms used by
        // runMainLoop, the network state is rechecked at least every 5 s.
        long timeoutGranularity = 20000 > timeout ? timeout : 20000;
        while (ConnectionManager.snapshotState().status != ConnectionStatus.CONNECTED) {
            waitOnSignal(timeoutGranularity, TimeUnit.MILLISECONDS);
            if( System.currentTimeMillis() > timeToStopTrying ){
                break;
            }
        }
        if( ConnectionManager.snapshotState().status == ConnectionStatus.CONNECTED ){
            return true;
        }
        return false;
    }
    private boolean waitForSocketCreated()throws  InterruptedException {
        logger.debug("Waiting till websocket object is created...");
        // Polls every 500 ms with no deadline; createSocket's signal usually ends the first wait
        // early.
        while (this.socket == null) {
            waitOnSignal(500, TimeUnit.MILLISECONDS);
        }
        if (this.socket != null) {

            return true;

        }
        return false;
    }
    private boolean waitForSocketGone()throws  InterruptedException {
        logger.debug("Waiting till websocket object is gone...");
        // Polls every 500 ms with no deadline until the teardown task on the handler thread clears
        // socket.
        while (this.socket != null) {
            waitOnSignal(500, TimeUnit.MILLISECONDS);
        }
        if (this.socket == null) {

            return true;

        }
        return false;
    }
    /**
     * Waits in two stages. The first gives the handler task up to 10 s to set socketReady, which
     * it does after its connect attempt whether or not it threw. If that never happens the handler
     * thread is taken as stuck: it is interrupted, and a new HandlerThread and handler replace it.
     * The second stage waits up to timeout for socket.getState() to equal WebSocketState.OPEN. With 2000 from
     * establishSocket it ends after about 2 s, checked on 1 s wakes.
     */
    private boolean waitForWebSocketConnected(long timeout, long networkToken) throws InterruptedException {
        logger.debug("Waiting till websocket is connected...");
        //first give the connect task up to 10 seconds to run, then wait till the socket is open
        long timeToStopTrying = System.currentTimeMillis() + timeout;
        long timeToStopTryingSocket = System.currentTimeMillis() + 10000;
        while (!socketReady) {
            waitOnSignal(1000, TimeUnit.MILLISECONDS);
            if( System.currentTimeMillis() > timeToStopTryingSocket ) {
                break;
            }
        }
        if (!socketReady) {
            //websocket is hanging completely so lets interrupt the handler thread...
            logger.error("The WEBSOCKET seems to be completely unresponsive!!!!  Recovery behavior initiated!!!!");
            this.handlerThread.interrupt();
            handlerThread = new HandlerThread("VOWebSocket::mWebSocketHandlerThread");
            handlerThread.start();
            Looper looper = handlerThread.getLooper();
            handler = new Handler(looper);
            logger.error("Recovery behavior complete!!!!");
            return false;
        }
        while (this.socket.getState() != WebSocketState.OPEN) {
            waitOnSignal(1000, TimeUnit.MILLISECONDS);
            if( System.currentTimeMillis() > timeToStopTrying ){
                break;
            }

            // Each wake also gives up when a newer login request arrives, the network drops or
            // changes, or the app becomes inactive, the same conditions shouldStopLoop uses.
            if( this.loginQueue.size() > 1 ) {
                logger.debug("A new login request came in.  No longer waiting till websocket is connected.");
                return false;
            }
            //cancel criteria met?
            ConnectionManager.NetworkState ns = ConnectionManager.snapshotState();
            if( ns.status != ConnectionStatus.CONNECTED ) {
                logger.debug("We are no longer connected to a valid network.  No longer waiting till websocket is connected.");
                return false;
            }
            if( ns.changeCount != networkToken ) {
                logger.debug("We are connected to different network than when we started waiting.  No longer waiting till websocket is connected.");
                return false;
            }
            if( !AppActiveManager.getInstance().isActive() ) {
                logger.debug("Our app is no longer considered active.  No longer waiting till websocket is connected.");
                return false;
            }
        }
        if (this.socket.getState() == WebSocketState.OPEN) {

            return true;

        }
        return false;
    }
    /**
     * Ready means not push-delayed, app active, network connected and exactly one login request
     * queued. A newer request returns false at once. While the app is inactive each wait lasts up
     * to 300 s, and otherwise up to 20 s, though any signal ends a wait early.
     */
    private boolean waitForConnectionReady() throws InterruptedException{
        logger.debug("Waiting till (app is active and we have a valid Network and we aren't pushdelaying) or (a new login request comes in).");
        while(true) {
            //first check if we are delaying because of push
            if (!isPushDelayed()) {
                logger.debug("We are NOT pushdelaying.");
                if (AppActiveManager.getInstance().isActive()) {
                    if (ConnectionManager.snapshotState().status == ConnectionStatus.CONNECTED) {
                        logger.debug("We have a valid Network and we are the active app.");
                        if (this.loginQueue.size() == 1) {
                            logger.debug("We have a valid Network and we are the active app... AND we have a single loginrequest in the queue ");
                            return true;
                        }
                        logger.debug("We have a valid Network and we are the active app... HOWEVER... a new login request came in.");
                        return false;
                    }
                    logger.debug("We are the active app... HOWEVER... we don't have a valid network.");
                } else {
                    logger.debug("We are not the active app.");
                }
            }
            else {

                logger.debug("We are currently delaying connection because of push.");
            }
            if(this.loginQueue.size() > 1) {
                logger.debug("A new login request came in.");
                return false;
            }

            logger.debug("We are not connected to a valid Network or we are not the active app...");
            try {
                if( !AppActiveManager.getInstance().isActive() ) {
                    waitFor(300000);

                } else {
                    waitFor(20000);
                }
            } catch (InterruptedException e) {
                //lets go for one more loop on this
            }

            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException();
            }
        }
    }
    /**
     * Waits while at most one request is queued or the app is inactive. It returns true when a
     * newer request is waiting, and false when shutdown ended the wait first.
     */
    private boolean waitForLoginRequestChange()throws InterruptedException {
        logger.debug("Waiting till the login queue changes...");
        //now we just wait till we have another login request to process...
        while ((this.loginQueue.size() <= 1) || !AppActiveManager.getInstance().isActive())
        {
            waitOnSignal(300000, TimeUnit.MILLISECONDS);
            if( this.shutdown ) break;
        }
        return this.loginQueue.size() <= 1 ? false : true;
    }
    /**
     * Checks run in a fixed order: shutdown, then testMode (which skips the rest), a newer login
     * request (which also records Logout or OrgSwitch as the reason), socket not open, network not
     * connected, network changeCount different from the session's token, and app inactive.
     */
    private boolean shouldStopLoop( long networkToken ){
        if( shutdown )return true;
        if( this.testMode )return false;

        ConnectionManager.NetworkState ns = ConnectionManager.snapshotState();
        //cancel criteria met?

        if(this.loginQueue.size() > 1) {
            logger.debug("A new login request came in.  exiting this websocket loop");

            LoginRequest lastLoginReq = (LoginRequest)loginQueue.toArray()[loginQueue.size() - 1];

            if( lastLoginReq != null ) {
                if( lastLoginReq.type == LoginRequest.RequestType.LOGOUT )
                    getInstance().connectionStatus = new ConnectionEvent.Logout();
                else if (lastLoginReq.type == LoginRequest.RequestType.LOGIN && lastLoginReq.resumable)
                    getInstance().connectionStatus = new ConnectionEvent.OrgSwitch();
            }
            return true;
        }
        else if( this.socket.getState() != WebSocketState.OPEN ){
            logger.debug("We are no longer connected.  exiting this websocket loop");
            return true;
        }
        else if( ns.status != ConnectionStatus.CONNECTED ) {
            logger.debug("We are no longer connected to a valid network.  exiting this websocket loop.");
            return true;
        }
        else if( ns.changeCount != networkToken ) {
            logger.error("We are connected to different network than when we started waiting.  exiting this websocket loop.");
            return true;
        }
        else if( !AppActiveManager.getInstance().isActive() ){
            logger.debug("Our app is no longer considered active.  exiting this websocket loop.");
            return true;
        }
        return false;
    }
    /**
     * Serves the head of loginQueue forever. Each pass drops superseded requests and then chooses
     * one branch: stored re-login with backoff, final re-login failure, failed stored login,
     * failed fresh login, fresh login, prepared logout, or user logout. Every branch except the
     * two that connect ends by waiting for a newer request.
     */
    private void runMainLoop() {
        try {
            logger.debug("Starting Main Socket Thread.");
            PushRegistrationManager.INSTANCE.startHeartbeat();

            while (!shutdown) {
                LoginRequest lastLoginRequest = null;
                int stealth = 0;
                // Keeps only the newest request. With [A, B, C], A is taken without notice,
                // because it is the request just served; B is told it failed as STALE; C stays at
                // the head.
                while (loginQueue.size() > 1) {
                    lastLoginRequest = loginQueue.take();
                    if (stealth > 0) {
                        logger.debug("Removed stale login/logout request since there is another one in the queue after it.");
                        logger.error("Telling the stale login/logout requestor that the stale request failed.");
                        lastLoginRequest.notifyFailure(new VOLoginErrorProperties(LoginErrorType.STALE, null, "", null, false, false));
                    }
                    stealth++;
                }
                // The drain above always leaves one request and nothing else removes the last one,
                // so peek never returns null here.
                LoginRequest request = loginQueue.peek();
                if (request.prepared && request.type == LoginRequest.RequestType.LOGIN && !request.failed) {
                    if (request.retryCount == 0)
                        logger.debug("We are supposed to be RE-logging in.");
                    else
                        logger.debug("We are supposed to be RE-logging in.  This is retry # " + request.retryCount);
                    if (request.retryCount > 0) {
                        // Backoff by retry number: retry 1 waits 1 s, retry 2 waits 2 s, and retry
                        // 3 or later waits 5 s. establishSocket raises retryCount on each attempt,
                        // and loopWhileConnected resets it.
                        long[] waitTimes = {1, 2, 5};
                        long waitTime;
                        if (request.retryCount > waitTimes.length)
                            waitTime = waitTimes[waitTimes.length - 1];
                        else
                            waitTime = waitTimes[request.retryCount - 1];
                        long ms = waitTime * 1000;
                        logger.debug("Waiting " + ms + " before retrying.");
                        waitFor(ms);
                    }
                    setConnectionState(ConnectionState.CONNECTING);
                    ConnectionManager.setStatus(ConnectionStatus.CONNECTING);
                    boolean readyToConnect = waitForConnectionReady();
                    if (readyToConnect) {
                        // Passing true means per-request failure callbacks are skipped for this
                        // background re-login and the callback's onLoginSuccess is not posted.
                        establishSocket(true, request);
                    }
                } else if (request.succeeded && request.type == LoginRequest.RequestType.LOGIN && request.failed) {
                    //{ RE-LOGIN FAILURE }
                    logger.debug("We were supposed to be re-logging in.  But we got failure that can't be resolved by retries.");
                    setConnectionState(ConnectionState.DISCONNECTED);
                    ConnectionManager.setStatus(ConnectionStatus.DISCONNECTED);
                    setLoginState(LoginState.LOGINERROR, loginError, request.loginMethod, request.ssoToken);
                    // A TOKEN_EXPIRATION error starts the splash activity in a new task, since the
                    // stored session can no longer be renewed.
                    if (loginError.getLoginError() == LoginErrorType.TOKEN_EXPIRATION) {
                        //we lost the ability to re authenticate with the server...
                        Intent intent = new Intent(QuabeRoApplication.getAppContext(), SplashActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        QuabeRoApplication.getAppContext().startActivity(intent);
                    }
                    logger.debug("Waiting till we get another request.");
                    waitForLoginRequestChange();
                } else if (request.prepared && request.type == LoginRequest.RequestType.LOGIN && request.failed ) {
                    //{ RE-LOGIN FAILURE }
                    logger.debug("We were supposed to be re-logging in ().  But we got failure that can't be resolved by retries.");
                    setConnectionState(ConnectionState.DISCONNECTED);
                    ConnectionManager.setStatus(ConnectionStatus.DISCONNECTED);
                    setLoginState(LoginState.LOGGEDOUT, new VOLoginErrorProperties(LoginErrorType.NONE, null, "", null, false, false), request.loginMethod, request.ssoToken);
                    logger.debug("Waiting till we get another request.");
                    waitForLoginRequestChange();
                } else if (request.retryCount > 0 && !request.prepared && request.type == LoginRequest.RequestType.LOGIN) {
                    //{ INITIAL LOGIN FAILURE }
                    logger.debug("We were supposed to be logging in FRESH for the first time, but it failed.");
                    setConnectionState(ConnectionState.DISCONNECTED);
                    ConnectionManager.setStatus(ConnectionStatus.DISCONNECTED);
                    setLoginState(LoginState.LOGGEDOUT, new VOLoginErrorProperties(LoginErrorType.NONE, null, "", null, false, false), request.loginMethod, request.ssoToken);
                    logger.debug("Fresh login attempts are only tried once so waiting till we get another request.");
                    waitForLoginRequestChange();
                } else if (!request.prepared && request.type == LoginRequest.RequestType.LOGIN) {

                    //{ INITIAL LOGIN }
                    logger.debug("We are supposed to be logging in FRESH for the first time.");
                    setConnectionState(ConnectionState.CONNECTING);
                    ConnectionManager.setStatus(ConnectionStatus.CONNECTING);
                    //we know we are definitely on the background thread and could be blocked for a while
                    waitForValidNetwork(5000);
                    this.establishSocket(false, request);
                    // A resumable company switch that did not succeed leaves prepared false. The
                    // request drained before it is then queued again behind it, so the next pass
                    // drops the switch and serves that earlier request again.
                    if (!request.prepared && request.resumable)
                        loginQueue.put(lastLoginRequest);
                } else if (request.prepared && request.type == LoginRequest.RequestType.LOGOUT) {
                    //{ LOGGED OUT }
                    logger.debug("We are supposed to be logged out.");
                    setConnectionState(ConnectionState.DISCONNECTED);
                    ConnectionManager.setStatus(ConnectionStatus.DISCONNECTED);
                    setLoginState(LoginState.LOGGEDOUT, new VOLoginErrorProperties(LoginErrorType.NONE, null, "", null, false, false), request.loginMethod, request.ssoToken);
                    waitForLoginRequestChange();
                } else if (request.type == LoginRequest.RequestType.LOGOUT) {
                    //{ USER CLICKED LOGOUT }
                    logger.debug("We are supposed to be logging out.");
                    // Pending requests are told about the logout, and those no longer waiting are
                    // dropped before the state moves to LOGGEDOUT.
                    List<VORequest> removals = new ArrayList<VORequest>();
                    removals.clear();
                    synchronized (pendingRequests) {
                        for (VORequest obj : pendingRequests) {
                            VORequest.RequestState vrStatus;
                            vrStatus = obj.VOWebSocket_loggedOut();
                            if (vrStatus != VORequest.RequestState.WAITING_FOR_RESPONSE) {
                                removals.add(obj);
                            }
                        }
                    }
                    for (VORequest obj : removals)
                        pendingRequests.remove(obj);
                    removals.clear();

                    setConnectionState(ConnectionState.DISCONNECTED);
                    ConnectionManager.setStatus(ConnectionStatus.DISCONNECTED);
                    setLoginState(LoginState.LOGGEDOUT, new VOLoginErrorProperties(LoginErrorType.NONE, null, "", null, false, false), request.loginMethod, request.ssoToken);

                    logger.debug("We have been requested to logout so notifying the logout requestor that its request succeeded.");

                    // Overwrites the stored credentials with this request's unset fields, so a
                    // later prepare() no longer builds a login.
                    request.saveSession();

                    request.notifySuccess(true);

                    waitForLoginRequestChange();
                }
            }
            shutdown = false;
        } catch (InterruptedException e1) {
            logger.error("InterruptedException caught!  We are now exiting the Websocket main thread!");
        }
    }
    //runs one connection attempt for the given login request
    void establishSocket(boolean isClientInBackground,LoginRequest loginRequest) throws InterruptedException {
        this.socket = null;

        loginRequest.retryCount = loginRequest.retryCount + 1;
        connectionId = UUID.randomUUID().toString();
        analytics.startSpan( "socketEstablish" );
        boolean startedOkay = false;
        long networkId = ConnectionManager.snapshotState().changeCount;
        // Frames left from a previous socket are discarded before the new one exists.
        this.incomingQueue.clear();
        logger.debug("Cleared mIncomingMessageQueue.");
        if(!testMode) {
            handler.post(() -> this.createSocket());
            boolean socketCreated = waitForSocketCreated();
            if (socketCreated) {
                socketReady = false;
                handler.post(new Runnable() {
                    public void run() {
                        try {
                            logger.debug("Attempting to connect to the websocket...");
                            listener = new WebSocketListener();
                            // Frame queue and maximum payload are both set to 4 MiB before
                            // connect, together with the listener that feeds incomingQueue.
                            socket.setFrameQueueSize(4 * 1024 * 1024);
                            socket.setMaxPayloadSize(4 * 1024 * 1024);
                            socket.addListener(listener);
                            socket.connect();
                            logger.debug("Websocket connection established.");

                        } catch (WebSocketException e) {

                            logger.error("Websocket connection error (WebSocketException): " + e.getMessage());
                        }
                        socketReady = true;
                    }
                });
                // After the handler task finishes, the socket gets up to 2000 ms to report OPEN.
                startedOkay = waitForWebSocketConnected(2000, networkId);
            }
        } else
            startedOkay = true;

        if (startedOkay) {
            analytics.sendTimedEvent("socketEstablish", "general", "OK");
            // OKAY WE HAVE A WEB SOCKET
            runSession(isClientInBackground, loginRequest, networkId);
        } else {
            analytics.sendTimedEvent("socketEstablish","general","ERROR");
            if( !isClientInBackground )
                loginRequest.notifyFailure(new VOLoginErrorProperties(LoginErrorType.CONNECT, null, "", null, false, false));
        }
        connectionId = "";
    }

    public void postMessage(VOMessage message) {
        // Wraps the message in a TRANSIENT request and posts it, so the request's own post logic
        // decides how it is queued.
        new VORequest(message, VORequest.Transience.TRANSIENT).post();
    }

    /**
     * contains relies on VORequest equality, so a request equal to one already queued is not added
     * again; the loop is still signalled. put blocks while 2000 requests are queued.
     */
    public void enqueue(VORequest r) {
        //dont allow the same guy's request to be posted twice
        try {
            if( !outgoingQueue.contains(r) ) {
                outgoingQueue.put( r );
            }
            signalLoop();
        } catch (InterruptedException e) {

        }
    }

    public void reauthenticate()
    {
        logger.debug("reAuth requested.");
        // Reports a forced network status update; the loop then re-reads network state on wake.
        ConnectionManager.updateNetworkStatus("VOWebSocket Forced reauth",true);
        signalLoop();
    }

    public void requestIncidents(String[] names)
    {
        // The incident names go into the payload of a TRANSIENT request that is queued for the
        // next send pass.
        IncidentRequestVOMessage message = new IncidentRequestVOMessage();
        message.getPAYLOAD().setINCIDENT_NAMES(names);
        enqueue(new VORequest(message, VORequest.Transience.TRANSIENT));
    }

    @Override
    public void requestUserList(UserListRequestVOMessage msg) {
        // The span started here is the one runSession and loopWhileConnected close when the user
        // list reply arrives.
        analytics.startSpan( "USER_LIST_REPLY_MESSAGE" );
        enqueue(new VORequest(msg, VORequest.Transience.TRANSIENT));
    }


    //Unit Test Simulated Messages
    public static void sendSimulatedMessage(String s, String transactionId)
    {
        String sm = s;
        if (transactionId != null) {
            // Only the first TRANSACTION_ID whose value is letters, digits, underscore or hyphen
            // is replaced, so a test reply can be matched to a live request.
            sm = s.replaceFirst("\"TRANSACTION_ID\":\"[a-zA-Z0-9_-]+\"", "\"TRANSACTION_ID\":\"" + transactionId + "\"");
        }
        SocketManager.getInstance().simulateMessage(sm);
    }
    void simulateMessage(String s)
    {
        // Logged text is cut to 2000 characters with newlines removed; the queued message keeps
        // the full text.
        if (s.length() > 2000)
        {
            String html = s.substring(0, 2000).replaceAll("\n", "");
            logger.debug("Simulated Message Received on Socket: " + html);
        }
        else
        {
            logger.debug("Simulated Message Received on Socket: " + s);
        }

        try {
            IncomingMessage msg = new IncomingMessage(s);
            incomingQueue.put(msg);
        } catch (InterruptedException e) {

        }

        // A simulated frame counts as server activity, the same as a real one, so it also
        // satisfies the PONG check.
        synchronized (activityLock) {
            lastActivityTime = System.currentTimeMillis();
        }

        signalLoop();
    }
    public static void loadUnitTestFile(String fileNamePrefix, Integer brainId){
        loadUnitTestFile(fileNamePrefix, brainId, null);
    }
    public static void loadUnitTestFile(String fileNamePrefix, Integer brainId, String transactionId){
        // A file that reads as null is skipped silently, apart from whatever the reader itself
        // logs.
        URL fileUrl = InputValidator.getUnitTestFileUrl( fileNamePrefix, brainId );
        String data = InputValidator.readUnitTestFile(fileUrl);
        if (data != null)
        {
            logger.debug("UNITTEST: Used Websocket JSON File for " + fileNamePrefix + " ----- FILE: " + fileUrl);
            sendSimulatedMessage(data, transactionId);
        }
    }
    /**
     * Counts only requests not yet sent; requests awaiting replies in pendingRequests are not
     * included.
     */
    public int getPendingRequestCount(){return outgoingQueue.size();}

    public void signalLoop()
    {
        // The single wake-up used by every producer in this class; it ends whichever waitOnSignal
        // the session thread is blocked in.
        requestSignal.signal();
    }

    public ConnectionState getConnectionState(){return this.connectionState;}
    public String getConnectionId() {return connectionId;}
    public ArrayList<Company> getCompanies() {return companies;}
    public String getLoginCompany() {return loginCompany;}
    public IncidentTags.LoginMethod getLoginMethod() {return loginMethod;}
    public LoginState getLoginState() {return loginState;}

    /**
     * Signalling lets waitForConnectionReady re-check the flag at once instead of after its 20 s
     * or 300 s wait.
     */
    public void setPushDelayed(boolean delay){
        pushDelayed = delay;
        signalLoop();
    }

    public void removeRequest(VORequest request){
        try {
            // Removes the request from both collections; one that is in neither leaves them
            // unchanged.
            outgoingQueue.remove(request);
        }
        catch( UnsupportedOperationException u ){

        }
        try {
            pendingRequests.remove(request);
        }
        catch( UnsupportedOperationException u ){

        }
    }

    /**
     * All four callbacks are posted to the main looper, both from setLoginState's transitions and
     * from the replay in addListener.
     */
    public interface ConnectionListener{
        void onConnectionChanged(boolean status);
        void onLoginErrorReceived(VOLoginErrorProperties props);
        void onLoggedIn();
        void onLoggedOut();
    }
    /**
     * Normally called on the main looper; loginWithCompany's immediate GENERAL error is the one
     * call made on the caller's thread.
     */
    public interface LoginCallback{
        void onLoginError(VOLoginErrorProperties errorProps);
        void onLoginSuccess();
    }


    /**
     * Both broadcasts only wake the session loop. The waits then re-read network and app-active
     * state from ConnectionManager and AppActiveManager themselves.
     */
    private class NetworkReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals("com.quabero.androidclient.service.VOConnectionManager.BROADCAST_NETWORK_STATUS_CHANGED")) {
                logger.debug("BROADCAST_NETWORK_STATUS_CHANGED received.");
                signalLoop();
            } else if (action.equals("com.quabero.androidclient.service.VOAppActiveManager.BROADCAST_APP_ACTIVE_CHANGED")) {
                logger.debug("BROADCAST_APP_ACTIVE_CHANGED received.");
                signalLoop();
            }
        }
    }
}
