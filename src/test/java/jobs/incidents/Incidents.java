package jobs.incidents;

import android.app.Activity;
import android.database.Cursor;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quabero.androidclient.R;
import com.quabero.androidclient.data.DataContract;

import start.Host;
import start.SignIn;
import stubs.backend.Backend;

/** What the incident tests do as a user: open the incidents tab, pick a tab or a row. */
public final class Incidents {
    private Incidents() {
    }

    /** Signs in and opens the incidents tab of the home screen, once the session has stored the user's teams. */
    static Activity openList(Host host, String user) {
        Activity home = SignIn.as(host, user);
        Host.await(() -> rows(DataContract.CompaniesColumns.CONTENT_URI) > 0 && rows(DataContract.GroupsColumns.GROUPS_URI) > 0, 20000);
        ((BottomNavigationView) home.findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.nav_incidents);
        host.run(300);
        return home;
    }

    static int rows(android.net.Uri uri) {
        try (Cursor c = Host.app().getContentResolver().query(uri, null, null, null, null)) {
            return c == null ? 0 : c.getCount();
        }
    }

    /** Taps the incident list tab whose title starts with the text. */
    static void tab(Activity home, String title) {
        TabLayout tabs = home.findViewById(R.id.tabs);
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            CharSequence text = tabs.getTabAt(i).getText();
            all.append(text).append(" | ");
            if (text != null && text.toString().startsWith(title)) {
                tabs.getTabAt(i).select();
                return;
            }
        }
        throw new AssertionError("no tab " + title + ": " + all);
    }

    /** The list row of the incident, once the list shows it. */
    static View row(Activity home, String incident) {
        if (!Host.await(() -> findRow(home, incident) != null, 15000)) {
            throw new AssertionError("no row #" + incident + "\n" + Host.screen(home));
        }
        return findRow(home, incident);
    }

    static View findRow(Activity home, String incident) {
        RecyclerView list = home.findViewById(R.id.incident_list);
        if (list == null) return null;
        for (int i = 0; i < list.getChildCount(); i++) {
            View content = list.getChildAt(i).findViewById(R.id.content_wrapper);
            if (content != null && incident.equals(content.getTag(R.id.INCIDENT_NAME_TAG_KEY))) return list.getChildAt(i);
        }
        return null;
    }

    /** The incident as the backend stand-in keeps it. */
    static JsonObject incident(Backend backend, String name) {
        for (JsonElement e : JsonParser.parseString(backend.incidents("acme")).getAsJsonArray()) {
            if (name.equals(e.getAsJsonObject().get("name").getAsString())) return e.getAsJsonObject();
        }
        return null;
    }

    /** A field of the incident as the stand-in keeps it ("" when it has none). */
    public static String field(Backend backend, String name, String key) {
        JsonElement value = incident(backend, name).get(key);
        return value == null || value.isJsonNull() ? "" : value.isJsonPrimitive() ? value.getAsString() : value.toString();
    }

    static String string(int id) {
        return Host.app().getString(id);
    }
}
