/*
 * Robolectric tests that drive the paging-policy screens reached from the policies tab of a
 * signed-in user's own profile, and check each outcome in the JSON that the paging-policies REST
 * endpoint returns for that user. Each test builds a Host, gets the profile through policiesTab,
 * then steps through list, config and step activities with the Ui helpers. A child step activity's
 * result is handed back to its parent with Ui.result before the parent's menu action saves. Saved
 * changes are polled with Host.await, since the screens write asynchronously.
 */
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

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import adapters.PolicyListAdapter;
import start.Host;
import start.Rest;
import start.SignIn;
import start.StandIn;
import start.Ui;

/** Paging policy jobs (G1-G5), from the policies tab of the user's own profile. */
@RunWith(RobolectricTestRunner.class)
public class PagingPolicyJobsTest {
    /** A fresh stand-in for each test: what one test changes is not in another\'s way. */
    @Rule
    public final StandIn standIn = new StandIn();

    /**
     * Returns the raw response body; callers match substrings such as "nextStepDelay":10, so they
     * depend on the body's exact spacing and key order.
     */
    static String policies(String user) {
        return Rest.get("api/v2/org/acme/profile/" + user + "/paging-policies");
    }

    /** Signs in, opens the own profile from the people tab's menu and selects its paging policies tab. */
    static Activity policiesTab(Host host, String user) {
        Activity home = SignIn.as(host, user);
        ((com.google.android.material.bottomnavigation.BottomNavigationView) home.findViewById(R.id.bottom_nav))
                .setSelectedItemId(R.id.nav_people);
        // Gives the people tab time to show before its menu is used.
        host.run(500);
        Ui.menu(home, R.id.teams_profile);
        Activity profile = host.runUntil(UserProfileActivity.class, 20000);
        TabLayout tabs = profile.findViewById(R.id.tab_layout);
        // Tab index 2 is selected below, so the test waits until all three tabs exist.
        assertTrue(Host.await(() -> tabs.getTabCount() == 3, 20000));
        host.run(300);
        tabs.getTabAt(2).select();
        // The custom policies edit button appearing is the sign that the policies tab has loaded.
        assertTrue(Host.await(() -> profile.findViewById(R.id.custom_edit) != null, 20000));
        return profile;
    }

    /** G1 and G2: the tab shows the primary policy's steps; the user sets step 1 to wait 10 minutes and saves it. */
    @Test
    public void viewAndEditThePrimaryPolicy() {
        Host host = new Host();
        Activity profile = policiesTab(host, "bob");
        assertTrue(Host.screen(profile), Ui.shows(profile, "Push notification"));
        assertTrue(Host.screen(profile), Ui.shows(profile, "Email bob@acme.test"));
        assertTrue(Host.screen(profile), Ui.shows(profile, "No custom paging policies"));

        PagingPolicyConfigActivity config = Ui.open(host, profile.findViewById(R.id.primary_edit), PagingPolicyConfigActivity.class);
        RecyclerView steps = config.findViewById(R.id.paging_policy_rv);
        // The step list must have its adapter before the edit menu and the tap on "Step 1" can act
        // on it.
        assertTrue(Host.screen(config), Host.await(() -> steps.getAdapter() != null, 20000));
        Ui.menu(config, R.id.action_edit_policy);
        Ui.tap(config, "Step 1");
        PagingPolicyStepConfigActivity step = (PagingPolicyStepConfigActivity) host.runUntil(PagingPolicyStepConfigActivity.class, 20000);
        ((Spinner) step.findViewById(R.id.time_spinner)).setSelection(2);
        // Lets the spinner's selection reach the activity; the assertion below ties position 2 to
        // a 10-minute nextStepDelay.
        host.run(200);
        // The step screen's menu action closes it, which the next line checks.
        Ui.menu(step, R.id.action_edit_policy);
        assertTrue(step.isFinishing());
        // Hands the step's result to the config screen so that the save sends the edited delay.
        Ui.result(config, step);
        // The same menu item is used again; only after this does the REST body show the new delay.
        Ui.menu(config, R.id.action_edit_policy);
        assertTrue(Host.await(() -> policies("bob").contains("\"nextStepDelay\":10"), 20000));
    }

    /** G3: the user creates a policy "Nights" for Mondays 22:00-06:00 with a push step; the stand-in keeps it, in the device's time zone. */
    @Test
    public void createACustomPolicy() {
        Host host = new Host();
        Activity profile = policiesTab(host, "alice");
        PagingPolicyListActivity list = Ui.open(host, profile.findViewById(R.id.custom_edit), PagingPolicyListActivity.class);
        assertTrue(Host.screen(list), Ui.shows(list, "No custom paging policies"));
        PersonalPagingPolicyCreateActivity create = Ui.open(host, list.findViewById(R.id.add_policy_fab),
                PersonalPagingPolicyCreateActivity.class);
        assertTrue(Ui.shows(create, "Create Step"));
        ((EditText) create.findViewById(R.id.policy_name_et)).setText("Nights");
        create.findViewById(R.id.monday_tb).performClick();
        // Start 22 and end 6 give a window that crosses midnight; they are saved zero-padded as
        // "22:00" and "06:00".
        pickTime(create, R.id.start_time_btn, 22);
        pickTime(create, R.id.end_time_btn, 6);
        create.findViewById(R.id.add_step_btn).performClick();
        PagingPolicyStepConfigActivity step = (PagingPolicyStepConfigActivity) host.runUntil(PagingPolicyStepConfigActivity.class, 20000);
        // The step is saved with its defaults, which the create screen then lists as "Step 1".
        host.run(200);
        Ui.menu(step, R.id.action_edit_policy);
        Ui.result(create, step);
        assertTrue(Host.screen(create), Ui.shows(create, "Step 1"));
        Ui.menu(create, R.id.action_save);
        // The body is read only once the create screen has closed after its save.
        assertTrue(Host.await(create::isFinishing, 20000));
        String saved = policies("alice");
        assertTrue(saved, saved.contains("\"policyName\":\"Nights\""));
        assertTrue(saved, saved.contains("\"startAt\":\"22:00\""));
        assertTrue(saved, saved.contains("\"endAt\":\"06:00\""));
        // the time-zone picker was left alone: the device's zone
        assertTrue(saved, saved.contains("\"timeZone\":\"" + java.util.TimeZone.getDefault().getID() + "\""));
    }

    /**
     * Taps the button, waits for a TimePickerDialog to be the latest dialog, sets the hour with
     * minute 0 and confirms it.
     */
    static void pickTime(Activity create, int button, int hour) {
        create.findViewById(button).performClick();
        Host.await(() -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog, 20000);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, 0);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** G4 and G5: with two custom policies, the user drags the second above the first, then deletes one by its swipe button. */
    @Test
    public void reorderAndDeleteCustomPolicies() {
        Host host = new Host();
        Activity profile = policiesTab(host, "carol");
        for (String name : new String[]{"Days", "Weekends"}) {
            // Adds both policies directly through REST after the tab has loaded, so the list
            // screen opened next is what shows them.
            Rest.call("POST", "api/v2/org/acme/profile/carol/paging-policies", null,
                    "{\"policyName\":\"" + name + "\",\"policySteps\":[{\"nextStepDelay\":5,\"notifications\":[{\"notificationType\":\"push\"}]}],"
                            + "\"policyTimeMask\":{\"timeMaskType\":\"daily\",\"mon\":true,\"startAt\":\"08:00\",\"endAt\":\"18:00\",\"timeZone\":\"UTC\"}}");
        }
        PagingPolicyListActivity list = Ui.open(host, profile.findViewById(R.id.custom_edit), PagingPolicyListActivity.class);
        assertTrue(Host.screen(list), Ui.shows(list, "Weekends"));
        RecyclerView rows = list.findViewById(R.id.list);
        ((PolicyListAdapter) rows.getAdapter()).moveItem(1, 0);
        // (?s) lets .* span line breaks; the pattern needs the weekends entry ranked 1 to come
        // before the days entry ranked 2.
        assertTrue(Host.await(() -> policies("carol").matches("(?s).*\"weekends\",\"policyRank\":1.*\"days\",\"policyRank\":2.*"), 20000));

        ((android.view.View) Host.find(list, "Weekends").getParent().getParent()).findViewById(R.id.bottom_wrapper_right).performClick();
        // Confirms the delete dialog.
        Ui.answer(Ui.CONTINUE);
        assertTrue(Host.await(() -> !policies("carol").contains("\"policyName\":\"Weekends\""), 20000));
        // Both the backend and the list on screen must drop the deleted policy.
        assertTrue(Host.screen(list), Host.await(() -> !Host.screen(list).contains("Weekends"), 20000));
    }

    /** G1: a custom policy for Monday to Saturday lists its days, Saturday among them, on the policies tab (not "M - F"). */
    @Test
    public void mondayToSaturdayPolicyListsItsDays() {
        // Posted before the sign-in, so the policies tab loads it on its first fetch.
        Rest.call("POST", "api/v2/org/acme/profile/alice/paging-policies", "alice",
                "{\"policyName\":\"Six days\",\"policySteps\":[{\"nextStepDelay\":5,\"notifications\":[{\"notificationType\":\"push\"}]}],"
                        + "\"policyTimeMask\":{\"timeMaskType\":\"daily\",\"mon\":true,\"tue\":true,\"wed\":true,\"thur\":true,\"fri\":true,"
                        + "\"sat\":true,\"sun\":false,\"startAt\":\"08:00\",\"endAt\":\"18:00\",\"timeZone\":\"UTC\"}}");
        Activity profile = policiesTab(new Host(), "alice");
        assertTrue(Host.screen(profile), Ui.shows(profile, "Six days"));
        // Each of the six day names must appear.
        assertTrue(Host.screen(profile), Ui.shows(profile, "Monday, Tuesday, Wednesday, Thursday, Friday, Saturday"));
    }
}
