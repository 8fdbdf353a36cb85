package jobs.login;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.robolectric.android.controller.ActivityController;

import com.quabero.androidclient.NewFeatureIntroActivity;
import com.quabero.androidclient.QuabeRoActivity;
import com.quabero.androidclient.R;
import com.quabero.androidclient.SplashActivity;
import com.quabero.androidclient.UserLoginActivity;
import com.quabero.androidclient.activation.ActivationActivity;

import start.Host;

/** What a user does on the login screens: open them from the launcher, type, tap, follow a link. */
final class Screens {
    private Screens() {
    }

    static Activity openLogin(Host host) {
        return start.SignIn.openLogin(host);
    }

    /** A new start of the app. */
    static Host newHost() {
        return new Host();
    }

    static Activity openWelcome(Host host) {
        return start.SignIn.openWelcome(host);
    }

    /** Types the username and password and taps "Log in". */
    static void logIn(Activity login, String user, String password) {
        ((EditText) login.findViewById(R.id.username_et)).setText(user);
        ((EditText) login.findViewById(R.id.password_et)).setText(password);
        login.findViewById(R.id.submit_btn).performClick();
    }

    /**
     * The screens over the splash screen have finished: Android brings it back to the front (it was stopped while
     * covered), and it routes on; returns the home screen, past the one-time "what's new" intro.
     */
    static Activity backToSplash(Host host) {
        for (ActivityController<? extends Activity> c : host.started) {
            if (c.get() instanceof SplashActivity && !c.get().isFinishing()) {
                c.pause().stop();
                c.restart().resume();
            }
        }
        return home(host);
    }

    /** Runs until the home screen shows, skipping the one-time "what's new" intro over it. */
    static Activity home(Host host) {
        Activity home = host.current();
        for (long end = System.currentTimeMillis() + 15000; !(home instanceof QuabeRoActivity) && System.currentTimeMillis() < end; ) {
            home = host.run(100);
            if (home instanceof NewFeatureIntroActivity) home.findViewById(R.id.btn_skip).performClick();
        }
        assertTrue(Host.screen(home), home instanceof QuabeRoActivity);
        return home;
    }


    /** Taps the row that shows the given text in the list of the dialog with the tag. */
    static void pick(FragmentActivity activity, String tag, String text) {
        Host.await(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null, 20000);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        ListView list = find((ViewGroup) dialog.getView(), ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (text.contentEquals(((TextView) row.findViewById(R.id.company_tv)).getText())) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    private static <T> T find(ViewGroup group, Class<T> type) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (type.isInstance(group.getChildAt(i))) return type.cast(group.getChildAt(i));
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The user signs in on the sign-in page that the app opened in the browser; returns where the page sends back. */
    static String signInOnPage(String url, String user, String password) throws java.io.IOException {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        c.getOutputStream().write(("username=" + user + "&password=" + password).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        String location = c.getHeaderField("Location");
        assertTrue(c.getResponseCode() + " " + url, location != null);
        return location;
    }

    /** The browser opens the page; returns where it sends the browser on. */
    static String follow(String url) throws java.io.IOException {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        String location = c.getHeaderField("Location");
        assertTrue(c.getResponseCode() + " " + url, location != null);
        return location;
    }

    /** Android hands an intent for a single-top screen to the one already open (onNewIntent). */
    static void newIntent(Host host, Activity open, Intent intent) {
        for (ActivityController<? extends Activity> c : host.started) {
            if (c.get() == open) c.newIntent(intent);
        }
    }

    /** Opens a link (from an email or a browser) as the system does: to the activity whose filter takes it. */
    static Activity openLink(Host host, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo target = Host.app().getPackageManager().resolveActivity(intent, 0);
        assertTrue("no activity takes " + url, target != null);
        intent.setClassName(target.activityInfo.packageName, target.activityInfo.name);
        return host.start(intent);
    }
}
