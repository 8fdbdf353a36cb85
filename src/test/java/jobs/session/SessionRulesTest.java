package jobs.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.util.Base64;

import com.quabero.androidclient.networking.rest.RestUtil;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import app.common.ConnectionEvent;
import app.common.IncidentTags;
import app.session.SocketManager;
import app.settings.Feature;
import start.Host;
import stubs.backend.Backend;

/** The rules the session rests on: the login replies it refuses, the header REST calls carry, the pings. */
@RunWith(RobolectricTestRunner.class)
public class SessionRulesTest {
    private static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = Backend.start(0);
        System.setProperty("stubs.backend", backend.restUrl());
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Before
    public void launchApp() {
        new Host().launch();
    }

    @Test
    public void wrongPasswordIsRefusedAndNothingIsStored() {
        assertEquals(SocketManager.LoginErrorType.BAD_PASSWORD, SessionJobsTest.login("bob", "wrong", "acme"));

        assertEquals("", SocketManager.getInstance().newLogoutRequest().username);
        assertTrue(SessionJobsTest.column(com.quabero.androidclient.data.DataContract.UsersColumns.CONTENT_URI, "user_id").isEmpty());
    }

    @Test
    public void userOfSeveralCompaniesMustChooseOne() {
        // alice is in acme and globex: without a company the backend asks which one
        assertEquals(SocketManager.LoginErrorType.SELECT_COMPANY, SessionJobsTest.login("alice", "alice-pass", ""));
        assertEquals(2, SocketManager.getInstance().getCompanies().size());
    }

    @Test
    public void expiredTokenEndsTheTokenLogin() {
        AtomicReference<Object> result = new AtomicReference<>();
        SocketManager.getInstance().loginSso("no-such-token", "acme", IncidentTags.LoginMethod.PASSWORD_TOKEN, SessionJobsTest.callback(result));
        Host.await(() -> result.get() != null, 30000);

        assertEquals(SocketManager.LoginErrorType.TOKEN_EXPIRATION, result.get());
    }

    @Test
    public void loginHeaderIsBuiltFromTheStoredSession() {
        SocketManager.LoginRequest session = new SocketManager.LoginRequest(SocketManager.LoginRequest.RequestType.LOGIN);
        session.username = "carol";
        session.password = "carol-pass";
        session.company = "acme";
        session.saveSession();
        assertEquals("Basic " + Base64.encodeToString("carol:carol-pass".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP),
                RestUtil.INSTANCE.getUserAuthenticationCredentials());

        // a password login stores the backend's token, which then takes the place of the password
        assertEquals("ok", SessionJobsTest.login("carol", "carol-pass", "acme"));
        String token = SocketManager.getInstance().newLogoutRequest().ssoToken;
        assertTrue(token.length() > 0);
        assertEquals("Opentoken " + token, RestUtil.INSTANCE.getUserAuthenticationCredentials());
    }

    @Test
    public void missedPongRebuildsTheConnection() {
        // the chaos settings make the backend drop the app's PING, so no PONG comes back
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit()
                .putBoolean(Feature.Companion.getMockEnabledKey(), true)
                .putBoolean(Feature.Companion.getMockDelayEnabledKey(), true)
                .putString(Feature.Companion.getDropOutgoingTypeKey(), "PING")
                .commit();
        assertEquals("ok", SessionJobsTest.login("bob", "bob-pass", "acme"));
        String first = SocketManager.getInstance().getConnectionId();

        // after 20 s without traffic the session pings; 2 s without an answer ends the connection
        assertTrue(Host.await(() -> SocketManager.getInstance().connectionStatus instanceof ConnectionEvent.PongFailure, 70000));
        // and it signs in again on a new socket
        assertTrue(Host.await(() -> SocketManager.getInstance().getLoginState() == SocketManager.LoginState.LOGGEDIN
                && !first.equals(SocketManager.getInstance().getConnectionId()) && !SocketManager.getInstance().getConnectionId().isEmpty(), 30000));
    }
}
