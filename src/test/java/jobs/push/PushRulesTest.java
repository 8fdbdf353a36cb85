package jobs.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static start.StandIn.backend;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.quabero.androidclient.SplashActivity;
import com.quabero.androidclient.networking.notifications.NotificationBroadcastReceiver;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import calendar.DateFormatter;
import start.FirebaseHost;
import start.Host;
import start.Rest;
import start.SignIn;
import start.StandIn;

/** The rules of the push jobs: the look of each kind of push, failed acks, pushes for another user or company. */
@RunWith(RobolectricTestRunner.class)
public class PushRulesTest {
    @ClassRule
    public static final StandIn standIn = new StandIn();

    private static void check(String title, String channel, String text, String... actions) {
        Notification n = Device.withTitle(title);
        assertNotNull(title + " not shown: " + Device.shown(), n);
        assertEquals(title, channel, n.getChannelId());
        if (text != null) assertEquals(title, text, Device.text(n));
        assertEquals(title, Arrays.asList(actions), Device.actions(n));
    }

    @Test
    public void eachKindOfPushShowsOnItsChannelWithItsActions() throws Exception {
        String incident = Rest.alert("database", "db-9");
        String[] paged = Device.paged(backend, incident);
        SignIn.as(new Host(), paged[0]);

        // a page with an observability link: Ack, and Ack & Open
        Map<String, String> page = PushJobsTest.push("pgi", incident, paged, "Page", incident + ": DISK CRITICAL");
        page.put("o11y", "https://o11y.example.test/chart?a=1&amp;b=2");
        FirebaseHost.deliver(page);
        check("Page", "Triggered Incidents", incident + ": DISK CRITICAL", "Ack", "Ack & Open");
        // reroute, snoozable page and conference bridge are incident pushes too
        FirebaseHost.deliver(PushJobsTest.push("rr", incident, paged, "Reroute", "Rerouted " + incident));
        check("Reroute", "Triggered Incidents", "Rerouted " + incident, "Ack");
        FirebaseHost.deliver(PushJobsTest.push("pgis", incident, paged, "Snooze", incident + ": snooze me"));
        check("Snooze", "Triggered Incidents", incident + ": snooze me", "Ack");
        FirebaseHost.deliver(PushJobsTest.push("aj", incident, paged, "Bridge", "Join the bridge for " + incident));
        check("Bridge", "Triggered Incidents", "Join the bridge for " + incident, "Ack");
        // a resolved incident can't be acked
        Map<String, String> resolved = PushJobsTest.push("pgi", incident + "0", paged, "Resolved", "Resolved " + incident);
        resolved.put("phase", "RESOLVED");
        FirebaseHost.deliver(resolved);
        check("Resolved", "Resolved Incidents", "Resolved " + incident);
        // chat and stakeholder pushes carry no ack token, and no actions
        String[] noToken = {paged[0], ""};
        FirebaseHost.deliver(PushJobsTest.push("@", incident, noToken, "Mention", "@" + paged[0] + " see " + incident));
        check("Mention", "@Mentions", "@" + paged[0] + " see " + incident);
        FirebaseHost.deliver(PushJobsTest.push("stakemsg", incident, noToken, "Stakeholders", "Update for stakeholders"));
        check("Stakeholders", "Stakeholder Messages", "Update for stakeholders");
        // on-call changes: the text is made from the user's schedule (GET schedule). The paged user is on call for
        // the database policy now, so the change to on-call shows the shift, the change to off-call finds no next shift
        Map<String, String> on = PushJobsTest.push("ocon", "", noToken, "On call", "You are on call");
        on.remove("is");
        on.put("tp", "Database : DB On-Call");
        FirebaseHost.deliver(on);
        assertTrue(Host.await(() -> Device.text(Device.withTitle("On call")).startsWith("You are on call for Database : DB On-Call, "), 20000));
        check("On call", "On-Call Changes", null);
        Map<String, String> off = PushJobsTest.push("ocoff", "", noToken, "Off call", "You are off call");
        off.remove("is");
        off.put("tp", "Database : DB On-Call");
        FirebaseHost.deliver(off);
        assertTrue(Host.await(() -> Device.text(Device.withTitle("Off call")).equals("You are off call for Database : DB On-Call for the next 30 days"), 20000));
        check("Off call", "Off-Call Changes", null);
        // a call invite ("ti"): the time in the message is shown as a clock time
        Map<String, String> invite = PushJobsTest.push("pgi", incident, paged, "Invite", "Invited at 1700000000000");
        invite.put("ti", "1700000000000");
        FirebaseHost.deliver(invite);
        check("Invite", "Triggered Incidents", "Invited at " + new java.text.SimpleDateFormat("h:mm a").format(new java.util.Date(1700000000000L)), "Ack");
        // the same push over the alternate channel (Pushy) shows the same way
        Intent pushy = new Intent("pushy.me");
        for (Map.Entry<String, String> e : PushJobsTest.push("pgi", incident, paged, "Over Pushy", "Via Pushy").entrySet())
            pushy.putExtra(e.getKey(), e.getValue());
        Host.app().sendBroadcast(pushy);
        check("Over Pushy", "Triggered Incidents", "Via Pushy", "Ack");
        // with the incident preview turned off, a page shows its short summary and no quick actions
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putBoolean(
                app.settings.Feature.Companion.preferenceKey(app.settings.Feature.PNPreviewType.INCIDENT,
                        app.settings.Feature.PreviewPreference.PREVIEW_ENABLED), false).commit();
        FirebaseHost.deliver(PushJobsTest.push("pgi", incident, paged, "No preview", incident + ": quiet"));
        check("No preview", "Triggered Incidents", incident + ": quiet");
        assertNotNull(Device.withTitle("No preview").contentView);
    }

    @Test
    public void failedAckOffersAckAgainAndAckAndOpenOpensTheLink() throws Exception {
        String incident = Rest.alert("database", "db-10");
        String[] paged = Device.paged(backend, incident);
        SignIn.as(new Host(), paged[0]);

        // a token the delivery server does not know: 404, a failure notice with the server's answer that offers Ack again
        FirebaseHost.deliver(PushJobsTest.push("pgi", incident, new String[]{paged[0], "no-such-token"}, "Stale", "stale"));
        assertTrue(Host.await(() -> Device.withTitle("Stale").bigContentView != null, 20000));
        Device.tap(Device.action(Device.withTitle("Stale"), "Ack"));
        check("Ack failed", "Action Failure", null, "Ack");
        assertEquals("Ack failed: (404) {\"result\":\"error\",\"error\":\"Unknown notification\"}", Device.text(Device.withTitle("Ack failed")));

        // "Ack & Open" acks (the success notice is off by default) and opens the link
        Map<String, String> page = PushJobsTest.push("pgi", incident, paged, "Page", incident + ": DISK CRITICAL");
        page.put("o11y", "https://o11y.example.test/chart?a=1&amp;b=2");
        FirebaseHost.deliver(page);
        assertTrue(Host.await(() -> Device.withTitle("Page").bigContentView != null, 20000));
        Device.tap(Device.action(Device.withTitle("Page"), "Ack & Open"));
        Intent opened = Shadows.shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://o11y.example.test/chart?a=1&b=2", opened.getDataString());
        assertTrue(Host.await(() -> Device.withTitleNow("Page") == null, 20000));
    }

    @Test
    public void pushForAnotherUserOrCompanyAsksFirst() throws Exception {
        Host host = new Host();
        SignIn.as(host, "bob");
        String[] forAlice = {"alice", "token"};
        FirebaseHost.deliver(PushJobsTest.push("pgi", "101", forAlice, "For Alice", "101: for alice"));
        Device.tap(Device.withTitle("For Alice").contentIntent);
        assertEquals("LogoutDialogFragment", dialogOver(host, SplashActivity.class));

        host.current().finish();
        // a push that names only a company the user is not signed in to
        Map<String, String> globex = PushJobsTest.push("pgi", "7", new String[]{"", ""}, "Globex page", "7: queue");
        globex.remove("u");
        globex.put("c", "globex");
        FirebaseHost.deliver(globex);
        Device.tap(Device.withTitle("Globex page").contentIntent);
        assertEquals("WrongCompanyDialogFragment", dialogOver(host, SplashActivity.class));
    }

    private static String dialogOver(Host host, Class<? extends Activity> type) {
        String[] found = new String[1];
        long end = System.currentTimeMillis() + 15000;
        while (found[0] == null && System.currentTimeMillis() < end) {
            Activity top = host.run(100);
            if (type.isInstance(top)) {
                androidx.fragment.app.Fragment f = ((FragmentActivity) top).getSupportFragmentManager().findFragmentByTag("user_switch");
                if (f instanceof DialogFragment) found[0] = f.getClass().getSimpleName();
            }
        }
        assertNotNull(Host.screen(host.current()), found[0]);
        return found[0];
    }

    @Test
    public void updateActionClearsTheShadeAndOpensTheStoreAndAlternatePushSkipsTheToken() throws Exception {
        SignIn.as(new Host(), "carol");
        FirebaseHost.deliver(PushJobsTest.push("stakemsg", "102", new String[]{"carol", ""}, "Update", "Update"));
        Device.withTitle("Update");

        Intent update = new Intent("UPDATE_APP_ACTION", Uri.parse("market://details?id=com.quabero.androidclient"));
        new NotificationBroadcastReceiver().onReceive(Host.app(), update);

        assertTrue(Device.shown().isEmpty());
        Intent store = Shadows.shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.quabero.androidclient", store.getDataString());

        // pushes come over Pushy: a new FCM token is not registered
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putBoolean("PREF_KEY_NOTIFICATIONS_USE_ALT_PUSH_TOGGLE", true).commit();
        FirebaseHost.newToken("fcm-token-unused");
        Host.await(() -> false, 1000);
        assertFalse(backend.devices("carol").contains("fcm-token-unused"));
    }
}
