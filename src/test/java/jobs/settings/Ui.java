package jobs.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.quabero.androidclient.R;

import org.robolectric.shadows.ShadowDialog;

import adapters.SearchResultsAdapter;
import start.Host;

/** What a user does on the settings screens: open the Menu tab, tap an entry or a row by its text, answer a dialog. */
final class Ui {
    private Ui() {
    }

    /** Taps the Menu (settings) tab of the home screen and returns the home screen. */
    static Activity openMenu(Host host, Activity home) {
        ((BottomNavigationView) home.findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.nav_settings);
        host.run(300);
        return home;
    }

    /** Scrolls the Menu list to the entry with this title, taps it, and returns the screen it opened. */
    static Activity tapEntry(Host host, Activity home, String title) {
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

    /** Taps the row that shows this text (the text's nearest clickable view). */
    static void tap(Activity activity, String text) {
        View view = Host.text(activity.getWindow().getDecorView(), text);
        if (view == null) throw new AssertionError("no \"" + text + "\" on:\n" + Host.screen(activity));
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
    }

    static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /** The dialog on top, or null. */
    static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Taps a button (DialogInterface.BUTTON_POSITIVE …) of the dialog on top. */
    static void answer(int button) {
        Dialog dialog = dialog();
        if (dialog instanceof androidx.appcompat.app.AlertDialog)
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(button).performClick();
        else ((android.app.AlertDialog) dialog).getButton(button).performClick();
        // the dialog hands the click to its listener through the main looper
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Picks the item at this position of the list dialog on top (a list preference's choices). */
    static void pick(int position) {
        android.widget.ListView list = ((androidx.appcompat.app.AlertDialog) dialog()).getListView();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The text of the last toast (the app's toasts carry their own view). */
    static String toast() {
        android.widget.Toast toast = org.robolectric.shadows.ShadowToast.getLatestToast();
        if (toast == null || toast.getView() == null) return null;
        TextView text = find(toast.getView(), TextView.class);
        return text == null ? null : text.getText().toString();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(Host.app());
    }

    static final int CONTINUE = DialogInterface.BUTTON_POSITIVE;
    static final int CANCEL = DialogInterface.BUTTON_NEGATIVE;
}
