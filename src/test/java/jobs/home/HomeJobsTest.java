package jobs.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static start.StandIn.backend;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.quabero.androidclient.HomeScreenDetailActivity;
import com.quabero.androidclient.MaintenanceModeListActivity;
import com.quabero.androidclient.NewFeatureIntroActivity;
import com.quabero.androidclient.QuabeRoActivity;
import com.quabero.androidclient.R;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;

import app.activation.TabConfigStore;
import app.settings.FilterPrefs;
import settings.PreferenceKeys;
import start.Host;
import start.Rest;
import start.SignIn;
import start.StandIn;
import start.Ui;

/**
 * Home screen jobs (jobs B1-B4): the dashboard tiles and the on-call title, a tile that opens the filtered
 * incident list, who is on call now and next, and taking on-call for someone and clearing it again. Expected values are
 * computed from the stand-in's seed (stubs/backend/seed.json): Operations rotates alice, bob daily; Database rotates
 * bob, carol weekly; incident 101 (Database) is triggered, 102 (Operations) acknowledged, 103 resolved.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
    static final long HOUR = 3_600_000L;

    @ClassRule
    public static final StandIn standIn = new StandIn();

    /** Who the seed's rotations put on call at time t. */
    static String opsAt(long t) {
        return ((t - StandIn.rotationStart()) / (24 * HOUR)) % 2 == 0 ? "alice" : "bob";
    }

    static String dbAt(long t) {
        return ((t - StandIn.rotationStart()) / (168 * HOUR)) % 2 == 0 ? "bob" : "carol";
    }

    /** B1: bob's home shows a tile per team with its triggered and acknowledged counts, and whether he is on call. */
    @Test
    public void dashboardShowsTeamCountsAndOnCallTitle() {
        Host host = new Host();
        Activity home = signIn(host, "bob");
        long now = System.currentTimeMillis();
        assertTrue(Host.screen(home), Host.await(() -> Host.screen(home).contains("Database\n1\nTriggered\n0\n"), 20000));
        String screen = Host.screen(home);
        assertTrue(screen, screen.contains("Operations\n0\nTriggered\n1\n"));
        // active incidents: those that paged bob (102 if he had Operations 130 min ago, 101 if he had Database 25 min ago)
        int active = ("bob".equals(opsAt(now - 130 * 60_000L)) ? 1 : 0) + ("bob".equals(dbAt(now - 25 * 60_000L)) ? 1 : 0);
        assertTrue(screen, screen.contains((active == 0 ? "No active incidents" : "Active incidents") + "\n" + active + "\n"));
        boolean onCall = "bob".equals(opsAt(now)) || "bob".equals(dbAt(now));
        assertTrue(screen, screen.contains(onCall ? "You are on call\n" : "You are not on call\n"));
    }

    /** B2: tapping the triggered count of the Database tile opens the incidents tab filtered to that team's triggered incidents. */
    @Test
    public void teamTileOpensItsFilteredIncidents() {
        Host host = new Host();
        Activity first = signIn(host, "bob");
        assertTrue(Host.screen(first), Host.await(() -> Host.screen(first).contains("Database\n1\nTriggered"), 20000));
        // bob opens the app again: its incident tabs are built from the teams and organisation it now knows
        Activity home = host.start(new Intent(Host.app(), QuabeRoActivity.class));
        assertTrue(Host.screen(home), Host.await(() -> Host.screen(home).contains("Database\n1\nTriggered"), 20000));
        View card = (View) Host.text(home.getWindow().getDecorView(), "Database").getParent().getParent();
        card.findViewById(R.id.triggered_container).performClick();
        host.run(1000);
        assertEquals(R.id.nav_incidents, ((BottomNavigationView) home.findViewById(R.id.bottom_nav)).getSelectedItemId());
        assertEquals("Database", FilterPrefs.INSTANCE.getViewMode(Host.app()));
        String config = TabConfigStore.INSTANCE.getConfigJson(Host.app());
        assertTrue(config, config.matches(".*\"teamName\":\"Database\"[^}]*\"stateFilters\":\\[\"UNACKED\"\\].*"));
        // the list shows the Database team's triggered incident only
        assertTrue(Host.screen(home), Host.await(() -> Host.screen(home).contains("#101 Triggered"), 20000));
        assertTrue(Host.screen(home), !Host.screen(home).contains("#102"));
    }

    /** B5: the "what's new" intro shows over the first home screen, titled; once dismissed it is remembered and not shown again. */
    @Test
    public void whatsNewIntroShowsOnce() {
        Host host = new Host();
        Activity home = signIn(host, "bob");
        // it opened on its first slide, under that slide's title
        Activity intro = host.started.stream().map(c -> (Activity) c.get()).filter(a -> a instanceof NewFeatureIntroActivity).findFirst().get();
        assertEquals("New Home Screen", ((android.widget.TextView) intro.findViewById(R.id.title_tv)).getText().toString());
        assertEquals(5L, PreferenceManager.getDefaultSharedPreferences(Host.app()).getLong(PreferenceKeys.INSTANCE.newFeatureIntroSeenKey(), 0));
        int screens = host.started.size();
        host.start(new Intent(Host.app(), QuabeRoActivity.class));
        host.run(500);
        assertEquals(Host.screen(host.current()), screens + 1, host.started.size());
    }

    /**
     * B6: the status bars. Alice (an admin) starts maintenance mode from elsewhere: bob's home shows the maintenance bar,
     * and tapping it opens the maintenance list. An out-of-date app version shows the kill-switch bar, whose button
     * explains it.
     */
    @Test
    public void statusBarsShowMaintenanceAndKillSwitch() throws IOException {
        Host host = new Host();
        String mmId = null;
        backend.company("acme", "warnAppVersion", "999.0");
        try {
            Activity home = signIn(host, "bob");
            String mm = Rest.call("POST", "api/v1/org/acme/maintenancemode/start", "alice", "{\"names\":[],\"purpose\":\"db upgrade\"}");
            mmId = mm.replaceAll("(?s).*\"instanceId\":\"([^\"]+)\".*", "$1");
            assertTrue(Host.screen(home), Host.await(() -> Host.screen(home).contains("maintenance mode is on"), 15000));
            assertTrue(Host.screen(home), Host.screen(home).contains("This app version is out of date. Please update."));
            tap(home, R.id.bar_kill_switch_bt);
            assertTrue(Host.screen(home), Host.await(() -> Host.screen(home).contains("Please update the app soon"), 20000));
            ShadowDialog.getLatestDialog().dismiss();
            tap(home, R.id.bar_maintenance_mode_ll);
            assertTrue(host.runUntil(MaintenanceModeListActivity.class, 20000) instanceof MaintenanceModeListActivity);
        } finally {
            backend.company("acme", "warnAppVersion", null);
            if (mmId != null) Rest.call("PUT", "api/v1/org/acme/maintenancemode/" + mmId + "/end", "alice", "{}");
        }
    }

    /**
     * B6: the phone loses its network: the home screen's bar says "Offline". The network comes back: the app connects
     * and signs in again by itself, and the bar goes.
     */
    @Test
    public void connectivityBarFollowsTheNetwork() {
        Host host = new Host();
        Activity home = signIn(host, "bob");
        android.net.ConnectivityManager manager = (android.net.ConnectivityManager) Host.app().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(manager).setActiveNetworkInfo(null);
        Host.app().sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(Host.screen(home), host.runUntil(() -> Host.screen(home).contains("Offline"), 30000));

        Host.connectWifi();
        Host.app().sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(Host.screen(home), host.runUntil(() -> app.session.SocketManager.getInstance().getLoginState() == app.session.SocketManager.LoginState.LOGGEDIN
                && !Host.screen(home).contains("Offline") && !Host.screen(home).contains("Connecting"), 30000));
    }

    /**
     * B7: alice belongs to Acme and Globex. Signed in to Acme, she taps a push of her Globex account: the app signs her
     * in to Globex and the schedule tab says so; its Change button and the company list take her back to Acme.
     */
    @Test
    public void pushOfAnotherOrganisationSwitchesToIt() throws Exception {
        Host host = new Host();
        signIn(host, "alice");
        java.util.Map<String, String> push = new java.util.HashMap<>();
        push.put("t", "ocon");
        push.put("u", "alice");
        push.put("c", "globex");
        push.put("title", "On call");
        push.put("message", "You are on call");
        start.FirebaseHost.deliver(push);
        android.app.Notification shown = null;
        for (android.service.notification.StatusBarNotification n : ((android.app.NotificationManager) Host.app()
                .getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getActiveNotifications()) shown = n.getNotification();
        shown.contentIntent.send();
        assertTrue(Host.screen(host.current()), host.runUntil(() -> Host.screen(host.current()).contains("Switched to globex"), 30000));
        assertEquals("globex", app.settings.AccountPrefs.INSTANCE.getCompanyId());

        Ui.tap(host.current(), "Change");
        Ui.tap(host.current(), "Acme Corp");
        assertTrue(host.runUntil(() -> "acme".equals(app.settings.AccountPrefs.INSTANCE.getCompanyId()), 30000));
    }

    /**
     * B8: the home screen asks for the notification permission (request code 1000); when the user denies it, a dialog
     * offers the system's notification settings of the app. (Robolectric's package manager reports a permission of the
     * manifest as granted, so the user's answer is handed in as the system hands it to the screen.)
     */
    @Test
    public void deniedNotificationPermissionOffersSettings() {
        Host host = new Host();
        Activity home = signIn(host, "bob");
        home.onRequestPermissionsResult(1000, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(Host.screen(home), Host.screen(home).contains("You did not grant permissions to receive push notifications"));
        Ui.tap(home, "Settings");
        Intent[] started = new Intent[1];
        assertTrue(Host.await(() -> (started[0] = Shadows.shadowOf(Host.app()).getNextStartedActivity()) != null, 20000));
        Intent settings = started[0];
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(Host.app().getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    /**
     * B3 and B4: carol opens who is on call from the on-call tile, takes Operations over from whoever has it, and clears
     * the take again; the stand-in's current takes follow.
     */
    @Test
    public void onCallListTakeAndClear() throws IOException {
        Host host = new Host();
        Activity home = signIn(host, "carol");
        String ops = opsAt(System.currentTimeMillis());
        showOnCallTile(home);
        tap(home, R.id.view_button_on_call);
        Activity detail = host.runUntil(HomeScreenDetailActivity.class, 20000);
        String name = "alice".equals(ops) ? "Alice Archer" : "Bob Baker";
        assertTrue(Host.screen(detail), Host.await(() -> Host.screen(detail).contains(name + "\nOperations : \nOps Primary"), 20000));
        assertTrue(Host.screen(detail), Host.screen(detail).contains("Current On-Call"));

        Ui.tap(detail, "Take");
        assertTrue(Host.screen(detail), Host.await(() -> Host.screen(detail).contains("Take On-Call?"), 20000));
        Ui.tap(detail, "Continue");
        assertTrue(Host.screen(detail), Host.await(() -> Host.screen(detail).contains("You are now on-call for Operations:Ops Primary"), 20000));
        String takes = Rest.call("GET", "api/v2/user/carol/acme/team_next_on_call", "carol", null);
        assertTrue(takes, takes.contains("\"original_user\":\"" + ops + "\",\"override_user\":\"carol\""));
        Ui.tap(detail, "OK");

        assertTrue(Host.screen(detail), Host.await(() -> Host.screen(detail).contains("Clear Take"), 20000));
        Ui.tap(detail, "Clear Take");
        assertTrue(Host.screen(detail), Host.await(() -> Host.screen(detail).contains("Clear Take?"), 20000));
        Ui.tap(detail, "Continue");
        assertTrue(Host.screen(detail), Host.await(() -> Host.screen(detail).contains("is now on-call for Operations:Ops Primary"), 20000));
        takes = Rest.call("GET", "api/v2/user/carol/acme/team_next_on_call", "carol", null);
        assertTrue(takes, takes.contains("\"current_takes\":[]"));
    }

    /** B3: the next on-call list names who takes each of carol's policies next. */
    @Test
    public void nextOnCallList() {
        Host host = new Host();
        Activity home = signIn(host, "carol");
        showOnCallTile(home);
        tap(home, R.id.view_button_next_on_call);
        Activity detail = host.runUntil(HomeScreenDetailActivity.class, 20000);
        long now = System.currentTimeMillis();
        String next = "alice".equals(opsAt(now)) ? "Bob Baker" : "Alice Archer";
        assertTrue(Host.screen(detail), Host.await(() -> Host.screen(detail).contains(next), 20000));
    }

    /** Signs in and returns the home screen, on its home tab. */
    static Activity signIn(Host host, String user) {
        Activity home = SignIn.as(host, user);
        // the app keeps the last page shown: the user taps Home
        ((BottomNavigationView) home.findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.nav_home);
        host.run(300);
        return home;
    }

    /** Scrolls the home tiles down to the on-call tile, as the user would. */
    static void showOnCallTile(Activity home) {
        RecyclerView tiles = home.findViewById(R.id.tile_recycler_view);
        assertTrue(Host.screen(home), Host.await(() -> {
            if (tiles.getAdapter() != null && tiles.getAdapter().getItemCount() >= 5) tiles.scrollToPosition(3);
            View button = home.findViewById(R.id.view_button_next_on_call);
            return button != null && button.isShown();
        }, 20000));
    }

    static void tap(Activity a, int id) {
        assertTrue(Host.screen(a), Host.await(() -> a.findViewById(id) != null && a.findViewById(id).isShown(), 15000));
        a.findViewById(id).performClick();
    }
}
