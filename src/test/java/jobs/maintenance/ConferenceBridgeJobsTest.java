package jobs.maintenance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.quabero.androidclient.ConferenceBridgeAttachActivity;
import com.quabero.androidclient.ConferenceBridgeJoinActivity;
import com.quabero.androidclient.IncidentDetailActivity;
import com.quabero.androidclient.R;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import start.Host;
import start.Rest;
import start.SignIn;
import start.StandIn;
import start.Ui;

/**
 * Conference bridge jobs (I1 and I3): from an incident's actions sheet, attach the organisation's preset
 * bridge, and join an attached bridge (its link is handed to the system).
 */
@RunWith(RobolectricTestRunner.class)
public class ConferenceBridgeJobsTest {
    @ClassRule
    public static final StandIn standIn = new StandIn();

    /** Signs in, opens the incidents tab and there the incident whose row starts with the given text, then its actions sheet. */
    static Activity incidentActions(Host host, String user, String row) {
        Activity home = SignIn.as(host, user);
        ((BottomNavigationView) home.findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.nav_incidents);
        host.run(500);
        Ui.tapRow(home, row);
        Activity detail = host.runUntil(IncidentDetailActivity.class, 20000);
        host.run(1000);
        detail.findViewById(R.id.kabob_btn).performClick();
        host.run(300);
        return detail;
    }

    static String bridgeOf(String incident) {
        return Rest.get("api/v1/org/acme/incidents/" + incident + "/conference-bridge");
    }

    /** I3: incident 102 has the war-room bridge: the join screen shows it, and Join opens its link. */
    @Test
    public void joinOpensTheBridgeLink() {
        Host host = new Host();
        Activity detail = incidentActions(host, "bob", "#102");
        Ui.tap(detail, "View Conference Bridge");
        Activity join = host.runUntil(ConferenceBridgeJoinActivity.class, 20000);
        Ui.see(join, "+15550199");
        Ui.see(join, "PIN 4242");
        joinOpens(join, "https://meet.example.test/war-room");
    }

    /** The join screen shows the bridge's link; Join, confirmed, hands the link to the system. */
    static void joinOpens(Activity join, String link) {
        Ui.see(join, link);
        join.findViewById(R.id.join_btn).performClick();
        Ui.see(join, "Open Conference Bridge");
        Ui.tap(join, "Join");
        Intent[] started = new Intent[1];
        assertTrue(Host.await(() -> (started[0] = Shadows.shadowOf(Host.app()).getNextStartedActivity()) != null, 20000));
        Intent open = started[0];
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(link, open.getDataString());
    }

    /**
     * I1 then I3: incident 101 has no bridge: "Add Conference Bridge" lists the presets; picking one attaches it; back on
     * the incident, its actions offer the bridge, and Join opens its link.
     */
    @Test
    public void attachPresetBridge() {
        Host host = new Host();
        Activity detail = incidentActions(host, "carol", "#101");
        Ui.tap(detail, "Add Conference Bridge");
        Activity attach = host.runUntil(ConferenceBridgeAttachActivity.class, 20000);
        Ui.tap(attach, "War room");
        Ui.see(attach, "Conference Bridge Added");
        assertTrue(bridgeOf("101"), bridgeOf("101").contains("https://meet.example.test/war-room"));

        Ui.tap(attach, "Back to incident");
        host.run(1000);
        detail.findViewById(R.id.kabob_btn).performClick();
        Ui.tap(detail, "View Conference Bridge");
        joinOpens(host.runUntil(ConferenceBridgeJoinActivity.class, 20000), "https://meet.example.test/war-room");
    }
}
