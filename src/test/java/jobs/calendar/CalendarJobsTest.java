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

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import start.Host;
import start.Rest;
import start.SignIn;
import start.StandIn;
import start.Ui;

/**
 * On-call schedule jobs (F1-F3): the calendar tab shows my schedule, a profile's schedule tab shows
 * another user's, and the calendar's add button creates an override.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarJobsTest {
    /** A fresh stand-in for each test: an override one test creates is not in another's schedule. */
    @Rule
    public final StandIn standIn = new StandIn();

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

    /**
     * F1's on-call lists: bob's calendar lists the policies the stand-in has him on call for now under "Current On-Call",
     * and those he is on call for next under "Next On-Call".
     */
    @Test
    public void myScheduleListsCurrentAndNextOnCall() {
        Host host = new Host();
        Activity home = calendarTab(host, "bob");
        com.google.gson.JsonObject next = com.google.gson.JsonParser.parseString(Rest.get("api/v2/user/bob/acme/next_on_call")).getAsJsonObject();
        // the stand-in's next_off_call lists the policies he is on call for now, next_on_call those he is next
        String[] keys = {"next_off_call", "next_on_call"};
        int[] lists = {R.id.oncalls_rv, R.id.nextOnCall_rv};
        for (int i = 0; i < 2; i++) {
            int list = lists[i];
            for (com.google.gson.JsonElement policy : next.getAsJsonArray(keys[i])) {
                String name = policy.getAsJsonObject().get("policyName").getAsString();
                assertTrue(keys[i] + " " + name + "\n" + Host.screen(home), host.runUntil(() -> home.findViewById(list) != null
                        && home.findViewById(list).isShown() && Host.text(home.findViewById(list), name) != null, 20000));
            }
        }
        assertEquals(2, next.getAsJsonArray("next_off_call").size() + next.getAsJsonArray("next_on_call").size());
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
        String all = Rest.get("api/v2/org/acme/overrides");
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

    /**
     * F1 Refresh: alice's calendar lists her override of her Ops Primary shift, not yet taken; the admin (alice, on
     * another device) assigns it to carol over REST; the screen keeps the old row until alice taps Refresh.
     */
    @Test
    public void refreshShowsTheChangedSchedule() throws Exception {
        Host host = new Host();
        Activity home = calendarTab(host, "alice");
        Ui.see(home, "Unassigned");
        String put = Rest.call("PUT", "api/v2/org/acme/overrides/1", "alice", "{\"policySlug\":\"ops-primary\",\"username\":\"carol\"}");
        assertTrue(put, put.contains("\"username\":\"carol\""));
        host.run(500);
        assertTrue(Host.screen(home), Host.screen(home).contains("Unassigned"));

        home.findViewById(R.id.refresh_btn).performClick();
        Ui.see(home, "@" + assignee() + " is overriding");
        assertTrue(Host.screen(home), !Host.screen(home).contains("Unassigned"));
    }

    /** Who holds the first assignment of the stand-in's first override: a username, "nobody", or "no override". */
    static String assignee() {
        com.google.gson.JsonArray all = com.google.gson.JsonParser.parseString(Rest.get("api/v2/org/acme/overrides"))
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

    /** The Ops Primary shifts of the stand-in's schedule within the day, placed as a day view places them (px from 00:00). */
    static java.util.List<String> shifts(com.google.gson.JsonArray rolls, Calendar day, float density) {
        Calendar midnight = (Calendar) day.clone();
        for (int field : new int[]{Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND}) midnight.set(field, 0);
        long from = midnight.getTimeInMillis(), to = from + 24 * 3600000L;
        java.util.List<String> placed = new java.util.ArrayList<>();
        for (com.google.gson.JsonElement roll : rolls) {
            long start = roll.getAsJsonObject().get("change").getAsLong(), end = roll.getAsJsonObject().get("until").getAsLong();
            if (start >= to || end <= from) continue;
            long top = (Math.max(start, from) - from) / 60000, bottom = (Math.min(end, to) - from) / 60000;
            placed.add((int) (top * density) + ".." + (int) (bottom * density));
        }
        java.util.Collections.sort(placed);
        return placed;
    }

    /** The bars that the day view shows, as shifts() gives them. */
    static java.util.List<String> dayView(Activity home) {
        android.view.ViewGroup events = home.findViewById(R.id.day_view_events_container_ll);
        java.util.List<String> placed = new java.util.ArrayList<>();
        if (events.getChildCount() == 0) return placed;
        android.view.ViewGroup bars = (android.view.ViewGroup) events.getChildAt(0);
        for (int i = 0; i < bars.getChildCount(); i++) {
            android.view.ViewGroup.MarginLayoutParams bar = (android.view.ViewGroup.MarginLayoutParams) bars.getChildAt(i).getLayoutParams();
            placed.add(bar.topMargin + ".." + (bar.topMargin + bar.height));
        }
        java.util.Collections.sort(placed);
        return placed;
    }

    /** Taps the day's cell in the month grid. */
    static void tapDay(Activity home, Calendar day) {
        androidx.recyclerview.widget.RecyclerView grid = home.findViewById(R.id.list_week);
        java.util.List<models.CalendarWeek> weeks = ((calendar.view.WeekAdapter) grid.getAdapter()).getWeeks();
        for (int i = 0; i < grid.getChildCount(); i++) {
            models.CalendarWeek week = weeks.get(grid.getChildAdapterPosition(grid.getChildAt(i)));
            for (int d = 0; d < 7 && !week.isMonthStart(); d++) {
                android.view.View cell = ((android.view.ViewGroup) grid.getChildAt(i).findViewById(R.id.week_days_container)).getChildAt(d);
                if (utils.DateComparator.isSameDay(day, week.getDays().get(d)) && cell.isShown()) {
                    cell.performClick();
                    return;
                }
            }
        }
        throw new AssertionError("no cell for " + day.getTime() + "\n" + Host.screen(home));
    }

    /**
     * F1 on a phone's screen: alice taps the day of her next shift in the month grid: the day view shows that day's Ops
     * Primary shifts at the stand-in's hours, hers labelled; "today" shows today's; back to the month, a swipe up
     * the grid to the next month turns the title to that month.
     */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w411dp-h891dp")
    public void dayViewShowsTheTappedDaysShifts() {
        Host host = new Host();
        Activity home = calendarTab(host, "alice");
        com.google.gson.JsonArray rolls = com.google.gson.JsonParser.parseString(Rest.get("api/v2/user/alice/acme/schedule?days_forward=5"))
                .getAsJsonObject().getAsJsonArray("team_schedules").get(0).getAsJsonObject().getAsJsonArray("teamResources")
                .get(0).getAsJsonObject().getAsJsonArray("rolls");
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        for (int field : new int[]{Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND}) tomorrow.set(field, 0);
        float density = home.getResources().getDisplayMetrics().density;
        java.util.List<String> today = shifts(rolls, Calendar.getInstance(), density);
        // the first later day of a shift of hers whose shifts lie otherwise than today's
        Calendar shift = Calendar.getInstance();
        for (com.google.gson.JsonElement roll : rolls) {
            shift.setTimeInMillis(roll.getAsJsonObject().get("change").getAsLong());
            if ("alice".equals(roll.getAsJsonObject().get("oncall").getAsString()) && !shift.before(tomorrow)
                    && !today.equals(shifts(rolls, shift, density))) break;
        }
        Ui.see(home, "Next On-Call");

        tapDay(home, shift);
        java.util.List<String> expected = shifts(rolls, shift, density);
        // on-call data that comes in later (the replies to the calendar's own requests, slow under load) moves the day
        // view to today while the week view shows (UserCalendarFragment.onDataChanged): the user taps the day again
        long[] tapped = {System.currentTimeMillis()};
        assertTrue(expected + " shown " + dayView(home), Host.await(() -> {
            if (expected.equals(dayView(home))) return true;
            if (today.equals(dayView(home)) && System.currentTimeMillis() - tapped[0] > 1000) {
                home.findViewById(R.id.back_btn).performClick();
                host.run(300);
                tapDay(home, shift);
                tapped[0] = System.currentTimeMillis();
            }
            return false;
        }, 20000));
        assertTrue(Host.screen(home), Host.text(home.findViewById(R.id.dayView_container), "Operations : Ops Primary") != null);

        home.findViewById(R.id.today_btn).performClick();
        assertTrue(today + " shown " + dayView(home), Host.await(() -> today.equals(dayView(home)), 20000));

        host.run(1000);
        home.findViewById(R.id.back_btn).performClick();
        host.run(300);
        Calendar next = Calendar.getInstance();
        next.add(Calendar.MONTH, 1);
        String title = new java.text.DateFormatSymbols().getMonths()[next.get(Calendar.MONTH)]
                + (next.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR) ? "" : " " + next.get(Calendar.YEAR));
        androidx.recyclerview.widget.RecyclerView grid = home.findViewById(R.id.list_week);
        android.widget.TextView shown = home.findViewById(R.id.schedule_toolbar_tv);
        assertTrue(shown.getText().toString(), Host.await(() -> {
            if (!title.contentEquals(shown.getText())) grid.scrollBy(0, 10);
            return title.contentEquals(shown.getText());
        }, 20000));
    }
}
