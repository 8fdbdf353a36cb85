package jobs.incidents;

import static jobs.incidents.Incidents.field;
import static jobs.incidents.Incidents.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static start.Ui.shows;
import static start.Ui.tap;
import static start.StandIn.backend;

import android.app.Activity;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.quabero.androidclient.IncidentDetailActivity;
import com.quabero.androidclient.R;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Host;
import start.Rest;
import start.SignIn;
import start.StandIn;

/** Incident jobs: open the details (C2) and alert details (C11), acknowledge (C3) and resolve (C4). */
@RunWith(RobolectricTestRunner.class)
public class IncidentActionJobsTest {
    @ClassRule
    public static final StandIn standIn = new StandIn();

    static Activity openDetail(Host host, Activity home, String incident) {
        row(home, incident).findViewById(R.id.content_wrapper).performClick();
        Activity detail = host.runUntil(IncidentDetailActivity.class, 20000);
        assertTrue(Host.screen(detail), detail instanceof IncidentDetailActivity);
        return detail;
    }

    /** C2 + C11: a tapped row opens the incident; its alert details tab shows the alert the server sent. */
    @Test
    public void rowOpensTheIncidentAndItsAlertDetails() {
        Host host = new Host();
        Activity home = Incidents.openList(host, "bob");
        Incidents.tab(home, "All");
        Activity detail = openDetail(host, home, "101");
        assertTrue(Host.screen(detail), shows(detail, "Incident #101"));
        tap(detail, "ALERT DETAILS");
        assertTrue(Host.screen(detail), shows(detail, "DISK CRITICAL - 97% used on /var"));
    }

    /** C2: #101's annotations tab shows its alert's annotations; its timeline tab shows the chat about it. */
    @Test
    public void annotationsAndTimelineTabsShowTheIncidentsEntries() {
        Host host = new Host();
        Activity home = Incidents.openList(host, "bob");
        Incidents.tab(home, "All");
        Activity detail = openDetail(host, home, "101");
        tap(detail, "ANNOTATIONS");
        assertTrue(Host.screen(detail), shows(detail, "Runbook:") && shows(detail, "Rotate logs first"));
        tap(detail, "TIMELINE");
        assertTrue(Host.screen(detail), shows(detail, "Looking at db-1 now"));
    }

    /** Opens a link from a browser or a mail as the system does: to the activity whose filter takes it. */
    static Activity openLink(Host host, String url) {
        android.content.Intent link = new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url));
        android.content.pm.ActivityInfo target = Host.app().getPackageManager().resolveActivity(link, 0).activityInfo;
        host.start(link.setClassName(target.packageName, target.name));
        Activity detail = host.runUntil(IncidentDetailActivity.class, 20000);
        assertTrue(Host.screen(detail), detail instanceof IncidentDetailActivity);
        return detail;
    }

    /** C2 from the portal's incident link: the incident opens on the tab the link names, on its summary when none. */
    @Test
    public void portalLinkOpensTheIncidentOnItsTab() throws Exception {
        String incident = Rest.alert("web", "web-7");
        Host host = new Host();
        SignIn.as(host, "carol");
        Activity summary = openLink(host, "https://portal.quabero.com/client/acme#/incident/" + incident);
        assertTrue(Host.screen(summary), shows(summary, "Incident #" + incident) && shows(summary, "Paging"));
        assertEquals(0, ((TabLayout) summary.findViewById(R.id.tabs)).getSelectedTabPosition());
        summary.finish();
        Activity alert = openLink(host, "https://portal.quabero.com/client/acme#/incident/" + incident + "/alertDetails");
        assertTrue(Host.screen(alert), shows(alert, "state_message: DISK CRITICAL on web-7"));
        assertEquals(1, ((TabLayout) alert.findViewById(R.id.tabs)).getSelectedTabPosition());
    }

    /** C13: #102's stakeholders tab shows the message its stakeholders were sent. */
    @Test
    public void stakeholdersTabShowsTheStakeholderMessages() {
        Host host = new Host();
        Activity home = Incidents.openList(host, "bob");
        Incidents.tab(home, "All");
        Activity detail = openDetail(host, home, "102");
        tap(detail, "STAKEHOLDERS");
        assertTrue(Host.screen(detail), Host.await(() -> Host.screen(detail).contains("Some checkouts fail; we are on it."), 20000));
    }

    /** C3: the ack button of a swiped row acknowledges the incident on the server, and the row shows it acked. */
    @Test
    public void rowAckAcknowledgesTheIncident() {
        Host host = new Host();
        Activity home = Incidents.openList(host, "bob");
        Incidents.tab(home, "All");
        row(home, "101").findViewById(R.id.ack_btn).performClick();
        assertTrue(Host.await(() -> "ACKED".equals(field(backend, "101", "phase")), 15000));
        assertTrue(field(backend, "101", "ackUsers").contains("bob"));
        assertTrue(Host.screen(home), Host.await(() -> ((TextView) row(home, "101").findViewById(R.id.incident_title_tv))
                .getText().toString().contains("Acked"), 15000));
    }

    /** C3 from the incident's summary card: its Ack acknowledges the incident paged to the user; the screen shows it acked. */
    @Test
    public void summaryCardAckAcknowledgesTheIncident() throws Exception {
        String incident = Rest.alert("database", "db-5");
        String user = field(backend, incident, "users").replaceAll("[\\[\\]\"]", "");
        Host host = new Host();
        Activity home = Incidents.openList(host, user);
        Incidents.tab(home, "All");
        Activity detail = openDetail(host, home, incident);
        assertTrue(Host.screen(detail), shows(detail, "TRIGGERED"));
        detail.findViewById(R.id.paging_card).findViewById(R.id.ack_btn).performClick();
        assertTrue(Host.await(() -> "ACKED".equals(field(backend, incident, "phase")), 15000));
        assertTrue(field(backend, incident, "ackUsers").contains(user));
        assertTrue(Host.screen(detail), shows(detail, "#" + incident + " Acked"));
    }

    /** C4: Resolve in the incident's toolbar resolves it on the server; the list (triggered and acked) drops it. */
    @Test
    public void detailResolveResolvesTheIncident() {
        Host host = new Host();
        Activity home = Incidents.openList(host, "bob");
        Activity detail = openDetail(host, home, "102");
        Host.await(() -> false, 500);
        detail.findViewById(R.id.resolve_menu_btn).performClick();
        assertTrue(Host.await(() -> "RESOLVED".equals(field(backend, "102", "phase")), 15000));
        assertTrue(field(backend, "102", "resolvedBy").equals("bob"));
        detail.finish();
        host.run(300);
        assertTrue(Host.screen(home), Host.await(() -> Incidents.findRow(home, "102") == null, 15000));
    }
}
