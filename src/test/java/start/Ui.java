package start;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.quabero.androidclient.R;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import adapters.SearchResultsAdapter;

/**
 * What a user does on a screen: tap a text, a row, a menu item or a dialog's button, open the Menu tab and an entry of
 * it; and what the user sees: a text, a dialog, a toast.
 */
public final class Ui {
    private Ui() {
    }

    /**
     * Waits until the screen (or a dialog or popup over it) shows the text, then taps the nearest view around it that
     * takes a tap (a list row: the list takes it).
     */
    public static void tap(Activity activity, String text) {
        if (!Host.await(() -> Host.find(activity, text) != null, 30000)) {
            throw new AssertionError("not shown: " + text + "\n" + Host.screen(activity));
        }
        View view = Host.find(activity, text);
        while (!view.isClickable() && !view.hasOnClickListeners() && view.getParent() instanceof View) {
            if (view.getParent() instanceof android.widget.AdapterView) {
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                return;
            }
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** Taps the row whose text starts so (e.g. "#101" of an incident row). */
    public static void tapRow(Activity activity, String start) {
        tap(activity, start + "*");
    }

    public static boolean shows(Activity activity, String text) {
        return Host.await(() -> Host.screen(activity).contains(text), 30000);
    }

    /** Asserts that the screen comes to show the text (the failure shows the screen as it was then). */
    public static void see(Activity activity, String text) {
        if (!shows(activity, text)) throw new AssertionError("not shown: " + text + "\n" + Host.screen(activity));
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

    /** The screen that started another one for a result gets it, as the system hands it back when that one finishes. */
    public static void result(Activity caller, Activity finished) {
        Shadows.shadowOf(caller).receiveResult(finished.getIntent(), Shadows.shadowOf(finished).getResultCode(),
                Shadows.shadowOf(finished).getResultIntent());
    }

    /** The dialog on top, or null. */
    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Taps a button (CONTINUE, CANCEL: DialogInterface.BUTTON_POSITIVE …) of the alert dialog on top, once it shows. */
    public static void answer(int button) {
        Host.await(() -> dialog() != null, 20000);
        Dialog dialog = dialog();
        if (dialog instanceof androidx.appcompat.app.AlertDialog)
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(button).performClick();
        else ((android.app.AlertDialog) dialog).getButton(button).performClick();
        // the dialog hands the click to its listener through the main looper
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    public static final int CONTINUE = DialogInterface.BUTTON_POSITIVE;
    public static final int CANCEL = DialogInterface.BUTTON_NEGATIVE;

    /** Picks the item at this position of the list dialog on top (a list preference's choices). */
    public static void pick(int position) {
        android.widget.ListView list = ((androidx.appcompat.app.AlertDialog) dialog()).getListView();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the last toast (the app's toasts carry their own view). */
    public static String toast() {
        android.widget.Toast toast = ShadowToast.getLatestToast();
        if (toast == null || toast.getView() == null) return null;
        TextView text = find(toast.getView(), TextView.class);
        return text == null ? null : text.getText().toString();
    }

    /** Waits for a toast with the text. */
    public static boolean toasted(String text) {
        return Host.await(() -> {
            android.widget.Toast toast = ShadowToast.getLatestToast();
            return toast != null && (text.equals(ShadowToast.getTextOfLatestToast())
                    || toast.getView() != null && Host.text(toast.getView(), text) != null);
        }, 10000);
    }

    /** The first view of the type in the view's tree. */
    public static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /** Taps the Menu (settings) tab of the home screen and returns the home screen. */
    public static Activity openMenu(Host host, Activity home) {
        ((BottomNavigationView) home.findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.nav_settings);
        host.run(300);
        return home;
    }

    /** Scrolls the Menu list to the entry with this title, taps it, and returns the screen it opened. */
    public static Activity tapEntry(Host host, Activity home, String title) {
        RecyclerView list = find(home.getWindow().getDecorView(), RecyclerView.class);
        SearchResultsAdapter adapter = (SearchResultsAdapter) list.getAdapter();
        int index = -1;
        for (int i = 0; i < adapter.getVisibleItems().size(); i++)
            if (adapter.getVisibleItems().get(i).getTitle().equals(title)) index = i;
        if (index < 0) throw new AssertionError("no entry " + title + ":\n" + Host.screen(home));
        list.scrollToPosition(index);
        host.run(100);
        list.findViewHolderForAdapterPosition(index).itemView.performClick();
        return host.run(500);
    }

    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(Host.app());
    }
}
