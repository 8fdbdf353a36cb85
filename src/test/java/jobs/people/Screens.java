package jobs.people;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import com.quabero.androidclient.networking.rest.RestUtil;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import start.Host;

/** Taps what a screen shows, as a user would: the row (or button) that shows a text. */
public final class Screens {
    private Screens() {
    }

    /** Waits until the activity (or the dialog over it) shows the text, then taps the nearest clickable view around it. */
    public static void tap(Activity activity, String text) {
        if (!Host.await(() -> find(activity, text) != null, 30000)) {
            throw new AssertionError("not shown: " + text + "\n" + Host.screen(activity));
        }
        View view = find(activity, text);
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    public static boolean shows(Activity activity, String text) {
        return Host.await(() -> Host.screen(activity).contains(text), 30000);
    }

    /** Taps the view until the app shows the screen it opens (a tap before the screen has its data does nothing). */
    public static <T extends Activity> T open(Host host, View view, Class<T> type) {
        for (int i = 0; i < 40 && !type.isInstance(host.current()); i++) {
            view.performClick();
            host.runUntil(type, 250);
        }
        if (!type.isInstance(host.current())) throw new AssertionError("no " + type.getSimpleName() + "\n" + Host.screen(host.current()));
        return type.cast(host.current());
    }

    /** Picks an item of the screen's options menu (its toolbar button). */
    public static void menu(Activity activity, int id) {
        Host.await(() -> false, 100);
        Shadows.shadowOf(activity).clickMenuItem(id);
    }

    /** The screen that started another one for a result gets it back, as the system does when that one finishes. */
    public static void result(Activity caller, Activity finished) {
        Shadows.shadowOf(caller).receiveResult(finished.getIntent(), Shadows.shadowOf(finished).getResultCode(),
                Shadows.shadowOf(finished).getResultIntent());
    }

    /** Taps the positive (1) or negative (2) button of the alert dialog on top. */
    public static void answer(int which) {
        Host.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 20000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        int button = which == 1 ? android.content.DialogInterface.BUTTON_POSITIVE : android.content.DialogInterface.BUTTON_NEGATIVE;
        if (dialog instanceof androidx.appcompat.app.AlertDialog) ((androidx.appcompat.app.AlertDialog) dialog).getButton(button).performClick();
        else ((android.app.AlertDialog) dialog).getButton(button).performClick();
    }

    /** Waits for a toast with the text. */
    public static boolean toasted(String text) {
        return Host.await(() -> {
            android.widget.Toast toast = ShadowToast.getLatestToast();
            return toast != null && (text.equals(ShadowToast.getTextOfLatestToast())
                    || toast.getView() != null && Host.text(toast.getView(), text) != null);
        }, 10000);
    }

    /** A call of the stand-in's REST API (path after the base URL) with the signed-in user's credentials; the reply body. */
    public static String call(String method, String base, String path, String json) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(base + "/" + path).openConnection();
            c.setRequestMethod(method);
            c.setRequestProperty("Authorization", RestUtil.INSTANCE.getUserAuthenticationCredentials());
            if (json != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(json.getBytes(StandardCharsets.UTF_8));
                }
            }
            try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String get(String base, String path) {
        return call("GET", base, path, null);
    }

    public static View find(Activity activity, String text) {
        return Host.find(activity, text);
    }
}
