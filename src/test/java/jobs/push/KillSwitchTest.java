/*
 * Robolectric tests of the app-version kill switch: each sets the company's minAppVersion and
 * warnAppVersion on the backend, signs in through the login screen, and finds the resulting dialog
 * by its fragment tag. A login below the minimum is blocked and offers a store link. A login below
 * only the warning level goes through with a warning bar until the user dismisses it.
 */
package jobs.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static start.StandIn.backend;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.quabero.androidclient.R;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import app.activation.KillSwitchNotifier;
import start.Host;
import start.SignIn;
import start.StandIn;

/** The app-version kill switch (L10): the login reply's MOBILE_VALIDATION blocks the login or warns. */
@RunWith(RobolectricTestRunner.class)
public class KillSwitchTest {
    @ClassRule
    public static final StandIn standIn = new StandIn();

    @After
    public void allowThisVersion() {
        // Minimum "1.0" with no warning level lets the app sign in without a warning.
        backend.company("acme", "minAppVersion", "1.0");
        backend.company("acme", "warnAppVersion", null);
        // Clears the notifier singleton so that an active kill switch does not carry into the next
        // test.
        KillSwitchNotifier.INSTANCE.hideKillSwitch();
    }

    private static View killSwitchDialog(FragmentActivity activity) {
        // Waits up to 20 s for the fragment; on failure the assertion prints the screen.
        Host.await(() -> activity.getSupportFragmentManager().findFragmentByTag("KILL_SWITCH_DIALOG_FRAGMENT_TAG") != null, 20000);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("KILL_SWITCH_DIALOG_FRAGMENT_TAG");
        assertNotNull(Host.screen(activity), dialog);
        return dialog.getView();
    }

    private static String text(View root, int id) {
        return ((android.widget.TextView) root.findViewById(id)).getText().toString();
    }

    /** The app (7.69, 1429) is older than the company's minimum 7.70: the login is blocked, the update offered. */
    @Test
    public void tooOldAppVersionBlocksTheLoginAndOffersTheUpdate() {
        backend.company("acme", "minAppVersion", "7.70");
        Host host = new Host();
        Activity login = SignIn.openLogin(host);
        ((EditText) login.findViewById(R.id.username_et)).setText("bob");
        ((EditText) login.findViewById(R.id.password_et)).setText("bob-pass");
        login.findViewById(R.id.submit_btn).performClick();

        View dialog = killSwitchDialog((FragmentActivity) login);
        assertEquals("App Version Issue", text(dialog, R.id.title_label));
        assertEquals("Please update the app to 7.70 or later", text(dialog, R.id.message_label));
        // No OK button, so the block cannot be dismissed and only the update is offered.
        assertEquals(View.GONE, dialog.findViewById(R.id.ok_btn).getVisibility());
        dialog.findViewById(R.id.update_btn).performClick();
        Intent store = Shadows.shadowOf(login).getNextStartedActivity();
        assertEquals("market://details?id=com.quabero.androidclient", store.getDataString());
        // the login did not go through
        host.run(500);
        // QuabeRoActivity is the main screen that a successful login would open.
        assertFalse(host.current().getClass().getSimpleName(), host.current() instanceof com.quabero.androidclient.QuabeRoActivity);
    }

    /** The app (7.69) meets the minimum 7.69 but is older than 7.70: it signs in and warns until the user ignores it. */
    @Test
    public void oldAppVersionWarnsUntilTheUserIgnoresIt() {
        backend.company("acme", "minAppVersion", "7.69");
        backend.company("acme", "warnAppVersion", "7.70");
        Activity home = SignIn.as(new Host(), "bob");
        String warning = home.getString(R.string.app_version_bar_warning);
        assertTrue(Host.await(() -> Host.screen(home).contains(warning), 20000));

        home.findViewById(R.id.bar_kill_switch_bt).performClick();
        View dialog = killSwitchDialog((FragmentActivity) home);
        assertEquals("Please update the app soon", text(dialog, R.id.message_label));
        // OK ignores the warning, which removes the bar.
        dialog.findViewById(R.id.ok_btn).performClick();
        assertTrue(Host.await(() -> !Host.screen(home).contains(warning), 20000));

        // ignored for this app version: the next login does not warn again
        Activity again = SignIn.as(new Host(), "bob");
        // A condition that is never true simply waits 1000 ms for the second login to settle.
        Host.await(() -> false, 1000);
        assertFalse(KillSwitchNotifier.INSTANCE.getKillSwitchActive());
        assertFalse(Host.screen(again).contains(warning));
    }
}
