package jobs.incidents;

import static jobs.incidents.Incidents.field;
import static jobs.incidents.Incidents.row;
import static jobs.incidents.Incidents.shows;
import static jobs.incidents.Incidents.string;
import static jobs.incidents.Incidents.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.EditText;

import com.quabero.androidclient.ManualIncidentCreationActivity;
import com.quabero.androidclient.PeoplePoliciesPickerActivity;
import com.quabero.androidclient.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import start.Host;
import stubs.backend.Backend;

/** Incident list jobs (issue 9): browse the tabs (C1), copy a row (C14), ack all (C5), create a manual incident (C9). */
@RunWith(RobolectricTestRunner.class)
public class IncidentListJobsTest {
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
        Incidents.returnResult(create, picker);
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
