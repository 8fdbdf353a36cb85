/*
 * Checks the rules the socket session keeps, with each test starting from a launched app and the
 * backend of the StandIn class rule. A token login with an unknown token ends in a
 * TOKEN_EXPIRATION error. A backend set to drop the app's PING leads to a PongFailure and then a
 * new login on another connection. An alert-details request completes only on the reply carrying
 * its own alert id, and a next-on-call request the backend refuses fails. Results come back
 * through callbacks, so the tests poll with Host.await or idle the main looper before asserting.
 */
package jobs.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.quabero.androidclient.networking.vomessage.AlertDetailReplyVOMessage;
import com.quabero.androidclient.networking.vomessage.VOAlertDetailsRequest;
import com.quabero.androidclient.networking.vomessage.VOMessage;
import com.quabero.androidclient.networking.vomessage.VORequest;
import com.quabero.androidclient.networking.vomessage.VOTeamNextOnCallRequest;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import app.broadcast.RequestFactory;
import app.common.ConnectionEvent;
import app.common.IncidentTags;
import app.session.SocketManager;
import app.settings.Feature;
import start.Host;
import start.SignIn;
import start.StandIn;

/** The rules the session rests on: an expired token it refuses, the pings. */
@RunWith(RobolectricTestRunner.class)
public class SessionRulesTest {
    /**
     * A class rule is applied once around all tests of the class, not once per test.
     */
    @ClassRule
    public static final StandIn standIn = new StandIn();

    /**
     * Runs before every test, so each one starts from a launched app, as in SessionJobsTest.
     */
    @Before
    public void launchApp() {
        new Host().launch();
    }

    @Test
    public void expiredTokenEndsTheTokenLogin() {
        AtomicReference<Object> result = new AtomicReference<>();
        // The assertion below compares the result with a LoginErrorType, so SignIn.callback puts
        // the failure's error type into the reference.
        SocketManager.getInstance().loginSso("no-such-token", "acme", IncidentTags.LoginMethod.PASSWORD_TOKEN, SignIn.callback(result));
        // The await's outcome is ignored: on timeout the reference stays null and the assertEquals
        // below fails instead.
        Host.await(() -> result.get() != null, 30000);

        assertEquals(SocketManager.LoginErrorType.TOKEN_EXPIRATION, result.get());
    }

    @Test
    public void missedPongRebuildsTheConnection() {
        // the chaos settings make the backend drop the app's PING, so no PONG comes back
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit()
                .putBoolean(Feature.Companion.getMockEnabledKey(), true)
                .putBoolean(Feature.Companion.getMockDelayEnabledKey(), true)
                .putString(Feature.Companion.getDropOutgoingTypeKey(), "PING")
                .commit();
        // The chaos settings are committed before signing in, so the new session starts with its
        // PING already dropped.
        assertEquals("ok", SignIn.login("bob", "bob-pass", "acme"));
        // Kept to tell the rebuilt connection from this one.
        String first = SocketManager.getInstance().getConnectionId();

        // after 20 s without traffic the session pings; 2 s without an answer ends the connection
        assertTrue(Host.await(() -> SocketManager.getInstance().connectionStatus instanceof ConnectionEvent.PongFailure, 70000));
        // and it signs in again on a new socket
        assertTrue(Host.await(() -> SocketManager.getInstance().getLoginState() == SocketManager.LoginState.LOGGEDIN
                && !first.equals(SocketManager.getInstance().getConnectionId()) && !SocketManager.getInstance().getConnectionId().isEmpty(), 30000));
    }

    /**
     * Feeds decoded replies straight into the request's VOWebSocket_processMessage, without a
     * socket, and checks the state returned for each.
     */
    @Test
    public void alertDetailsRequestWaitsForTheReplyOfItsOwnAlert() throws Exception {
        // Holds the message on success or an "error <code>" string on error, so one assertion
        // catches either outcome.
        AtomicReference<Object> details = new AtomicReference<>();
        VOAlertDetailsRequest request = new VOAlertDetailsRequest("a", new VORequest.Callback() {
            @Override
            public void onSuccess(VOMessage message, Object extraData) {
                details.set(message);
            }

            @Override
            public void onError(int code, String description, VOMessage message, Object extraData) {
                details.set("error " + code);
            }

            @Override
            public void onEvent(int message, String description, VOMessage vomessage, Object extraData) {
            }
        });
        // the detail replies as the backend sends them and the session decodes them
        ObjectMapper mapper = RequestFactory.getMapper();
        // Formatted with transaction id, VO_UUID and host suffix: format(reply, "t1", "b", "b")
        // gives TRANSACTION_ID t1, VO_UUID b and host_name web-b.
        String reply = "{\"MESSAGE\":\"ALERT_DETAIL_REPLY_MESSAGE\",\"TRANSACTION_ID\":\"%s\",\"PAYLOAD\":{\"VO_UUID\":\"%s\","
                + "\"STATUS\":\"200\",\"DESCRIPTION\":\"OK\",\"ALERT_DETAILS\":{\"host_name\":\"web-%s\"},\"VO_ALERT_DETAILS\":{}}}";
        VOMessage other = mapper.readValue(String.format(reply, "t1", "b", "b"), AlertDetailReplyVOMessage.class);
        // This reply carries VO_UUID a, the alert id the request was built with.
        VOMessage own = mapper.readValue(String.format(reply, "t2", "a", "a"), AlertDetailReplyVOMessage.class);

        // the reply for another alert leaves it waiting
        assertEquals(VORequest.RequestState.WAITING_FOR_RESPONSE, request.VOWebSocket_processMessage(other, mapper));
        // Runs anything posted to the main looper first, so the null below means no callback was
        // made, not one still queued.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(details.get());

        // its own reply completes it with the details
        assertEquals(VORequest.RequestState.COMPLETE, request.VOWebSocket_processMessage(own, mapper));
        shadowOf(Looper.getMainLooper()).idle();
        // assertSame: the callback receives the very message object that was processed.
        assertSame(own, details.get());
    }

    @Test
    public void nextOnCallRefusedByTheBackendFailsTheRequest() {
        assertEquals("ok", SignIn.login("bob", "bob-pass", "acme"));
        AtomicReference<Object> result = new AtomicReference<>();
        VORequest.Callback callback = new VORequest.Callback() {
            @Override
            public void onSuccess(VOMessage message, Object extraData) {
                result.set("success");
            }

            @Override
            public void onError(int code, String description, VOMessage message, Object extraData) {
                result.set(code);
            }

            @Override
            public void onEvent(int message, String description, VOMessage vomessage, Object extraData) {
            }
        };

        // dave is not in acme: the backend answers the team next on-call of him with 404
        assertEquals(VORequest.RequestState.FAILED, new VOTeamNextOnCallRequest("dave", callback).VOWebSocket_send(RequestFactory.getMapper()));
        // Idled before the check so a callback posted to the main looper has run.
        shadowOf(Looper.getMainLooper()).idle();
        // The callback gets the generic unknown-error code, not the backend's 404.
        assertEquals(VORequest.Companion.getVOREQUEST_ERROR_UNKNOWN(), result.get());
    }
}
