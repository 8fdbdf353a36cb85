package jobs.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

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
    @ClassRule
    public static final StandIn standIn = new StandIn();

    @Before
    public void launchApp() {
        new Host().launch();
    }

    @Test
    public void expiredTokenEndsTheTokenLogin() {
        AtomicReference<Object> result = new AtomicReference<>();
        SocketManager.getInstance().loginSso("no-such-token", "acme", IncidentTags.LoginMethod.PASSWORD_TOKEN, SignIn.callback(result));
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
        assertEquals("ok", SignIn.login("bob", "bob-pass", "acme"));
        String first = SocketManager.getInstance().getConnectionId();

        // after 20 s without traffic the session pings; 2 s without an answer ends the connection
        assertTrue(Host.await(() -> SocketManager.getInstance().connectionStatus instanceof ConnectionEvent.PongFailure, 70000));
        // and it signs in again on a new socket
        assertTrue(Host.await(() -> SocketManager.getInstance().getLoginState() == SocketManager.LoginState.LOGGEDIN
                && !first.equals(SocketManager.getInstance().getConnectionId()) && !SocketManager.getInstance().getConnectionId().isEmpty(), 30000));
    }
}
