package jobs.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.quabero.androidclient.OverrideCreationActivity;
import com.quabero.androidclient.R;
import com.quabero.androidclient.UserProfileActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import jobs.maintenance.Ui;
import start.Host;
import start.SignIn;
import stubs.backend.Backend;

/**
 * On-call schedule jobs (issue 12, F1-F3): the calendar tab shows my schedule, a profile's schedule tab shows
 * another user's, and the calendar's add button creates an override.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarJobsTest {
    private static Backend backend;

    /** A fresh stand-in for each test: an override one test creates is not in another's schedule. */
    @Before
    public void startBackend() throws Exception {
        backend = Backend.start(0);
        System.setProperty("stubs.backend", backend.restUrl());
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    static Activity calendarTab(Host host, String user) {
        Activity home = SignIn.as(host, user);
        ((BottomNavigationView) home.findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.nav_calendar);
        host.run(500);
        return home;
    }

    /** Picks the date and then the time in the two dialogs that a date field opens. */
    static void pick(Calendar when) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((DatePickerDialog) dialog).updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
        ((DatePickerDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.await(() -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog, 20000);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(when.get(Calendar.HOUR_OF_DAY), 0);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** F1: my calendar opens on this month; her next shift, and an override of her shift to be covered. */
    @Test
    public void myScheduleShowsShiftsAndOverrides() {
        Host host = new Host();
        Activity home = calendarTab(host, "alice");
        String month = new java.text.DateFormatSymbols().getMonths()[Calendar.getInstance().get(Calendar.MONTH)];
        Ui.see(home, month);
        Ui.see(home, "Next On-Call");
        Ui.see(home, "Scheduled Overrides");
    }

    /** F2: Bob's profile, schedule tab: his calendar, with no overrides of his. */
    @Test
    public void anotherUsersSchedule() {
        Host host = new Host();
        Activity home = SignIn.as(host, "alice");
        ((BottomNavigationView) home.findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.nav_people);
        host.run(500);
        home.findViewById(R.id.users_show_all_filter_rb).performClick();
        Ui.tap(home, "Bob Baker");
        Activity profile = host.runUntil(UserProfileActivity.class, 20000);
        ((com.google.android.material.tabs.TabLayout) profile.findViewById(R.id.tab_layout)).getTabAt(1).select();
        Ui.see(profile, "Next On-Call");
        Ui.see(profile, "No Scheduled Overrides");
    }

    /** F3: the calendar's add button: pick a start and an end; the override is created for me. */
    @Test
    public void createAnOverride() {
        Host host = new Host();
        Activity home = calendarTab(host, "bob");
        Ui.tap(home, "Add");
        Activity create = host.runUntil(OverrideCreationActivity.class, 20000);
        Ui.see(create, "bob");
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DATE, 5);
        start.set(Calendar.HOUR_OF_DAY, 9);
        start.set(Calendar.MINUTE, 0);
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.HOUR_OF_DAY, 8);
        create.findViewById(R.id.start_time_ll).performClick();
        pick(start);
        create.findViewById(R.id.end_time_ll).performClick();
        pick(end);
        Ui.menu(create, R.id.action_create_override);
        assertTrue(Host.await(create::isFinishing, 20000));
        String all = Ui.get("api/v2/org/acme/overrides");
        // the picked minute (the seconds of the moment of picking come along)
        java.util.regex.Matcher times = java.util.regex.Pattern.compile("\"start\":(\\d+),\"end\":(\\d+)").matcher(all);
        boolean found = false;
        while (times.find()) {
            long s = Long.parseLong(times.group(1)), e = Long.parseLong(times.group(2));
            found |= s / 60000 == start.getTimeInMillis() / 60000 && e / 60000 - s / 60000 == 8 * 60;
        }
        assertTrue(all, found);
        assertTrue(all, all.contains("\"username\":\"bob\""));
    }

    /** Who holds the first assignment of the stand-in's first override: a username, "nobody", or "no override". */
    static String assignee() {
        com.google.gson.JsonArray all = com.google.gson.JsonParser.parseString(Ui.get("api/v2/org/acme/overrides"))
                .getAsJsonObject().getAsJsonArray("overrides");
        if (all.isEmpty()) return "no override";
        com.google.gson.JsonElement user = all.get(0).getAsJsonObject().getAsJsonArray("assignments").get(0).getAsJsonObject().get("user");
        return user == null || user.isJsonNull() ? "nobody" : user.getAsJsonObject().get("username").getAsString();
    }

    /** The row's swipe action (the buttons under the row, shown as the user swipes it open). */
    static void swipeAction(Activity list, int id) {
        assertTrue(Host.screen(list), Host.await(() -> list.findViewById(id) != null && list.findViewById(id).getVisibility() == android.view.View.VISIBLE, 20000));
        list.findViewById(id).performClick();
    }

    /**
     * F4-F8: the home screen's overrides tile -> View All lists alice's override of her Ops Primary shift, not yet
     * taken; as an admin she takes it, clears it, assigns it to carol and deletes it.
     */
    @Test
    public void scheduledOverridesAreTakenClearedAssignedAndDeleted() {
        Host host = new Host();
        Activity home = SignIn.as(host, "alice");
        ((BottomNavigationView) home.findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.nav_home);
        host.run(300);
        androidx.recyclerview.widget.RecyclerView tiles = home.findViewById(R.id.tile_recycler_view);
        int[] next = {0};
        assertTrue(Host.screen(home), Host.await(() -> {
            if (tiles.getAdapter() != null && tiles.getAdapter().getItemCount() > 0) tiles.scrollToPosition(next[0]++ % tiles.getAdapter().getItemCount());
            android.view.View view = home.findViewById(R.id.view_button);
            return view != null && view.isShown();
        }, 20000));
        home.findViewById(R.id.view_button).performClick();
        Activity list = host.runUntil(com.quabero.androidclient.HomeScreenDetailActivity.class, 20000);
        Ui.see(list, "Operations : Ops Primary");
        assertEquals("nobody", assignee());

        swipeAction(list, R.id.take_override_swipe_btn);
        Ui.tap(list, "Take");
        assertTrue(Host.await(() -> "alice".equals(assignee()), 20000));

        swipeAction(list, R.id.reset_swipe_btn);
        Ui.tap(list, "Clear");
        assertTrue(Host.await(() -> "nobody".equals(assignee()), 20000));

        swipeAction(list, R.id.assign_swipe_btn);
        Activity picker = host.runUntil(com.quabero.androidclient.PeoplePickerActivity.class, 20000);
        Ui.tap(picker, "ALL");
        Ui.tap(picker, "@carol");
        Ui.menu(picker, android.R.id.home);
        Ui.result(list, picker);
        assertTrue(Host.await(() -> "carol".equals(assignee()), 20000));

        swipeAction(list, R.id.delete_swipe_btn);
        Ui.tap(list, "Delete");
        assertTrue(Host.await(() -> "no override".equals(assignee()), 20000));
    }
}
