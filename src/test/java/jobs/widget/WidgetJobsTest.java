package jobs.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.quabero.androidclient.R;
import com.quabero.androidclient.SplashActivity;
import com.quabero.androidclient.WidgetConfigActivity;
import com.quabero.androidclient.common.BootReceiver;
import com.quabero.androidclient.data.VOAppWidgetProvider;

import org.joda.time.DateTime;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import start.Host;
import start.SignIn;
import start.StandIn;

/**
 * The on-call calendar widget (K1-K4): the launcher places it, the app fetches the signed-in user's next
 * on-call from the backend stand-in (GET next_on_call) and draws it; the user pages through months, taps to retry,
 * and the phone reboots.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SystemJobs.class)
public class WidgetJobsTest {
    private static final long WEEK = 168L * 3600 * 1000;
    @ClassRule
    public static final StandIn standIn = new StandIn();

    private static String suffix(int day) {
        if (day >= 11 && day <= 13) return "th";
        switch (day % 10) {
            case 1: return "st";
            case 2: return "nd";
            case 3: return "rd";
            default: return "th";
        }
    }

    /**
     * Carol is in the weekly rotation bob, carol of the database team (handover every 168 h from the stand-in's
     * rotation start): when she is not
     * on call this week, her next on-call starts at the next handover.
     */
    private static long carolsNextOnCall() {
        long week = (System.currentTimeMillis() - StandIn.rotationStart()) / WEEK;
        return week % 2 == 1 ? 0 : StandIn.rotationStart() + (week + 1) * WEEK;
    }

    private static String expectedText(long when) {
        if (when == 0) return "You are not scheduled to be on-call in the next 60 days for acme.";
        DateTime at = new DateTime(when);
        return "You will be on-call " + at.toString("EEEE, MMMM d'" + suffix(at.getDayOfMonth()) + " at' h:mm a", Locale.getDefault())
                + " for Database.";
    }

    private static String shown(View widget, int id) {
        return String.valueOf(((TextView) widget.findViewById(id)).getText());
    }

    private static String month(long millis) {
        return new SimpleDateFormat("MMMM yyyy").format(millis);
    }

    /** The launcher places the widget at its size from the widget's provider XML (250 x 180 dp). */
    private static int place(ShadowAppWidgetManager launcher) {
        int id = launcher.createWidget(VOAppWidgetProvider.class, R.layout.app_widget);
        Bundle size = new Bundle();
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250);
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 180);
        AppWidgetManager.getInstance(Host.app()).updateAppWidgetOptions(id, size);
        return id;
    }

    @Test
    public void widgetShowsTheNextOnCallAndPagesThroughMonths() {
        Host host = new Host();
        SignIn.as(host, "carol");
        ShadowAppWidgetManager launcher = Shadows.shadowOf(AppWidgetManager.getInstance(Host.app()));
        int id = place(launcher);
        // the widget's configuration screen returns OK at once and fetches too
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(Host.app(), WidgetConfigActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        ActivityController<WidgetConfigActivity> config = Robolectric.buildActivity(WidgetConfigActivity.class, configure).setup();
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(config.get()).getResultCode());
        assertEquals(id, Shadows.shadowOf(config.get()).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertTrue(config.get().isFinishing());

        View widget = launcher.getViewFor(id);
        long when = carolsNextOnCall();
        String text = expectedText(when);
        assertTrue(shown(widget, R.id.oncall_tv), Host.await(() -> text.equals(shown(launcher.getViewFor(id), R.id.oncall_tv)), 20000));
        widget = launcher.getViewFor(id);
        long shownTime = when > 0 ? when : System.currentTimeMillis();
        assertEquals(month(shownTime), shown(widget, R.id.month_label));
        // the month grid: a header row and six weeks
        assertEquals(7, ((android.view.ViewGroup) widget.findViewById(R.id.calendar)).getChildCount());

        // next month, then two back (counted from this month), then a tap on the month name goes back
        Calendar now = Calendar.getInstance();
        now.set(Calendar.DAY_OF_MONTH, 1);
        widget.findViewById(R.id.next_month_button).performClick();
        Host.await(() -> false, 200);
        now.add(Calendar.MONTH, 1);
        assertEquals(month(now.getTimeInMillis()), shown(launcher.getViewFor(id), R.id.month_label));
        launcher.getViewFor(id).findViewById(R.id.prev_month_button).performClick();
        Host.await(() -> false, 200);
        launcher.getViewFor(id).findViewById(R.id.prev_month_button).performClick();
        Host.await(() -> false, 200);
        now.add(Calendar.MONTH, -2);
        assertEquals(month(now.getTimeInMillis()), shown(launcher.getViewFor(id), R.id.month_label));
        launcher.getViewFor(id).findViewById(R.id.month_label).performClick();
        Host.await(() -> false, 200);
        assertEquals(month(shownTime), shown(launcher.getViewFor(id), R.id.month_label));

        // the logo opens the app
        launcher.getViewFor(id).findViewById(R.id.vo_logo).performClick();
        Intent opened = Shadows.shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void failedFetchOffersARetryAndRebootRefreshes() throws Exception {
        Host host = new Host();
        SignIn.as(host, "carol");
        ShadowAppWidgetManager launcher = Shadows.shadowOf(AppWidgetManager.getInstance(Host.app()));
        // the backend can't be reached while the widget is placed
        String url = System.getProperty("stubs.backend");
        System.setProperty("stubs.backend", "http://127.0.0.1:1");
        int id;
        try {
            id = place(launcher);
            String error = "Error finding next on-call schedule.  Click here to refresh.";
            assertTrue(Host.await(() -> error.equals(shown(launcher.getViewFor(id), R.id.oncall_tv)), 20000));
        } finally {
            System.setProperty("stubs.backend", url);
        }
        // tapping the error fetches again
        String text = expectedText(carolsNextOnCall());
        launcher.getViewFor(id).findViewById(R.id.oncall_tv).performClick();
        assertTrue(shown(launcher.getViewFor(id), R.id.oncall_tv), Host.await(() -> text.equals(shown(launcher.getViewFor(id), R.id.oncall_tv)), 20000));

        // after a reboot BOOT_COMPLETED refreshes every widget of the app
        Host.app().getSharedPreferences(Host.app().getPackageName() + "_preferences", 0).edit()
                .remove("com.quabero.androidclient.data.VOAppWidgetProvider.PREF_TIME").commit();
        int before = Shadows.shadowOf(Host.app()).getBroadcastIntents().size();
        new BootReceiver().onReceive(Host.app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent update = Shadows.shadowOf(Host.app()).getBroadcastIntents().get(before);
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, update.getAction());
        assertEquals(id, update.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)[0]);
        // (Android hands each broadcast to a new instance of the widget provider)
        new VOAppWidgetProvider().onReceive(Host.app(), update);
        assertTrue(Host.await(() -> Host.app().getSharedPreferences(Host.app().getPackageName() + "_preferences", 0)
                .contains("com.quabero.androidclient.data.VOAppWidgetProvider.PREF_TIME"), 10000));
    }
}
