package jobs.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.quabero.androidclient.networking.vomessage.VOLoginErrorProperties;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

import app.session.SocketManager;
import start.Host;
import start.SignIn;
import start.StandIn;

/** The app's connection to its backend: signed in to the backend stand-in, the session keeps itself alive. */
@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest {
    @ClassRule
    public static final StandIn standIn = new StandIn();

    @Before
    public void launchApp() {
        // the launcher screen makes the app active, which the session waits for
        new Host().launch();
    }

    @Test
    public void sessionReconnectsAfterTheNetworkChanges() {
        assertEquals("ok", SignIn.login("bob", "bob-pass", "acme"));
        AtomicInteger loggedIn = new AtomicInteger();
        SocketManager.getInstance().addListener(new SocketManager.ConnectionListener() {
            public void onConnectionChanged(boolean status) { }
            public void onLoginErrorReceived(VOLoginErrorProperties props) { }
            public void onLoggedIn() { loggedIn.incrementAndGet(); }
            public void onLoggedOut() { }
        });
        assertTrue(Host.await(() -> loggedIn.get() == 1, 20000)); // the current state, replayed
        String first = SocketManager.getInstance().getConnectionId();

        SocketManager.getInstance().reauthenticate();

        // the session is torn down and signs in again with the stored token on a new socket
        assertTrue(Host.await(() -> loggedIn.get() == 2, 30000));
        assertNotEquals(first, SocketManager.getInstance().getConnectionId());
        assertEquals(SocketManager.LoginState.LOGGEDIN, SocketManager.getInstance().getLoginState());
    }
}
