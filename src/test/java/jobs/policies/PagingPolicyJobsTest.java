package jobs.policies;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.quabero.androidclient.PagingPolicyConfigActivity;
import com.quabero.androidclient.PagingPolicyListActivity;
import com.quabero.androidclient.PagingPolicyStepConfigActivity;
import com.quabero.androidclient.PersonalPagingPolicyCreateActivity;
import com.quabero.androidclient.R;
import com.quabero.androidclient.UserProfileActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import adapters.PolicyListAdapter;
import jobs.people.Screens;
import start.Host;
import start.SignIn;
import stubs.backend.Backend;

/** Paging policy jobs (issue 13, G1-G5), from the policies tab of the user's own profile. */
@RunWith(RobolectricTestRunner.class)
public class PagingPolicyJobsTest {
    static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = Backend.start(0);
        System.setProperty("stubs.backend", backend.restUrl());
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    static String policies(String user) {
        return Screens.get(backend.restUrl(), "api/v2/org/acme/profile/" + user + "/paging-policies");
    }

    /** Signs in, opens the own profile from the people tab's menu and selects its paging policies tab. */
    static Activity policiesTab(Host host, String user) {
        Activity home = SignIn.as(host, user);
        ((com.google.android.material.bottomnavigation.BottomNavigationView) home.findViewById(R.id.bottom_nav))
                .setSelectedItemId(R.id.nav_people);
        host.run(500);
        Screens.menu(home, R.id.teams_profile);
        Activity profile = host.runUntil(UserProfileActivity.class, 10000);
        TabLayout tabs = profile.findViewById(R.id.tab_layout);
        assertTrue(Host.await(() -> tabs.getTabCount() == 3, 5000));
        host.run(300);
        tabs.getTabAt(2).select();
        assertTrue(Host.await(() -> profile.findViewById(R.id.custom_edit) != null, 10000));
        return profile;
    }

    /** G1 and G2: the tab shows the primary policy's steps; the user sets step 1 to wait 10 minutes and saves it. */
    @Test
    public void viewAndEditThePrimaryPolicy() {
        Host host = new Host();
        Activity profile = policiesTab(host, "bob");
        assertTrue(Host.screen(profile), Screens.shows(profile, "Push notification"));
        assertTrue(Host.screen(profile), Screens.shows(profile, "Email bob@acme.test"));
        assertTrue(Host.screen(profile), Screens.shows(profile, "No custom paging policies"));

        PagingPolicyConfigActivity config = Screens.open(host, profile.findViewById(R.id.primary_edit), PagingPolicyConfigActivity.class);
        RecyclerView steps = config.findViewById(R.id.paging_policy_rv);
        assertTrue(Host.screen(config), Host.await(() -> steps.getAdapter() != null, 10000));
        Screens.menu(config, R.id.action_edit_policy);
        Screens.tap(config, "Step 1");
        PagingPolicyStepConfigActivity step = (PagingPolicyStepConfigActivity) host.runUntil(PagingPolicyStepConfigActivity.class, 10000);
        ((Spinner) step.findViewById(R.id.time_spinner)).setSelection(2);
        host.run(200);
        Screens.menu(step, R.id.action_edit_policy);
        assertTrue(step.isFinishing());
        Screens.result(config, step);
        Screens.menu(config, R.id.action_edit_policy);
        assertTrue(Host.await(() -> policies("bob").contains("\"nextStepDelay\":10"), 10000));
    }

    static void pickTime(Activity create, int button, int hour) {
        create.findViewById(button).performClick();
        Host.await(() -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog, 5000);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, 0);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

}
