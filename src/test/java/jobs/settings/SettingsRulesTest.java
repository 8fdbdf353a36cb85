package jobs.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static start.StandIn.backend;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.work.WorkInfo;

import com.quabero.androidclient.AdvancedNotificationsActivity;
import com.quabero.androidclient.NotificationMenuActivity;
import com.quabero.androidclient.NotificationSettingsActivity;
import com.quabero.androidclient.QuabeRoApplication;
import com.quabero.androidclient.R;
import com.quabero.androidclient.SoundSelectionActivity;
import com.quabero.androidclient.activation.ActivationActivity;
import com.quabero.androidclient.networking.notifications.FCMHeartbeatJobIntentService;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.settings.PrefKeys;
import start.Host;
import start.SignIn;
import start.StandIn;
import start.Ui;

/** The rules the settings jobs rest on: the branches of logout, search, previews, the overrides and the warnings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest {
    @ClassRule
    public static final StandIn standIn = new StandIn();

    /** With "Notify me when logged out" on, logout leaves the device registered; the app still goes back to welcome. */
    @Test
    public void logoutKeepsTheDeviceWhenNotificationsStayOn() {
        Host host = new Host();
        Activity menu = Ui.tapEntry(host, Ui.openMenu(host, SignIn.as(host, "bob")), "Notifications");
        assertTrue(Host.await(() -> !backend.devices("bob").isEmpty(), 20000));
        menu.findViewById(R.id.logout_switch).performClick();
        menu.finish();
        Activity home = host.run(300);

        Ui.tap(home, "Log Out");
        Activity after = host.runUntil(ActivationActivity.class, 20000);

        assertTrue(Host.screen(after), after instanceof ActivationActivity);
        assertEquals(1, backend.devices("bob").size());
    }

    /** A search that matches no entry shows one row saying so, which opens nothing. */
    @Test
    public void searchWithoutMatchSaysSo() {
        Host host = new Host();
        Activity home = Ui.openMenu(host, SignIn.as(host, "bob"));

        Ui.find(home.getWindow().getDecorView(), SearchView.class).setQuery("zebra", false);
        assertTrue(Host.await(() -> Host.screen(home).contains("No results found for \"zebra\""), 20000));
        Ui.tap(home, "No results found for \"zebra\"");
        assertSame(Host.screen(host.current()), home, host.run(200));
    }

    /**
     * Schedule notifications have no quick actions (the row is hidden and stored off); for incidents, turning the
     * preview off dims quick actions, and turning it back on leaves them off.
     */
    @Test
    public void previewAndQuickActionRules() {
        Host host = new Host();
        Activity menu = Ui.tapEntry(host, Ui.openMenu(host, SignIn.as(host, "bob")), "Notifications");
        menu.findViewById(R.id.schedule_notification_tv).performClick();
        Activity schedule = host.runUntil(NotificationSettingsActivity.class, 20000);
        assertEquals(View.GONE, schedule.findViewById(R.id.quick_actions_ll).getVisibility());
        assertFalse(Ui.prefs().getBoolean("PREF_KEY_NOTIFICATIONS_PREVIEW_SCHEDULE_QUICK_ACTIONS_ENABLED", true));
        schedule.finish();
        host.run(200);

        menu.findViewById(R.id.incident_notification_tv).performClick();
        Activity incident = host.runUntil(NotificationSettingsActivity.class, 20000);
        incident.findViewById(R.id.include_preview_ll).performClick();
        assertFalse(incident.findViewById(R.id.quick_actions_ll).isEnabled());
        incident.findViewById(R.id.include_preview_ll).performClick();

        assertTrue(Ui.prefs().getBoolean("PREF_KEY_NOTIFICATIONS_PREVIEW_INCIDENT_PREVIEW_ENABLED", false));
        assertFalse(Ui.prefs().getBoolean("PREF_KEY_NOTIFICATIONS_PREVIEW_INCIDENT_QUICK_ACTIONS_ENABLED", true));
        assertTrue(incident.findViewById(R.id.quick_actions_ll).isEnabled());
    }

    /**
     * J4: without Do-Not-Disturb access the override first asks for that access; cancelled, nothing is stored and the
     * switch stays off; continued, the system's Do-Not-Disturb access settings open.
     */
    @Test
    public void overrideWithoutDndAccessAsksFirst() {
        // the device's settings app has the Do-Not-Disturb access screen
        ResolveInfo access = new ResolveInfo();
        access.activityInfo = new ActivityInfo();
        access.activityInfo.packageName = "com.android.settings";
        access.activityInfo.name = "com.android.settings.Settings$ZenAccessSettingsActivity";
        shadowOf(Host.app().getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS), access);
        Host host = new Host();
        Activity menu = Ui.tapEntry(host, Ui.openMenu(host, SignIn.as(host, "bob")), "Notifications");
        menu.findViewById(R.id.mention_notification_tv).performClick();
        Activity mention = host.runUntil(NotificationSettingsActivity.class, 20000);
        Ui.tap(mention, mention.getString(app.settings.NotificationSound.MENTIONS.getResourceId()));
        Activity sound = host.runUntil(SoundSelectionActivity.class, 20000);

        Ui.tap(sound, sound.getString(R.string.l_custom_sound));
        assertTrue(Host.screen(sound), Host.screen(sound).contains(sound.getString(R.string.permission_explanation_modify_do_not_disturb_dlg_title)));
        Ui.answer(Ui.CANCEL);

        assertFalse(Ui.prefs().getBoolean(PrefKeys.overrideEnabledKeyMentions, false));
        assertFalse(Ui.find(sound.getWindow().getDecorView(), androidx.appcompat.widget.SwitchCompat.class).isChecked());

        Ui.tap(sound, sound.getString(R.string.l_custom_sound));
        Ui.answer(Ui.CONTINUE);
        Intent opened = shadowOf(sound).getNextStartedActivity();
        assertNotNull(Ui.toast(), opened);
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, opened.getAction());
    }

    /** Cancelling the keep-alive warning leaves the switch off and schedules nothing. */
    @Test
    public void keepAliveWarningCancelled() {
        Host host = new Host();
        Activity menu = Ui.tapEntry(host, Ui.openMenu(host, SignIn.as(host, "bob")), "Notifications");
        menu.findViewById(R.id.advanced_tv).performClick();
        Activity advanced = host.runUntil(AdvancedNotificationsActivity.class, 20000);
        // (WorkManager keeps its work across tests in this process: compare with what was there)
        java.util.UUID before = SettingsJobsTest.id(FCMHeartbeatJobIntentService.class.getName());

        Ui.tap(advanced, advanced.getString(R.string.l_keep_alive));
        Ui.answer(Ui.CANCEL);
        host.run(200);

        assertFalse(Ui.prefs().getBoolean("keep_alive_switch", false));
        assertEquals(before, SettingsJobsTest.id(FCMHeartbeatJobIntentService.class.getName()));
        assertTrue(Host.screen(advanced), Host.screen(advanced).contains(advanced.getString(R.string.l_reset_push_id)));
    }

    /** Until the incident list has run once, a new heartbeat interval is shown but the heartbeat is not rescheduled. */
    @Test
    public void heartbeatIntervalWaitsForTheFirstRun() {
        Host host = new Host();
        Activity menu = Ui.tapEntry(host, Ui.openMenu(host, SignIn.as(host, "bob")), "Notifications");
        menu.findViewById(R.id.advanced_tv).performClick();
        Activity advanced = host.runUntil(AdvancedNotificationsActivity.class, 20000);
        Ui.tap(advanced, advanced.getString(R.string.l_keep_alive));
        Ui.answer(Ui.CONTINUE);
        host.run(200);
        String name = FCMHeartbeatJobIntentService.class.getName();
        assertTrue(Host.await(() -> SettingsJobsTest.state(name) == WorkInfo.State.ENQUEUED, 20000));
        java.util.UUID scheduled = SettingsJobsTest.id(name);

        Ui.tap(advanced, advanced.getString(R.string.l_heartbeat_interval));
        host.run(200);
        Ui.pick(3);
        host.run(200);

        assertTrue(Host.screen(advanced), Host.screen(advanced).contains("30 minutes"));
        assertEquals(scheduled, SettingsJobsTest.id(name));
    }

    /** A night-mode end time of 6:09 is stored as "6:09" (minutes keep two digits) and shown as 6:09 AM. */
    @Test
    public void nightModeTimeKeepsTwoDigitMinutes() {
        Host host = new Host();
        Activity night = Ui.tapEntry(host, Ui.openMenu(host, SignIn.as(host, "bob")), "Night Mode");

        night.findViewById(R.id.end_time_ll).performClick();
        ((TimePickerDialog) Ui.dialog()).updateTime(6, 9);
        Ui.answer(Ui.CONTINUE);

        assertEquals("6:09", QuabeRoApplication.getInstance().getDarkThemeEndTime());
        assertTrue(Host.screen(night), Host.screen(night).contains("6:09 AM"));
    }
}
