package jobs.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static start.StandIn.backend;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.quabero.androidclient.IncidentDetailActivity;
import com.quabero.androidclient.QuabeRoActivity;
import com.quabero.androidclient.networking.notifications.FCMHeartbeatJobIntentService;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import settings.PreferenceKeys;
import start.FirebaseHost;
import start.Host;
import start.Rest;
import start.SignIn;
import start.StandIn;

/**
 * Pushes (L1-L7): a push from Firebase reaches the app's messaging service as Google Play services hands it
 * over; the notification it shows, its actions and a tap on it go through the app's receivers and SplashActivity to the
 * backend stand-in's delivery server and the app's screens.
 */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {
    @ClassRule
    public static final StandIn standIn = new StandIn();

    /** The data of a push about an incident, as the backend sends it to the paged user's device. */
    static Map<String, String> push(String type, String incident, String[] paged, String title, String message) {
        Map<String, String> data = new HashMap<>();
        data.put("t", type);
        data.put("is", incident);
        data.put("a", paged[1]);
        data.put("u", paged[0]);
        data.put("c", "acme");
        data.put("title", title);
        data.put("message", message);
        return data;
    }

    @Test
    public void incidentPushShowsAndItsAckActionAcksTheIncident() throws Exception {
        String incident = Rest.alert("database", "db-7");
        String[] paged = Device.paged(backend, incident);
        SignIn.as(new Host(), paged[0]);
        // the user has turned on the notices of actions that went through
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit()
                .putBoolean(PreferenceKeys.INSTANCE.getShowSuccessNotificationsKey(), true).commit();

        FirebaseHost.deliver(push("pgi", incident, paged, "Incident #" + incident, incident + ": DISK CRITICAL on db-7"));

        Notification page = Device.withTitle("Incident #" + incident);
        assertNotNull(Device.shown().toString(), page);
        assertEquals("Triggered Incidents", page.getChannelId());
        assertEquals(incident + ": DISK CRITICAL on db-7", Device.text(page));
        assertEquals(Collections.singletonList("Ack"), Device.actions(page));
        // the preview: the incident's card, from GET incidents/push, replaces the expanded view
        assertTrue(Host.await(() -> Device.withTitle("Incident #" + incident).bigContentView != null, 20000));

        Device.tap(Device.action(page, "Ack"));

        // GET mobile/notification/{token}/ack on the delivery server acked it: the page's notification is replaced by
        // the notice of the ack
        Notification notice = Device.withTitle("Acked Successfully");
        assertNotNull(Device.shown().toString(), notice);
        assertEquals("Action Success", notice.getChannelId());
        assertEquals("Acked Successfully #" + incident + " ", Device.text(notice));
        assertEquals(1, Device.shown().size());
    }

    /** Pushes: the notice of an ack, tapped with the app in recents, opens the home screen when the push named no incident. */
    @Test
    public void tappingTheAckNoticeOfAPushWithoutIncidentsOpensHome() throws Exception {
        String incident = Rest.alert("database", "db-13");
        String[] paged = Device.paged(backend, incident);
        Host host = new Host();
        Activity home = SignIn.as(host, paged[0]);
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit()
                .putBoolean(PreferenceKeys.INSTANCE.getShowSuccessNotificationsKey(), true).commit();
        Map<String, String> page = push("pgi", incident, paged, "No ids", "DISK CRITICAL on db-13");
        page.remove("is");
        FirebaseHost.deliver(page);
        Device.tap(Device.action(Device.withTitle("No ids"), "Ack"));
        Notification notice = Device.withTitle("Acked Successfully");
        assertNotNull(Device.shown().toString(), notice);

        Device.tap(notice.contentIntent);
        // SplashActivity, told the link comes from the shade, opens the main screen anew
        assertTrue(Host.screen(host.current()), host.runUntil(() -> host.current() instanceof QuabeRoActivity && host.current() != home, 15000));
    }

    @Test
    public void tappingAPushOpensTheIncidentAndDismissingItRemovesIt() throws Exception {
        String incident = Rest.alert("database", "db-8");
        String[] paged = Device.paged(backend, incident);
        Host host = new Host();
        SignIn.as(host, paged[0]);

        FirebaseHost.deliver(push("pgi", incident, paged, "Incident #" + incident, incident + ": DISK CRITICAL on db-8"));
        Notification page = Device.withTitle("Incident #" + incident);
        Device.tap(page.contentIntent);

        // SplashActivity routes the link by its type: one incident of a page opens its details
        Activity details = host.runUntil(IncidentDetailActivity.class, 15000);
        assertTrue(Host.screen(details), details instanceof IncidentDetailActivity);
        assertEquals(incident, details.getIntent().getStringExtra("com.quabero.androidclient.IncidentDetailActivity.INCIDENT_NAME_ID"));
        assertFalse(details.getIntent().getBooleanExtra("INCIDENT_REROUTE_KEY", true));

        // an @mention of the incident opens its timeline at the sequence of the message (hex)
        Map<String, String> mention = push("@", incident, new String[]{paged[0], ""}, "Mention", "@" + paged[0] + " look at this");
        mention.put("s", "1f");
        FirebaseHost.deliver(mention);
        Device.tap(Device.withTitle("Mention").contentIntent);
        details.finish();
        Activity timeline = host.runUntil(IncidentDetailActivity.class, 15000);
        assertTrue(Host.screen(timeline), timeline != details && timeline instanceof IncidentDetailActivity);
        assertEquals(31L, timeline.getIntent().getLongExtra("com.quabero.androidclient.IncidentDetailActivity.SCROLL_TO_SEQUENCE", 0));

        // swiping a notification away (before its incident card came): NOTIFICATION_CLEARED removes it under its id,
        // and the card that comes later does not bring it back
        FirebaseHost.deliver(push("pgi", incident, paged, "Again #" + incident, incident + ": still critical"));
        Notification again = Device.withTitleNow("Again #" + incident);
        int before = Device.shown().size();
        Device.tap(again.deleteIntent);
        assertTrue(Host.await(() -> Device.shown().size() == before - 1 && Device.withTitleNow("Again #" + incident) == null, 20000));
        FirebaseHost.deliver(push("rr", incident, paged, "Later #" + incident, incident + ": rerouted"));
        assertTrue(Host.await(() -> Device.withTitle("Later #" + incident).bigContentView != null, 20000));
        assertNull(Device.shown().toString(), Device.withTitleNow("Again #" + incident));
    }

    @Test
    public void stakeholderPushOpensTheIncidentOnItsStakeholderMessages() throws Exception {
        Host host = new Host();
        SignIn.as(host, "carol");
        FirebaseHost.deliver(push("stakemsg", "102", new String[]{"carol", ""}, "Checkout errors", "Some checkouts fail; we are on it."));
        Device.tap(Device.withTitle("Checkout errors").contentIntent);

        // SplashActivity's "stakemsg" route: the incident opens on its stakeholders tab
        Activity details = host.runUntil(IncidentDetailActivity.class, 15000);
        assertTrue(Host.screen(details), details instanceof IncidentDetailActivity);
        assertTrue(Host.screen(details), Host.await(() -> Host.screen(details).contains("Some checkouts fail; we are on it."), 20000));
        assertEquals(4, ((com.google.android.material.tabs.TabLayout) details.findViewById(com.quabero.androidclient.R.id.tabs)).getSelectedTabPosition());
    }

    @Test
    public void snoozeButtonOfTheCardSnoozesTheIncidentUntilThePickedTime() throws Exception {
        String incident = Rest.alert("database", "db-12");
        String[] paged = Device.paged(backend, incident);
        Host host = new Host();
        SignIn.as(host, paged[0]);
        // a page that may be snoozed: its card shows Snooze
        FirebaseHost.deliver(push("pgis", incident, paged, "Snooze #" + incident, incident + ": DISK CRITICAL on db-12"));
        assertTrue(Host.await(() -> Device.withTitle("Snooze #" + incident).bigContentView != null, 20000));
        android.view.View card = Device.withTitle("Snooze #" + incident).bigContentView.apply(Host.app(), new android.widget.FrameLayout(Host.app()));
        android.view.View snooze = card.findViewById(com.quabero.androidclient.R.id.snooze_button);
        assertEquals(android.view.View.VISIBLE, snooze.getVisibility());
        snooze.performClick();

        // SplashActivity's "s" route opens the snooze screen; the user picks a time two hours on, at half past
        Activity screen = host.runUntil(com.quabero.androidclient.SnoozeConfigurationActivity.class, 20000);
        assertTrue(Host.screen(screen), screen instanceof com.quabero.androidclient.SnoozeConfigurationActivity);
        java.util.Calendar at = java.util.Calendar.getInstance();
        at.add(java.util.Calendar.HOUR_OF_DAY, 2);
        at.set(java.util.Calendar.MINUTE, 30);
        at.set(java.util.Calendar.SECOND, 0);
        if (at.getTimeInMillis() < System.currentTimeMillis()) at.add(java.util.Calendar.DATE, 1);
        android.widget.TimePicker picker = screen.findViewById(com.quabero.androidclient.R.id.snooze_timepicker);
        picker.setHour(at.get(java.util.Calendar.HOUR_OF_DAY));
        picker.setMinute(30);
        screen.findViewById(com.quabero.androidclient.R.id.submit_btn).performClick();

        // POST mobile/notification/{token}/snooze: the stand-in holds the incident snoozed until then
        long until = at.getTimeInMillis() / 1000 * 1000;
        java.util.function.LongSupplier snoozed = () -> {
            String stored = jobs.incidents.Incidents.field(backend, incident, "snoozed");
            return stored.matches("\\d+") ? Long.parseLong(stored) : 0;
        };
        assertTrue(backend.incidents("acme"), Host.await(() -> snoozed.getAsLong() / 1000 * 1000 == until, 20000));
        assertTrue(Host.await(screen::isFinishing, 20000));
        assertNotNull(Host.text(ShadowToast.getLatestToast().getView(), "OK, successfully Snoozed incident from the notification."));
    }

    @Test
    public void privateChatPushTellsWhoWroteWhat() throws Exception {
        Host host = new Host();
        SignIn.as(host, "bob");
        Map<String, String> chat = new HashMap<>();
        chat.put("t", "pc");
        chat.put("r", "alice;bob");
        chat.put("u", "bob");
        chat.put("c", "acme");
        chat.put("title", "alice");
        chat.put("message", "are you on it?");
        FirebaseHost.deliver(chat);
        Notification message = Device.withTitle("alice");
        assertNotNull(Device.shown().toString(), message);

        Device.tap(message.contentIntent);

        // SplashActivity's "pc" route: the room without the user is the one who wrote; the main screen tells that
        // direct messages are gone and shows the message
        assertTrue(host.runUntil(() -> Host.screen(host.current()).contains("Direct Messaging No Longer Available"), 20000));
        assertTrue(Host.screen(host.current()), Host.screen(host.current()).contains("Message from alice:are you on it?"));
    }

    @Test
    public void ackActionOfTheActionsReceiverAcksAndToastsTheResult() throws Exception {
        String incident = Rest.alert("database", "db-11");
        String[] paged = Device.paged(backend, incident);
        new Host();
        // the user taps Ack: ACTION_ACK with the push's token reaches the app's actions receiver, which acks through
        // the delivery server (GET mobile/notification/{token}/ack) and tells the count
        String ack = "com.quabero.androidclient.service.notifications.ACTION_ACK";
        String token = "com.quabero.androidclient.service.notifications.INCIDENT_TOKEN";
        Host.app().sendBroadcast(new Intent(ack).setPackage(Host.app().getPackageName()).putExtra(token, paged[1]));
        String acked = "OK, successfully ACK'ed 1 incident(s) from the notification.";
        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()), Host.await(() -> acked.equals(ShadowToast.getTextOfLatestToast()), 20000));
        // a token the delivery server does not know: the failure is told
        Host.app().sendBroadcast(new Intent(ack).setPackage(Host.app().getPackageName()).putExtra(token, "no-such-token"));
        String failed = "Failed to ACK incidents from the notification...";
        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()), Host.await(() -> failed.equals(ShadowToast.getTextOfLatestToast()), 20000));
    }

    @Test
    public void newTokenRegistersTheDeviceAndTheHeartbeatIsScheduled() {
        // the app has run before on this phone (its first-run tip is done), and the user picked a heartbeat every 30
        // minutes in the advanced settings (stored as its list value, in seconds): the session's start schedules it
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putBoolean("PREF_KEY_FIRST_RUN", false)
                .putString("heartbeat_interval", "1800").commit();
        SignIn.as(new Host(), "carol");

        FirebaseHost.newToken("fcm-token-of-carol");

        // DEVICE_REGISTER_REQUEST_MESSAGE with the new token
        assertTrue(backend.devices("carol").toString(), Host.await(() -> backend.devices("carol").contains("fcm-token-of-carol"), 20000));

        // the session's start schedules the heartbeat: WorkManager (configured by the application) holds the periodic
        // worker under its unique name, every 30 minutes (the system's job scheduler runs it)
        String name = FCMHeartbeatJobIntentService.class.getName();
        assertTrue(Host.await(() -> {
            try {
                java.util.List<WorkInfo> infos = WorkManager.getInstance(Host.app()).getWorkInfosForUniqueWork(name).get();
                return !infos.isEmpty() && infos.get(0).getState() == WorkInfo.State.ENQUEUED
                        && infos.get(0).getPeriodicityInfo().getRepeatIntervalMillis()
                        == java.util.concurrent.TimeUnit.MINUTES.toMillis(30);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, 20000));
    }
}
