package jobs.people;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static start.StandIn.backend;

import android.app.Activity;
import android.widget.EditText;
import android.widget.Spinner;

import com.quabero.androidclient.ContactMethodActivity;
import com.quabero.androidclient.R;
import com.quabero.androidclient.UserLinkedAccountsEditActivity;
import com.quabero.androidclient.UserProfileActivity;
import com.quabero.androidclient.UserProfileEditActivity;
import com.quabero.androidclient.UserTeamsEditActivity;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import start.Host;
import start.Rest;
import start.StandIn;
import start.Ui;

/**
 * Profile jobs (jobs E6-E10): test a contact method, edit a name, a team role, linked accounts and the
 * contact methods, from the profile that the people tab's menu opens.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {
    @ClassRule
    public static final StandIn standIn = new StandIn();

    /** Signs in, opens the people tab and picks "Profile" of its menu: the user's own profile. */
    static Activity ownProfile(Host host, String user) {
        Activity home = PeopleJobsTest.peopleTab(host, user);
        Ui.menu(home, R.id.teams_profile);
        Activity profile = host.runUntil(UserProfileActivity.class, 20000);
        assertTrue(Host.screen(profile), profile instanceof UserProfileActivity);
        return profile;
    }

    /** E6: on the own profile, the email row's sheet sends a test email: a toast says so and the stand-in sent it. */
    @Test
    public void testEmailFromTheProfile() {
        Host host = new Host();
        Activity profile = ownProfile(host, "bob");
        Ui.tap(profile, "bob@acme.test");
        Ui.tap(profile, "Test email");
        assertTrue(Ui.toasted("Test sent"));
        assertTrue(backend.outbox("bob").toString(), backend.outbox("bob").contains("test email bob@acme.test"));
    }

    /** E7: the user changes the first name on the edit screen and saves: the stand-in keeps the new name. */
    @Test
    public void editOwnName() {
        Host host = new Host();
        Activity profile = ownProfile(host, "bob");
        UserProfileEditActivity edit = Ui.open(host, profile.findViewById(R.id.edit_profile_btn), UserProfileEditActivity.class);
        EditText first = edit.findViewById(R.id.user_first_name_et);
        assertTrue(Host.await(() -> "Bob".contentEquals(first.getText()), 20000));
        first.setText("Robert");
        edit.findViewById(R.id.save_profile_btn).performClick();
        assertTrue(Host.await(edit::isFinishing, 20000));
        assertTrue(Rest.get("api/v2/org/acme/users/bob").contains("\"firstName\":\"Robert\""));
    }

    /** E8 and E7 (role): an admin makes Carol a team admin of Database, then a plain user of the organisation. */
    @Test
    public void adminChangesCarolsRoles() {
        Host host = new Host();
        Activity home = PeopleJobsTest.peopleTab(host, "alice");
        home.findViewById(R.id.users_show_all_filter_rb).performClick();
        Ui.tap(home, "Carol Chen");
        Activity profile = host.runUntil(UserProfileActivity.class, 20000);
        UserTeamsEditActivity teams = Ui.open(host, profile.findViewById(R.id.edit_teams_btn), UserTeamsEditActivity.class);
        Ui.tap(teams, "Database");
        assertTrue(Host.screen(teams), Ui.shows(teams, "Update"));
        Spinner role = (Spinner) Host.find(teams, "Update").getRootView().findViewById(R.id.user_role_spinner);
        role.setSelection(1);
        Ui.tap(teams, "Update");
        assertTrue(teams.findViewById(R.id.save_teams_btn).isEnabled());
        teams.findViewById(R.id.save_teams_btn).performClick();
        assertTrue(Host.await(teams::isFinishing, 20000));
        assertTrue(Rest.get("api/v2/org/acme/users/carol").contains("\"teamSlug\":\"db\""));

        UserProfileEditActivity edit = Ui.open(host, profile.findViewById(R.id.edit_profile_btn), UserProfileEditActivity.class);
        Spinner orgRole = edit.findViewById(R.id.user_role_spinner);
        assertTrue(Host.await(() -> orgRole.getSelectedItemPosition() == 1, 20000));
        orgRole.setSelection(2);
        Host.await(() -> edit.findViewById(R.id.save_profile_btn).isEnabled(), 20000);
        edit.findViewById(R.id.save_profile_btn).performClick();
        assertTrue(Host.await(edit::isFinishing, 20000));
        assertTrue(Rest.get("api/v2/org/acme/users/carol").contains("\"roles\":[\"user\""));
    }

    /** E9: the own profile lists the linked GitHub account; the user removes it on the edit screen and saves. */
    @Test
    public void unlinkALinkedAccount() {
        Host host = new Host();
        Activity profile = ownProfile(host, "alice");
        assertTrue(Host.screen(profile), Ui.shows(profile, "alice-gh"));
        UserLinkedAccountsEditActivity accounts = Ui.open(host, profile.findViewById(R.id.edit_linked_accounts_btn),
                UserLinkedAccountsEditActivity.class);
        assertTrue(Host.screen(accounts), Ui.shows(accounts, "alice-gh"));
        removeRow(accounts, "alice-gh");
        assertTrue(Host.screen(accounts), Ui.shows(accounts, "No linked accounts"));
        accounts.findViewById(R.id.save_linked_accounts_btn).performClick();
        assertTrue(Host.await(accounts::isFinishing, 20000));
        assertTrue(Rest.get("api/v1/org/acme/profile/linked")
                .contains("\"serviceSlug\":\"github\",\"serviceName\":\"GitHub\",\"linkedUsername\":\"\""));
        assertTrue(host.runUntil(UserProfileActivity.class, 20000) == profile);
        assertTrue(Host.screen(profile), Ui.shows(profile, "No linked accounts"));
        assertFalse(Host.screen(profile), Host.screen(profile).contains("alice-gh"));
    }

    /** E9 error: the link is already gone at the server when the user saves: the screen says so and reloads the list. */
    @Test
    public void unlinkOfAnAccountTheServerNoLongerHas() {
        Host host = new Host();
        Activity profile = ownProfile(host, "bob");
        assertTrue(Host.screen(profile), Ui.shows(profile, "*******pple"));
        UserLinkedAccountsEditActivity accounts = Ui.open(host, profile.findViewById(R.id.edit_linked_accounts_btn),
                UserLinkedAccountsEditActivity.class);
        assertTrue(Host.screen(accounts), Ui.shows(accounts, "*******pple"));
        Rest.call("DELETE", "api/v1/org/acme/profile/linked/apple/bob.apple", null, null);
        removeRow(accounts, "*******pple");
        accounts.findViewById(R.id.save_linked_accounts_btn).performClick();
        assertTrue(Ui.toasted("The account could not be unlinked."));
        assertTrue(Host.screen(accounts), Ui.shows(accounts, "No such linked account"));
        assertFalse(accounts.isFinishing());
        assertFalse(accounts.findViewById(R.id.save_linked_accounts_btn).isEnabled());
    }

    /** Taps the remove button of the linked-account row that shows the text. */
    static void removeRow(Activity accounts, String text) {
        ((android.view.View) Host.find(accounts, text).getParent().getParent()).findViewById(R.id.remove_btn).performClick();
    }

    /** E10: the user adds a phone number, verifies it with the code the stand-in sent, then deletes it. */
    @Test
    public void addVerifyAndDeleteAContactMethod() {
        Host host = new Host();
        Activity profile = ownProfile(host, "bob");
        ContactMethodActivity methods = Ui.open(host, profile.findViewById(R.id.edit_contacts_btn), ContactMethodActivity.class);
        assertTrue(Host.screen(methods), Ui.shows(methods, "+15550101"));
        addMethod(methods, "Home", "+15550123");
        assertTrue(Host.screen(methods), Ui.shows(methods, "+15550123"));
        Ui.tap(methods, "Verify");
        EditText code = awaitCodeField(methods);
        code.setText(lastCode("bob"));
        Ui.tap(methods, "Verify");
        assertTrue(Host.await(() -> Rest.get("api/v1/org/acme/profile/bob/methods")
                .contains("\"value\":\"+15550123\",\"id\":" + idOf("+15550123") + ",\"verified\":\"verified\""), 10000));

        Ui.tap(methods, "+15550123");
        Ui.tap(methods, "Delete");
        assertTrue(Host.await(() -> !Rest.get("api/v1/org/acme/profile/bob/methods").contains("+15550123"), 20000));
    }

    static void addMethod(Activity methods, String label, String value) {
        methods.findViewById(R.id.add_fab).performClick();
        assertTrue(Host.await(() -> Host.find(methods, "Save") != null, 20000));
        android.view.View dialog = Host.find(methods, "Save").getRootView();
        ((EditText) dialog.findViewById(R.id.cm_name_et)).setText(label);
        ((EditText) dialog.findViewById(R.id.cm_value_et)).setText(value);
        dialog.findViewById(R.id.cm_pos_btn).performClick();
    }

    static EditText awaitCodeField(Activity methods) {
        assertTrue(Host.screen(methods), Host.await(() -> Host.find(methods, "I did not get a code") != null, 20000));
        return Host.find(methods, "I did not get a code").getRootView().findViewById(R.id.code_value_et);
    }

    /** The code in the last "code NNNN value" message the stand-in sent to the user. */
    static String lastCode(String user) {
        List<String> out = backend.outbox(user);
        for (int i = out.size() - 1; i >= 0; i--) if (out.get(i).startsWith("code ")) return out.get(i).split(" ")[1];
        throw new AssertionError("no code sent: " + out);
    }

    static String idOf(String value) {
        String methods = Rest.get("api/v1/org/acme/profile/bob/methods");
        int at = methods.indexOf("\"value\":\"" + value + "\",\"id\":");
        String rest = methods.substring(at + ("\"value\":\"" + value + "\",\"id\":").length());
        return rest.substring(0, rest.indexOf(','));
    }
}
