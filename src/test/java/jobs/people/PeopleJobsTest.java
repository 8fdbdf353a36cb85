package jobs.people;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.android.material.tabs.TabLayout;
import com.quabero.androidclient.QuabeRoActivity;
import com.quabero.androidclient.R;
import com.quabero.androidclient.TeamActivity;
import com.quabero.androidclient.UserProfileActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import start.Host;
import start.Rest;
import start.SignIn;
import start.StandIn;
import start.Ui;

/**
 * People, teams and profile jobs (jobs E1-E5): the people and teams tabs, a team's screen and a user's
 * profile with its contact sheet.
 */
@RunWith(RobolectricTestRunner.class)
public class PeopleJobsTest {
    @ClassRule
    public static final StandIn standIn = new StandIn();

    /** Signs in and taps the people tab of the bottom bar. */
    static Activity peopleTab(Host host, String user) {
        Activity home = SignIn.as(host, user);
        ((BottomNavigationView) home.findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.nav_people);
        host.run(500);
        return home;
    }

    /** E1: the people tab lists the organisation's users; tapping one opens that user's profile. */
    @Test
    public void peopleTabListsUsersAndOpensAProfile() {
        Host host = new Host();
        Activity home = peopleTab(host, "bob");
        home.findViewById(R.id.users_show_all_filter_rb).performClick();
        assertTrue(Host.screen(home), Ui.shows(home, "Carol Chen"));
        Ui.tap(home, "Carol Chen");
        Activity profile = host.runUntil(UserProfileActivity.class, 20000);
        assertTrue(Host.screen(profile), Ui.shows(profile, "Carol Chen"));
    }

    /**
     * E1's filter and search: carol picks "On call" from the filter button: the list keeps only who the stand-in has on
     * call now; a search for "bak" shows Bob Baker alone, one for "zzz" nobody.
     */
    @Test
    public void onCallFilterAndSearchNarrowTheList() {
        Host host = new Host();
        Activity home = peopleTab(host, "carol");
        java.util.Set<String> onCall = new java.util.HashSet<>();
        for (com.google.gson.JsonElement team : com.google.gson.JsonParser.parseString(Rest.get(
                "api/v2/user/carol/acme/team_next_on_call")).getAsJsonObject().getAsJsonArray("team_shifts")) {
            for (com.google.gson.JsonElement shifts : team.getAsJsonObject().getAsJsonArray("shifts")) {
                for (com.google.gson.JsonElement now : shifts.getAsJsonObject().getAsJsonArray("current_on_call_shifts")) {
                    onCall.add(now.getAsJsonObject().get("first_name").getAsString() + " " + now.getAsJsonObject().get("last_name").getAsString());
                }
            }
        }
        java.util.List<String> all = java.util.List.of("Alice Archer", "Bob Baker", "Carol Chen");
        Ui.menu(home, R.id.action_userteamfilter);
        Ui.tap(home, "On call");
        assertTrue(onCall + "\n" + Host.screen(home), host.runUntil(() -> all.stream().allMatch(
                name -> Host.screen(home).contains(name) == onCall.contains(name)), 20000));

        androidx.appcompat.widget.Toolbar toolbar = home.findViewById(R.id.top_toolbar);
        android.view.MenuItem search = toolbar.getMenu().findItem(R.id.search_users);
        search.expandActionView();
        host.run(300);
        ((androidx.appcompat.widget.SearchView) search.getActionView()).setQuery("bak", true);
        assertTrue(Host.screen(home), host.runUntil(() -> Host.screen(home).contains("Bob Baker")
                && !Host.screen(home).contains("Alice Archer") && !Host.screen(home).contains("Carol Chen"), 20000));
        ((androidx.appcompat.widget.SearchView) search.getActionView()).setQuery("zzz", true);
        assertTrue(Host.screen(home), host.runUntil(() -> Host.screen(home).contains("No users found for \"zzz\"")
                && all.stream().noneMatch(Host.screen(home)::contains), 20000));
    }

    /** E2 and E3: the teams tab lists the teams; a team shows its members and its escalation policies. */
    @Test
    public void teamsTabOpensATeamWithMembersAndPolicies() {
        Host host = new Host();
        Activity home = peopleTab(host, "bob");
        TabLayout tabs = home.findViewById(R.id.tabs);
        tabs.getTabAt(1).select();
        home.findViewById(R.id.teams_show_all_filter_rb).performClick();
        Ui.tap(home, "Database");
        Activity team = host.runUntil(TeamActivity.class, 20000);
        assertTrue(Host.screen(team), Ui.shows(team, "Carol Chen"));
        ((TabLayout) team.findViewById(R.id.tabs)).getTabAt(1).select();
        assertTrue(Host.screen(team), Ui.shows(team, "DB On-Call"));
    }

    /** E2's search: on the teams tab, a search for "Data" keeps Database and leaves Operations out. */
    @Test
    public void teamSearchNarrowsTheList() {
        Host host = new Host();
        Activity home = peopleTab(host, "bob");
        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(1).select();
        home.findViewById(R.id.teams_show_all_filter_rb).performClick();
        assertTrue(Host.screen(home), host.runUntil(() -> Host.screen(home).contains("Database")
                && Host.screen(home).contains("Operations"), 20000));
        android.view.MenuItem search = ((androidx.appcompat.widget.Toolbar) home.findViewById(R.id.top_toolbar))
                .getMenu().findItem(R.id.search_teams);
        search.expandActionView();
        host.run(300);
        ((androidx.appcompat.widget.SearchView) search.getActionView()).setQuery("Data", true);
        assertTrue(Host.screen(home), host.runUntil(() -> Host.screen(home).contains("Database")
                && !Host.screen(home).contains("Operations"), 20000));
    }

    /** E4 and E5: another user's profile shows their name, role and teams; the email row hands a mail to the system. */
    @Test
    public void profileShowsTheUserAndMailsThem() throws Exception {
        Host host = new Host();
        Activity home = peopleTab(host, "bob");
        home.findViewById(R.id.users_show_all_filter_rb).performClick();
        Ui.tap(home, "Alice Archer");
        Activity profile = host.runUntil(UserProfileActivity.class, 20000);
        assertTrue(Host.screen(profile), Ui.shows(profile, "Operations"));

        // a mail app is installed
        ComponentName mailer = new ComponentName("mail.app", "mail.app.Compose");
        Shadows.shadowOf(Host.app().getPackageManager()).addActivityIfNotPresent(mailer);
        IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
        mailto.addCategory(Intent.CATEGORY_DEFAULT);
        mailto.addDataScheme("mailto");
        Shadows.shadowOf(Host.app().getPackageManager()).addIntentFilterForActivity(mailer, mailto);
        Ui.tap(profile, "alice@acme.test");
        Ui.tap(profile, "Email");
        Intent sent = Shadows.shadowOf(Host.app()).getNextStartedActivity();
        assertNotNull(sent);
        assertEquals(Intent.ACTION_SENDTO, sent.getAction());
        assertEquals("mailto:alice@acme.test", sent.getDataString());
    }
}
