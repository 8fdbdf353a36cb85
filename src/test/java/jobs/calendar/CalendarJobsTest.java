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

import org.junit.AfterClass;
import org.junit.BeforeClass;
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

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = Backend.start(0);
        System.setProperty("stubs.backend", backend.restUrl());
    }

    @AfterClass
    public static void stopBackend() {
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
        Host.await(() -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog, 5000);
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

}
