package jobs.incidents;

import static jobs.incidents.Incidents.field;
import static jobs.incidents.Incidents.row;
import static jobs.incidents.Incidents.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static start.Ui.tap;
import static start.StandIn.backend;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.database.Cursor;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.Gson;
import com.quabero.androidclient.ManualIncidentCreationActivity;
import com.quabero.androidclient.PeoplePoliciesPickerActivity;
import com.quabero.androidclient.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import adapters.CursorRecyclerAdapter;
import app.activation.IncidentListTabConfig;
import app.activation.TabConfigStore;
import listeners.SortOrder;
import start.Host;
import start.Rest;
import start.StandIn;
import start.Ui;

/** Incident list jobs: browse the tabs (C1), copy a row (C14), ack all (C5), create a manual incident (C9). */
@RunWith(RobolectricTestRunner.class)
public class IncidentListJobsTest {
    /** A fresh stand-in per test: an incident one test adds or acks must not change another test's list. */
    @Rule
    public final StandIn standIn = new StandIn();

    /** C1 + C14: "Yours" shows the incidents paged to bob, the company tab shows the others; a long press copies a row. */
    @Test
    public void tabsShowTheSeededIncidentsAndARowIsCopied() {
        Host host = new Host();
        Activity home = Incidents.openList(host, "bob");
        row(home, "102");
        assertTrue(Host.screen(home), Incidents.findRow(home, "101") == null);

        Incidents.tab(home, "All");
        row(home, "101").findViewById(R.id.content_wrapper).performLongClick();
        ClipboardManager clipboard = (ClipboardManager) Host.app().getSystemService(Context.CLIPBOARD_SERVICE);
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied, copied.startsWith("INCIDENT #101"));
    }

    /** The incidents of the list's rows, top to bottom (also those below the screen's edge). */
    static List<String> order(Activity home) {
        RecyclerView list = home.findViewById(R.id.incident_list);
        Cursor rows = ((CursorRecyclerAdapter<?>) list.getAdapter()).getCursor();
        List<String> names = new ArrayList<>();
        for (int i = 0; rows != null && !rows.isClosed() && rows.moveToPosition(i); i++)
            names.add(rows.getString(rows.getColumnIndex("incident_name")));
        return names;
    }

    /**
     * C1: in the list's filter popup, Resolved adds the resolved incident and Oldest puts the older triggered one
     * first (states stay grouped); the tab keeps both choices once the user leaves the list.
     */
    @Test
    public void filterPopupShowsTheChosenStatesInTheChosenOrder() throws Exception {
        String fresh = Rest.alert("web", "web-9");
        Host host = new Host();
        Activity home = Incidents.openList(host, "bob");
        Incidents.tab(home, "All");
        Host.await(() -> order(home).equals(List.of(fresh, "101", "102")), 15000);
        assertEquals(List.of(fresh, "101", "102"), order(home));
        home.findViewById(R.id.filter_toolbar).performClick();
        tap(home, "Resolved (1)");
        Host.await(() -> order(home).contains("103"), 15000);
        assertEquals(List.of(fresh, "101", "102", "103"), order(home));
        tap(home, string(R.string.oldest));
        Host.await(() -> order(home).equals(List.of("101", fresh, "102", "103")), 15000);
        assertEquals(List.of("101", fresh, "102", "103"), order(home));

        ((BottomNavigationView) home.findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.nav_home);
        host.run(300);
        IncidentListTabConfig kept = new Gson().fromJson(TabConfigStore.INSTANCE.getConfigJson(Host.app()), IncidentListTabConfig.class);
        assertEquals(SortOrder.Asc, kept.getSortOrder("All"));
        assertEquals(Set.of("UNACKED", "ACKED", "RESOLVED"), kept.getStateFilters("All"));
    }

    /** C5: the paged user acks all of their triggered incidents from the list's actions sheet. */
    @Test
    public void ackAllAcksMyTriggeredIncidents() {
        String paged = Incidents.incident(backend, "101").getAsJsonArray("users").get(0).getAsString();
        Host host = new Host();
        Activity home = Incidents.openList(host, paged);
        row(home, "101");
        Shadows.shadowOf(home).clickMenuItem(R.id.action_incident_list_actions);
        tap(home, string(R.string.ack_all_sheet_action));
        tap(home, string(R.string.ack_all));
        assertTrue(Host.await(() -> "ACKED".equals(field(backend, "101", "phase")), 15000));
        assertTrue(field(backend, "101", "ackUsers"), field(backend, "101", "ackUsers").contains(paged));
    }

    /** C9: a manual incident typed in and sent to Carol is created on the server and paged to her. */
    @Test
    public void manualIncidentIsCreatedForThePickedUser() {
        Host host = new Host();
        Activity home = Incidents.openList(host, "bob");
        Shadows.shadowOf(home).clickMenuItem(R.id.action_incident_list_actions);
        tap(home, string(R.string.create_manual_incident));
        Activity create = host.runUntil(ManualIncidentCreationActivity.class, 20000);
        ((EditText) create.findViewById(R.id.manual_incident_description_et)).setText("Queue stuck on mq-1");
        ((EditText) create.findViewById(R.id.manual_incident_body_et)).setText("Consumers stopped at 10:02");
        assertFalse("nothing to send to yet", Shadows.shadowOf(create).getOptionsMenu().findItem(R.id.action_create_incident).isVisible());

        create.findViewById(R.id.manual_incident_send_to_header_rl).performClick();
        Activity picker = host.runUntil(PeoplePoliciesPickerActivity.class, 20000);
        tap(picker, "@carol");
        Shadows.shadowOf(picker).clickMenuItem(2);
        Ui.result(create, picker);
        host.run(300);
        assertTrue(Shadows.shadowOf(create).getOptionsMenu().findItem(R.id.action_create_incident).isVisible());
        Shadows.shadowOf(create).clickMenuItem(R.id.action_create_incident);

        assertTrue(Host.await(() -> backend.incidents("acme").contains("Queue stuck on mq-1"), 15000));
        String created = backend.incidents("acme");
        assertTrue(created, created.substring(created.indexOf("Queue stuck on mq-1")).contains("carol"));
        host.run(1000);
        assertTrue(Host.screen(host.current()), create.isFinishing());
    }
}
