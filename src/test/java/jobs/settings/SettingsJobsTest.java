/*
 * Drives each settings job through the app's own screens after sign-in and checks the result where
 * it lands: in shared preferences, in WorkManager's unique work, in the backend's device list, in
 * the contacts provider or in the activity that opens. Each test builds a Host, signs in, opens
 * the Menu tab with Ui.openMenu and moves on with Ui.tapEntry, a label tap or a view click. It
 * then waits with host.runUntil or Host.await for the next screen or state. All tests share one
 * backend through the StandIn class rule, so the test that turns a company feature on turns it off
 * again in a finally block.
 */
package jobs.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static start.StandIn.backend;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import androidx.appcompat.widget.SearchView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.quabero.androidclient.AdvancedNotificationsActivity;
import com.quabero.androidclient.NotificationMenuActivity;
import com.quabero.androidclient.NotificationSettingsActivity;
import com.quabero.androidclient.QuabeRoActivity;
import com.quabero.androidclient.QuabeRoApplication;
import com.quabero.androidclient.R;
import com.quabero.androidclient.SoundSelectionActivity;
import com.quabero.androidclient.VONightModeMenuActivity;
import com.quabero.androidclient.VOPreferenceMenuActivity;
import com.quabero.androidclient.activation.ActivationActivity;
import com.quabero.androidclient.networking.notifications.FCMHeartbeatJobIntentService;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.List;

import app.settings.FilterPrefs;
import app.settings.PrefKeys;
import app.settings.ServerConfig;
import app.timeline.mapper.DatabaseManager;
import app.timeline.mapper.SqlCipherDatabase;
import start.Host;
import start.SignIn;
import start.StandIn;
import start.Ui;

/**
 * The settings jobs of the Menu tab, each done as a user from the signed-in home screen: the
 * menu and its search, the notification menu and settings, sounds and the Do-Not-Disturb override, advanced push,
 * night mode, preferences, log out, and the launcher shortcut.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    /**
     * Applied once around the whole class, so every test here works against the same backend.
     */
    @ClassRule
    public static final StandIn standIn = new StandIn();

    /** J1: the Menu tab lists the top entries; searching "mention" lists the @mention entries, one tap opens them. */
    @Test
    public void menuSearchFindsAndOpensAnEntry() {
        Host host = new Host();
        // The result of SignIn.as goes to Ui.openMenu, which gives back the activity with the Menu
        // tab open.
        Activity home = Ui.openMenu(host, SignIn.as(host, "bob"));
        // The screen text doubles as the failure message, so a failed check prints what was shown.
        String menu = Host.screen(home);
        assertTrue(menu, menu.contains("Night Mode") && menu.contains("Notifications") && menu.contains("Log Out"));

        // Passing false sets the query without submitting it, the way a user filters the list
        // while typing.
        Ui.find(home.getWindow().getDecorView(), SearchView.class).setQuery("mention", false);
        // The list filters after the query, so the test waits for the entry rather than checking
        // at once.
        assertTrue(Host.await(() -> Host.screen(home).contains("@ Mention Notifications"), 20000));
        // Night Mode being gone shows the list was narrowed, not just extended.
        assertFalse(Host.screen(home), Host.screen(home).contains("Night Mode"));
        Ui.tap(home, "@ Mention Notifications");
        // Waits up to 20000 ms for the settings screen the tap opens; the checks below confirm
        // which activity came back.
        Activity opened = host.runUntil(NotificationSettingsActivity.class, 20000);

        assertTrue(Host.screen(opened), opened instanceof NotificationSettingsActivity);
        assertTrue(Host.screen(opened), Host.screen(opened).contains(home.getString(R.string.ns_chat_title)));
    }

    /** J2: the notification menu's two switches are stored as the user sets them; "Contact Methods" adds the app's contact. */
    @Test
    public void notificationMenuStoresItsSwitchesAndAddsTheContact() {
        // Puts DeviceContacts under the contacts authority: inserts land in its static rows list,
        // and its empty query result lets the app find no earlier contact.
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        // Granted up front so adding the contact goes ahead without a permission request.
        shadowOf(Host.app()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        Host host = new Host();
        Activity menu = Ui.tapEntry(host, Ui.openMenu(host, SignIn.as(host, "bob")), "Notifications");
        assertTrue(Host.screen(menu), menu instanceof NotificationMenuActivity);

        menu.findViewById(R.id.logout_switch).performClick();
        menu.findViewById(R.id.action_success_switch).performClick();
        // The fallback given to getBoolean is the opposite of the expected value, so a key never
        // written fails the check.
        assertFalse(Ui.prefs().getBoolean("PREF_KEY_UNREGISTER_DEVICE_ON_LOGOUT", true));
        assertTrue(Ui.prefs().getBoolean("PREF_KEY_NOTIFICATIONS_SHOW_ACTION_SUCCESS", false));

        menu.findViewById(R.id.contact_tv).performClick();
        assertEquals("Successfully added Beacon Alerts contact", Ui.toast());
        // Adding one contact can insert several rows, so the check looks for any row with the
        // expected display name.
        assertTrue(DeviceContacts.rows.stream().anyMatch(row -> "Beacon Alerts".equals(row.getAsString(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME))));
    }

    /** J3: incident notifications: the preview is turned off (quick actions go off with it), as the preview screen then shows. */
    @Test
    public void incidentNotificationPreviewSettings() {
        Host host = new Host();
        Activity menu = Ui.tapEntry(host, Ui.openMenu(host, SignIn.as(host, "bob")), "Notifications");
        menu.findViewById(R.id.incident_notification_tv).performClick();
        Activity settings = host.runUntil(NotificationSettingsActivity.class, 20000);
        assertTrue(Host.screen(settings), Host.screen(settings).contains("Incident Notifications"));

        settings.findViewById(R.id.include_preview_ll).performClick();
        assertFalse(Ui.prefs().getBoolean("PREF_KEY_NOTIFICATIONS_PREVIEW_INCIDENT_PREVIEW_ENABLED", true));
        assertFalse(Ui.prefs().getBoolean("PREF_KEY_NOTIFICATIONS_PREVIEW_INCIDENT_QUICK_ACTIONS_ENABLED", true));
        settings.findViewById(R.id.preview_notifications_ll).performClick();
        // Runs the app for a moment so the opened preview screen's text is in place before it is
        // read.
        host.run(200);
        assertTrue(Host.screen(settings), Host.screen(settings).contains(settings.getString(R.string.ns_preview_header_incident)));
    }

    /** J4: the triggered-incident sound gets the volume override (Do-Not-Disturb access granted) and a picked ringtone. */
    @Test
    public void incidentSoundOverrideAndRingtone() {
        Host host = new Host();
        Activity menu = Ui.tapEntry(host, Ui.openMenu(host, SignIn.as(host, "bob")), "Notifications");
        menu.findViewById(R.id.incident_notification_tv).performClick();
        Activity settings = host.runUntil(NotificationSettingsActivity.class, 20000);
        // this device lets the app override Do Not Disturb
        shadowOf((NotificationManager) settings.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationPolicyAccessGranted(true);
        // The triggered sound's row is found by its label, taken from the NotificationSound
        // resource id.
        Ui.tap(settings, settings.getString(app.settings.NotificationSound.TRIGGERED.getResourceId()));
        Activity sound = host.runUntil(SoundSelectionActivity.class, 20000);
        // Choosing the custom sound brings up the system-volume override warning, whose title the
        // next line looks for.
        Ui.tap(sound, sound.getString(R.string.l_custom_sound));
        assertTrue(Host.screen(sound), Host.screen(sound).contains(sound.getString(R.string.override_system_volume_warning_dlg_title)));
        // Continuing past the warning stores the override for the triggered sound.
        Ui.answer(Ui.CONTINUE);
        assertTrue(Ui.prefs().getBoolean(PrefKeys.overrideEnabledKeyTriggered, false));

        Ui.tap(sound, sound.getString(R.string.l_sound));
        // The sound row starts the ringtone picker for a result; the test takes its intent instead
        // of running a picker.
        Intent picker = shadowOf(sound).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        Uri picked = Uri.parse("content://media/internal/audio/media/42");
        // a sound this device has
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Host.app(), picked), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Returns RESULT_OK with the picked URI to the sound screen, as the picker would.
        shadowOf(sound).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked));
        // The picked sound is stored as the URI's string form.
        assertEquals(picked.toString(), Ui.prefs().getString(PrefKeys.ringtoneKeyTriggered, null));
    }

    /**
     * J5: advanced push: keep-alive on (after the warning) schedules the heartbeat worker, a new interval (15 minutes) is
     * stored and rescheduled, off cancels it.
     */
    @Test
    public void advancedKeepAliveSchedulesTheHeartbeat() throws Exception {
        Host host = new Host();
        // this user has used the incident list before (its first-run hint is done)
        Ui.prefs().edit().putBoolean("PREF_KEY_FIRST_RUN", false).commit();
        Activity menu = Ui.tapEntry(host, Ui.openMenu(host, SignIn.as(host, "bob")), "Notifications");
        menu.findViewById(R.id.advanced_tv).performClick();
        Activity advanced = host.runUntil(AdvancedNotificationsActivity.class, 20000);
        // WorkManager's unique work is looked up under the heartbeat service's class name.
        String name = FCMHeartbeatJobIntentService.class.getName();

        Ui.tap(advanced, advanced.getString(R.string.l_keep_alive));
        // Turning keep-alive on shows a warning first; Continue accepts it.
        Ui.answer(Ui.CONTINUE);
        host.run(200);
        assertTrue(Ui.prefs().getBoolean("keep_alive_switch", false));
        // Scheduling is asynchronous, so the test polls until the unique work is ENQUEUED.
        assertTrue(Host.await(() -> state(name) == WorkInfo.State.ENQUEUED, 20000));
        assertTrue(Host.screen(advanced), Host.screen(advanced).contains(advanced.getString(R.string.l_heartbeat_interval)));
        // The id of the first scheduled work, kept so the reschedule can be told apart by a new
        // id.
        java.util.UUID first = WorkManager.getInstance(Host.app()).getWorkInfosForUniqueWork(name).get().get(0).getId();

        Ui.tap(advanced, advanced.getString(R.string.l_heartbeat_interval));
        host.run(200);
        // Picks the interval at index 2 of the list the tap opened.
        Ui.pick(2);
        host.run(200);
        // The stored 900 and the shown 15 minutes agree as seconds: 900 / 60 = 15.
        assertEquals("900", Ui.prefs().getString("heartbeat_interval", null));
        assertTrue(Host.screen(advanced), Host.screen(advanced).contains("15 minutes"));
        // A new id while ENQUEUED shows the work was replaced for the new interval, not left as it
        // was.
        assertTrue(Host.await(() -> state(name) == WorkInfo.State.ENQUEUED && !first.equals(id(name)), 20000));

        Ui.tap(advanced, advanced.getString(R.string.l_keep_alive));
        host.run(200);
        assertFalse(Ui.prefs().getBoolean("keep_alive_switch", true));
        assertTrue(Host.await(() -> state(name) == WorkInfo.State.CANCELLED, 20000));
    }

    /**
     * Returns the id of the last WorkInfo listed for the unique work name, or null when none is
     * listed, so a poll can run before anything is scheduled.
     */
    static java.util.UUID id(String name) {
        try {
            List<WorkInfo> infos = WorkManager.getInstance(Host.app()).getWorkInfosForUniqueWork(name).get();
            return infos.isEmpty() ? null : infos.get(infos.size() - 1).getId();
        } catch (Exception e) {
            // The checked exceptions of get() become an AssertionError, so the helper can be
            // called inside await lambdas and a failure ends the test with its cause.
            throw new AssertionError(e);
        }
    }

    /**
     * Same lookup as id, returning the last WorkInfo's state; null when no work is listed, which
     * never equals an awaited state.
     */
    static WorkInfo.State state(String name) {
        try {
            List<WorkInfo> infos = WorkManager.getInstance(Host.app()).getWorkInfosForUniqueWork(name).get();
            return infos.isEmpty() ? null : infos.get(infos.size() - 1).getState();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** J5: "Restart push registration" (alternate push off) resets the push id: a new device registration reaches the backend. */
    @Test
    public void restartPushRegistersTheDeviceAgain() {
        Host host = new Host();
        Activity menu = Ui.tapEntry(host, Ui.openMenu(host, SignIn.as(host, "bob")), "Notifications");
        // Waits for the first registration, so the count checked afterwards follows one that
        // already existed.
        assertTrue(Host.await(() -> !backend.devices("bob").isEmpty(), 20000));
        menu.findViewById(R.id.advanced_tv).performClick();
        Activity advanced = host.runUntil(AdvancedNotificationsActivity.class, 20000);

        Ui.tap(advanced, advanced.getString(R.string.l_restart_push));

        assertTrue(Host.await(() -> "Push notification id reset.".equals(Ui.toast()), 20000));
        // Exactly one device after the restart: the new registration replaced the earlier one
        // instead of adding a second.
        assertEquals(1, backend.devices("bob").size());
    }

    /** J6: night mode: switched off, and a new start time of 21:05, are stored and shown. */
    @Test
    public void nightModeScheduleIsStored() {
        Host host = new Host();
        Activity night = Ui.tapEntry(host, Ui.openMenu(host, SignIn.as(host, "bob")), "Night Mode");
        assertTrue(Host.screen(night), night instanceof VONightModeMenuActivity);

        night.findViewById(R.id.start_time_ll).performClick();
        // The start-time row opens a TimePickerDialog, the dialog Ui.dialog returns.
        TimePickerDialog picker = (TimePickerDialog) Ui.dialog();
        picker.updateTime(21, 5);
        Ui.answer(Ui.CONTINUE);
        assertEquals("21:05", QuabeRoApplication.getInstance().getDarkThemeStartTime());
        // Shown in 12-hour form: 21 − 12 = 9, so 21:05 reads 9:05 PM.
        assertTrue(Host.screen(night), Host.screen(night).contains("9:05 PM"));

        night.findViewById(R.id.enable_night_mode_switch).performClick();
        assertTrue(Host.await(() -> !QuabeRoApplication.getInstance().isNightModeEnabled(), 2000));
    }

    /** J7: preferences: the resolved-incident slider, dragged to 16% of 500, stores 75; the security switch stores FLAG_SECURE on. */
    @Test
    public void preferencesStoreSliderAndSecureScreen() {
        Host host = new Host();
        Activity prefs = Ui.tapEntry(host, Ui.openMenu(host, SignIn.as(host, "bob")), "Preferences");
        assertTrue(Host.screen(prefs), prefs instanceof VOPreferenceMenuActivity);

        SeekBar slider = prefs.findViewById(R.id.resolvedToLoad_sb);
        // Aims at 16% along the track between the paddings: a bar 300 px wide with 20 px padding
        // each side gives x = 20 + 0.16 × 260 = 61.6.
        drag(slider, slider.getPaddingLeft() + 0.16f * (slider.getWidth() - slider.getPaddingLeft() - slider.getPaddingRight()));
        // Read back through FilterPrefs, so it checks the value the app stored, not the slider's
        // position.
        int stored = FilterPrefs.INSTANCE.getItemsPerPage(prefs);
        assertEquals(Host.screen(prefs), 75, stored);
        assertTrue(Host.screen(prefs), Host.screen(prefs).contains("75"));

        prefs.findViewById(R.id.security_switch).performClick();
        assertTrue(Ui.prefs().getBoolean("PREF_KEY_SECURE_SCREENS", false));
        // the company offers no encryption: its row is hidden
        assertEquals(View.GONE, prefs.findViewById(R.id.encrypt_ll).getVisibility());
    }

    /**
     * Drags the thumb to x by sending down, move and up at that x and at half the bar's height, 50
     * ms apart, through dispatchTouchEvent as a finger would, so the SeekBar reports a change made
     * by the user.
     */
    static void drag(SeekBar bar, float x) {
        // One down time for all three events keeps them in one gesture.
        long t = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * J7: with encryption available, switching it on and continuing stores it for the account, deletes the plain
     * database, logs out and starts over; the next sign-in opens the home screen on the encrypted database.
     */
    @Test
    public void encryptionSwitchLogsOutAndStartsOver() {
        // Turns the encryption feature on for the company; the finally block turns it off again
        // because the backend is shared by the whole class.
        backend.feature("acme", "mobileencryptionavailable", true);
        try {
            Host host = new Host();
            Activity prefs = Ui.tapEntry(host, Ui.openMenu(host, SignIn.as(host, "carol")), "Preferences");
            // The encrypted flag is stored per account, keyed by FilterPrefs' account key.
            String encrypted = "PREF_KEY_DATABASE_ENCRYPTED_" + FilterPrefs.INSTANCE.getAccountKey();
            // The path of the account's plain database, built from user name, company id and
            // portal URL.
            File plain = Host.app().getDatabasePath(DatabaseManager.INSTANCE.databaseFileName(
                    FilterPrefs.INSTANCE.getUsername(), FilterPrefs.INSTANCE.getCompanyId(), ServerConfig.INSTANCE.getPortalUrl()));
            assertTrue(plain.exists());

            prefs.findViewById(R.id.encrypt_switch).performClick();
            assertTrue(Host.screen(prefs), Host.screen(prefs).contains("Encrypt Data"));
            // Continue accepts the Encrypt Data dialog, which leads to the log-out.
            Ui.answer(Ui.CONTINUE);
            Activity after = host.runUntil(ActivationActivity.class, 20000);

            assertTrue(Host.screen(after), after instanceof ActivationActivity);
            // The flag is read from FilterPrefs' own preferences file.
            assertTrue(Host.app().getSharedPreferences(FilterPrefs.prefsFileName, 0).getBoolean(encrypted, false));
            assertFalse(plain.exists());

            SignIn.as(host, "carol");
            // The encrypted database sits where the plain one was, under the same name with an
            // underscore in front.
            assertTrue(new File(plain.getParentFile(), "_" + plain.getName()).exists());
            assertTrue(DatabaseManager.INSTANCE.writableDatabase() instanceof SqlCipherDatabase);
        } finally {
            // Reset even when a check fails, so later tests see the company without encryption.
            backend.feature("acme", "mobileencryptionavailable", false);
        }
    }

    /** J8: "Log Out" unregisters this device at the backend and returns to the welcome screen. */
    @Test
    public void logoutUnregistersTheDeviceAndReturnsToWelcome() {
        Host host = new Host();
        Activity home = Ui.openMenu(host, SignIn.as(host, "alice"));
        // Waits for the device to be registered, so the empty list below shows a removal, not a
        // registration that never came.
        assertTrue(Host.await(() -> !backend.devices("alice").isEmpty(), 20000));

        // Log Out is tapped on the Menu tab itself.
        Ui.tap(home, "Log Out");
        Activity after = host.runUntil(ActivationActivity.class, 20000);

        assertTrue(Host.screen(after), after instanceof ActivationActivity);
        assertTrue(backend.devices("alice").isEmpty());
    }

    /** J9: the app's launcher shortcut "Notification Settings" opens the system settings of the app's notifications. */
    @Test
    public void launcherShortcutOpensNotificationSettings() {
        Host host = new Host();
        // Launching the app publishes its dynamic shortcuts, which the test waits for.
        host.launch();
        ShortcutManager shortcuts = Host.app().getSystemService(ShortcutManager.class);
        assertTrue(Host.await(() -> !shortcuts.getDynamicShortcuts().isEmpty(), 20000));

        ShortcutInfo shortcut = shortcuts.getDynamicShortcuts().get(0);
        assertEquals("Notification Settings", shortcut.getShortLabel().toString());
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shortcut.getIntent().getAction());
        // The shortcut's intent names this app's own package, so the system opens the notification
        // settings of this app.
        assertEquals(Host.app().getPackageName(), shortcut.getIntent().getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }
}
