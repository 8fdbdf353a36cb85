package jobs.incidents;

import static jobs.incidents.Incidents.field;
import static jobs.incidents.Incidents.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static start.Ui.shows;
import static start.Ui.tap;
import static start.StandIn.backend;

import android.app.Activity;
import android.widget.TimePicker;

import com.quabero.androidclient.AddRespondersConfirmActivity;
import com.quabero.androidclient.ConferenceBridgeAttachActivity;
import com.quabero.androidclient.PeoplePoliciesPickerActivity;
import com.quabero.androidclient.R;
import com.quabero.androidclient.SnoozeConfigurationActivity;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.Calendar;

import start.Host;
import start.Rest;
import start.StandIn;
import start.Ui;

/**
 * Incident jobs from the incident's screen: snooze (C6), reroute (C7), add responders (C8); and the rules
 * they rest on: a snooze time already past is tomorrow's, a reroute with nobody picked sends nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class IncidentRoutingJobsTest {
    @ClassRule
    public static final StandIn standIn = new StandIn();

    @BeforeClass
    public static void turnOnFeatures() {
        backend.feature("acme", "snoozeincidents", true);
        backend.feature("acme", "similarincidents", true);
    }

    static Activity openDetail(Host host, String incident) {
        Activity home = Incidents.openList(host, "bob");
        Incidents.tab(home, "All");
        return IncidentActionJobsTest.openDetail(host, home, incident);
    }

    /** Snoozes the incident from its actions sheet until the picked time; returns the time the app should send. */
    static long snooze(Host host, Activity detail, String incident, int hour, int minute) {
        detail.findViewById(R.id.kabob_btn).performClick();
        host.run(500);
        // once snoozed, the sheet offers to modify the snooze
        tap(detail, Host.find(detail, string(R.string.modify_snooze)) != null ? string(R.string.modify_snooze) : string(R.string.snooze));
        Activity snooze = host.runUntil(SnoozeConfigurationActivity.class, 20000);
        TimePicker picker = snooze.findViewById(R.id.snooze_timepicker);
        picker.setCurrentHour(hour);
        picker.setCurrentMinute(minute);
        Calendar at = Calendar.getInstance();
        at.set(Calendar.HOUR_OF_DAY, hour);
        at.set(Calendar.MINUTE, minute);
        at.set(Calendar.SECOND, 0);
        long expected = at.getTimeInMillis() < System.currentTimeMillis() ? at.getTimeInMillis() + 86400000L : at.getTimeInMillis();
        snooze.findViewById(R.id.submit_btn).performClick();
        assertTrue(Host.await(() -> field(backend, incident, "snoozed").matches("\\d+")
                && Long.parseLong(field(backend, incident, "snoozed")) / 60000 == expected / 60000, 15000));
        assertTrue(Host.screen(snooze), Host.await(snooze::isFinishing, 20000));
        return expected;
    }

    /** C6: a time picked later today snoozes the incident on the server until then. */
    @Test
    public void snoozeUntilAPickedTime() {
        Host host = new Host();
        Activity detail = openDetail(host, "101");
        Calendar later = Calendar.getInstance();
        later.add(Calendar.HOUR_OF_DAY, 2);
        long expected = snooze(host, detail, "101", later.get(Calendar.HOUR_OF_DAY), later.get(Calendar.MINUTE));
        assertEquals(expected / 60000, Long.parseLong(field(backend, "101", "snoozed")) / 60000);
    }

    /** Rule of C6: a time that is already past today snoozes until that time tomorrow. */
    @Test
    public void snoozeTimeAlreadyPastIsTomorrow() {
        Host host = new Host();
        Activity detail = openDetail(host, "101");
        Calendar before = Calendar.getInstance();
        before.add(Calendar.MINUTE, -5);
        long expected = snooze(host, detail, "101", before.get(Calendar.HOUR_OF_DAY), before.get(Calendar.MINUTE));
        assertTrue(expected > System.currentTimeMillis() + 23 * 3600000L);
        assertEquals(expected / 60000, Long.parseLong(field(backend, "101", "snoozed")) / 60000);
    }

    /** C10: the similar incidents tab of a disk alert lists the earlier one on the same host and service. */
    @Test
    public void similarIncidentsTabListsTheEarlierIncident() {
        Host host = new Host();
        Activity detail = openDetail(host, "101");
        tap(detail, "SIMILAR INCIDENTS");
        assertTrue(Host.screen(detail), shows(detail, "103"));
    }

    /** C12: the linked ServiceNow ticket shows on the summary card; Yes in the leaving dialog opens it. */
    @Test
    public void serviceNowTicketOpensInTheBrowser() {
        Host host = new Host();
        Activity detail = openDetail(host, "102");
        tap(detail, "#INC0010042");
        tap(detail, Incidents.string(R.string.yes));
        android.content.Intent[] view = new android.content.Intent[1];
        Host.await(() -> (view[0] = Shadows.shadowOf(Host.app()).getNextStartedActivity()) != null, 20000);
        assertTrue(String.valueOf(view[0]), view[0] != null && "https://servicenow.example.test/INC0010042".equals(view[0].getDataString()));
    }

    /** C7: reroute from the incident's toolbar to a picked person pages only that person. */
    @Test
    public void rerouteToAPickedPerson() {
        Host host = new Host();
        Activity detail = openDetail(host, "102");
        detail.findViewById(R.id.reroute_menu_btn).performClick();
        Activity picker = host.runUntil(PeoplePoliciesPickerActivity.class, 20000);
        tap(picker, "@carol");
        Shadows.shadowOf(picker).clickMenuItem(2);
        Ui.result(detail, picker);
        assertTrue(Host.await(() -> "[\"carol\"]".equals(field(backend, "102", "users")), 15000));
        assertEquals("UNACKED", field(backend, "102", "phase"));
        assertTrue(Host.screen(detail), shows(detail, "Incident #102 has been rerouted to"));
    }

    /** C7 from the list: the row's own reroute button pages only the person picked. */
    @Test
    public void rowRerouteToAPickedPerson() {
        String to = field(backend, "101", "users").contains("carol") ? "bob" : "carol";
        Host host = new Host();
        Activity home = Incidents.openList(host, "bob");
        Incidents.tab(home, "All");
        Incidents.row(home, "101").findViewById(R.id.reroute_btn).performClick();
        Activity picker = host.runUntil(PeoplePoliciesPickerActivity.class, 20000);
        tap(picker, "@" + to);
        Shadows.shadowOf(picker).clickMenuItem(2);
        Ui.result(home, picker);
        assertTrue(Host.await(() -> ("[\"" + to + "\"]").equals(field(backend, "101", "users")), 15000));
        assertTrue(Host.screen(home), shows(home, "Incident #101 has been rerouted to"));
    }

    /** Rule of C7: sending the picker with nobody picked sends no reroute. */
    @Test
    public void rerouteWithNobodyPickedSendsNothing() {
        Host host = new Host();
        Activity detail = openDetail(host, "101");
        String before = field(backend, "101", "users");
        detail.findViewById(R.id.reroute_menu_btn).performClick();
        Activity picker = host.runUntil(PeoplePoliciesPickerActivity.class, 20000);
        Shadows.shadowOf(picker).clickMenuItem(2);
        Ui.result(detail, picker);
        host.run(1500);
        assertEquals(before, field(backend, "101", "users"));
    }

    /** C8: add responders from the actions sheet: pick a person, confirm; the person is paged as well. */
    @Test
    public void addRespondersPagesThePickedPerson() {
        Host host = new Host();
        Activity detail = openDetail(host, "101");
        String before = field(backend, "101", "users");
        String added = before.contains("bob") ? "carol" : "bob";
        detail.findViewById(R.id.kabob_btn).performClick();
        host.run(500);
        tap(detail, string(R.string.add_responders));
        Activity picker = host.runUntil(PeoplePoliciesPickerActivity.class, 20000);
        tap(picker, "@" + added);
        Shadows.shadowOf(picker).clickMenuItem(2);
        Activity confirm = host.runUntil(AddRespondersConfirmActivity.class, 20000);
        assertTrue(Host.screen(confirm), confirm instanceof AddRespondersConfirmActivity);
        confirm.findViewById(R.id.save_responders_btn).performClick();
        assertTrue(Host.await(() -> field(backend, "101", "users").contains(added), 15000));
        String after = field(backend, "101", "users");
        for (String user : before.replaceAll("[\\[\\]\"]", "").split(",")) assertTrue(after, after.contains(user));
    }

    /** C8 with a bridge only: nobody picked, the preset "War room" bridge added; Save is offered and attaches it to the incident. */
    @Test
    public void addRespondersAttachesAPresetBridgeAlone() {
        Host host = new Host();
        Activity detail = openDetail(host, "101");
        detail.findViewById(R.id.kabob_btn).performClick();
        host.run(500);
        tap(detail, string(R.string.add_responders));
        Activity picker = host.runUntil(PeoplePoliciesPickerActivity.class, 20000);
        Shadows.shadowOf(picker).clickMenuItem(2);
        Activity confirm = host.runUntil(AddRespondersConfirmActivity.class, 20000);
        confirm.findViewById(R.id.add_conf_bridge_btn).performClick();
        Activity attach = host.runUntil(ConferenceBridgeAttachActivity.class, 20000);
        tap(attach, "War room");
        Ui.result(confirm, attach);
        Ui.see(confirm, "War room");
        android.view.View save = confirm.findViewById(R.id.save_responders_btn);
        assertTrue("Save is disabled\n" + Host.screen(confirm), save.isEnabled());
        save.performClick();
        assertTrue(Host.screen(confirm), Host.await(() -> Rest.get("api/v1/org/acme/incidents/101/conference-bridge")
                .contains("https://meet.example.test/war-room"), 15000));
    }
}
