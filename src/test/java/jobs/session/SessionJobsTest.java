package jobs.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.net.Uri;

import com.quabero.androidclient.data.DataContract;
import com.quabero.androidclient.networking.rest.RestUtil;
import com.quabero.androidclient.networking.rest.TeamsService;
import com.quabero.androidclient.networking.rest.json.Team;
import com.quabero.androidclient.networking.vomessage.VOLoginErrorProperties;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import app.common.IncidentTags;
import app.session.SocketManager;
import retrofit2.Response;
import start.Host;
import stubs.backend.Backend;

/**
 * The app's connection to its backend (issue 6): the app's own SocketManager signs in to the backend stand-in, the
 * replies land in the provider's tables, REST calls carry the session, and the session keeps itself alive.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest {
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
        // the launcher screen makes the app active, which the session waits for
        new Host().launch();
    }

    /** Signs in as the given user; returns "ok" or the error the SocketManager reported. */
    static Object login(String user, String password, String company) {
        AtomicReference<Object> result = new AtomicReference<>();
        SocketManager.getInstance().login(user, password, company, callback(result));
        Host.await(() -> result.get() != null, 30000);
        return result.get();
    }

    static SocketManager.LoginCallback callback(AtomicReference<Object> result) {
        return new SocketManager.LoginCallback() {
            @Override
            public void onLoginError(VOLoginErrorProperties errorProps) {
                result.set(errorProps.getLoginError());
            }

            @Override
            public void onLoginSuccess() {
                result.set("ok");
            }
        };
    }

    static List<String> column(Uri uri, String column) {
        List<String> values = new ArrayList<>();
        try (Cursor c = Host.app().getContentResolver().query(uri, null, null, null, null)) {
            while (c.moveToNext()) values.add(c.getString(c.getColumnIndexOrThrow(column)));
        }
        return values;
    }

    @Test
    public void passwordLoginStoresUsersIncidentsAndOnCall() {
        assertEquals("ok", login("bob", "bob-pass", "acme"));

        assertEquals(SocketManager.LoginState.LOGGEDIN, SocketManager.getInstance().getLoginState());
        // USER_VERSION_LIST asked for the users, USER_LIST_REPLY stored them
        Host.await(() -> column(DataContract.UsersColumns.CONTENT_URI, "first_name").contains("Carol"), 20000);
        assertEquals(new TreeSet<>(Arrays.asList("alice", "bob", "carol")),
                new TreeSet<>(column(DataContract.UsersColumns.CONTENT_URI, "user_id")));
        assertTrue(column(DataContract.UsersColumns.CONTENT_URI, "first_name").contains("Carol"));
        // SYSTEM_INCIDENT_STATE: the open incidents of acme
        assertTrue(column(DataContract.EntitiesColumns.CONTENT_URI, "incident_name").containsAll(Arrays.asList("101", "102")));
        // ONCALL_LIST: one on-call user per policy
        assertEquals(new TreeSet<>(Arrays.asList("Ops Primary", "DB On-Call")),
                new TreeSet<>(column(DataContract.OnCallListColumns.CONTENT_URI, "policy_name")));
        // GROUP_LIST: the teams
        assertTrue(column(DataContract.GroupsColumns.GROUPS_URI, "name").containsAll(Arrays.asList("Operations", "Database")));
    }

    @Test
    public void restCallWithTheSessionReturnsTheBackendsTeams() throws Exception {
        assertEquals("ok", login("alice", "alice-pass", "acme"));

        TeamsService teams = app.activation.RestClient.INSTANCE.createRetrofit().create(TeamsService.class);
        Response<List<Team>> response = teams.getTeamsWithPolicies(RestUtil.INSTANCE.getUserAuthenticationCredentials(), "acme").execute();

        assertEquals(200, response.code());
        List<String> names = new ArrayList<>();
        for (Team t : response.body()) names.add(t.getName() + ":" + t.getPolicies().get(0).getName());
        assertEquals(Arrays.asList("Operations:Ops Primary", "Database:DB On-Call"), names);
    }

    @Test
    public void tokenLoginSignsInWithTheStoredToken() {
        assertEquals("ok", login("bob", "bob-pass", "acme"));
        SocketManager.LoginRequest stored = SocketManager.getInstance().newLogoutRequest();
        assertEquals(IncidentTags.LoginMethod.PASSWORD_TOKEN, stored.loginMethod);

        AtomicReference<Object> result = new AtomicReference<>();
        SocketManager.getInstance().loginSso(stored.ssoToken, stored.company, stored.loginMethod, callback(result));
        Host.await(() -> result.get() != null, 30000);

        assertEquals("ok", result.get());
        assertEquals("bob", SocketManager.getInstance().newLogoutRequest().username);
    }

    @Test
    public void sessionReconnectsAfterTheNetworkChanges() {
        assertEquals("ok", login("bob", "bob-pass", "acme"));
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
