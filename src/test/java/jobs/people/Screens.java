package jobs.people;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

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

    static View find(Activity activity, String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
            View inDialog = find(dialog.getWindow().getDecorView(), text);
            if (inDialog != null) return inDialog;
        }
        return find(activity.getWindow().getDecorView(), text);
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
