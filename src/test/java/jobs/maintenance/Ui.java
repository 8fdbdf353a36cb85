package jobs.maintenance;

import android.app.Activity;
import android.view.View;

import com.quabero.androidclient.networking.rest.RestUtil;

import org.robolectric.Shadows;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import start.Host;

/** What a user does on a screen (tap a text, a menu item), and a look at the stand-in's state. */
public final class Ui {
    private Ui() {
    }

    /** Waits until the screen (or the dialog over it) shows the text, then taps the nearest clickable view around it. */
    public static void tap(Activity activity, String text) {
        if (!Host.await(() -> find(activity, text) != null, 15000)) {
            throw new AssertionError("not shown: " + text + "\n" + Host.screen(activity));
        }
        click(find(activity, text));
    }

    /** Taps the row whose text starts so (e.g. "#101" of an incident row). */
    public static void tapRow(Activity activity, String start) {
        if (!Host.await(() -> find(activity, start + "*") != null, 15000)) {
            throw new AssertionError("not shown: " + start + "\n" + Host.screen(activity));
        }
        click(find(activity, start + "*"));
    }

    private static void click(View view) {
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
    }

    public static boolean shows(Activity activity, String text) {
        return Host.await(() -> Host.screen(activity).contains(text), 15000);
    }

    /** Asserts that the screen comes to show the text (the failure shows the screen as it was then). */
    public static void see(Activity activity, String text) {
        if (!shows(activity, text)) throw new AssertionError("not shown: " + text + "\n" + Host.screen(activity));
    }

    /** Picks an item of the screen's options menu (its toolbar button). */
    public static void menu(Activity activity, int id) {
        Host.await(() -> false, 100);
        Shadows.shadowOf(activity).clickMenuItem(id);
    }

    /** The screen that started another one for a result gets it, as the system hands it back when that one finishes. */
    public static void result(Activity caller, Activity finished) {
        Shadows.shadowOf(caller).receiveResult(finished.getIntent(), Shadows.shadowOf(finished).getResultCode(),
                Shadows.shadowOf(finished).getResultIntent());
    }

    /** GET of the stand-in's REST API (path after its base URL) with the signed-in user's credentials. */
    public static String get(String path) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("stubs.backend") + "/" + path).openConnection();
            c.setRequestProperty("Authorization", RestUtil.INSTANCE.getUserAuthenticationCredentials());
            try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static View find(Activity activity, String text) {
        return Host.find(activity, text);
    }
}
