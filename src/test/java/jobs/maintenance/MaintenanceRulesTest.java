package jobs.maintenance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.quabero.androidclient.R;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Host;
import start.SignIn;
import start.StandIn;
import start.Ui;

/** The rules maintenance mode rests on: a purpose, at least one routing key, and an admin role. */
@RunWith(RobolectricTestRunner.class)
public class MaintenanceRulesTest {
    @ClassRule
    public static final StandIn standIn = new StandIn();

    /** Routing keys chosen but no purpose: the purpose field asks for one and nothing starts. */
    @Test
    public void noPurposeStartsNothing() {
        Host host = new Host();
        Activity create = MaintenanceJobsTest.creation(host, MaintenanceJobsTest.maintenanceList(host, "alice"), "");
        create.findViewById(R.id.global_switch).performClick();
        Ui.menu(create, R.id.action_start_gmm);
        host.run(500);
        EditText purpose = create.findViewById(R.id.mm_purpose_et);
        assertEquals("Please enter a purpose.", String.valueOf(purpose.getError()));
        assertFalse(MaintenanceJobsTest.active(), MaintenanceJobsTest.active().contains("instanceId"));
    }

    /** Routing keys switched on but none chosen: an error dialog, and nothing starts. */
    @Test
    public void noRoutingKeyStartsNothing() {
        Host host = new Host();
        Activity create = MaintenanceJobsTest.creation(host, MaintenanceJobsTest.maintenanceList(host, "alice"), "Deploy");
        create.findViewById(R.id.rk_switch).performClick();
        Ui.menu(create, R.id.action_start_gmm);
        Ui.see(create, "Please select at least one routing key.");
        assertFalse(MaintenanceJobsTest.active(), MaintenanceJobsTest.active().contains("instanceId"));
    }

    /** A user who is neither admin nor alert admin is not offered maintenance mode in the actions sheet. */
    @Test
    public void onlyAdminsAreOfferedMaintenanceMode() {
        Host host = new Host();
        Activity home = SignIn.as(host, "bob");
        ((BottomNavigationView) home.findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.nav_incidents);
        host.run(500);
        Ui.menu(home, R.id.action_incident_list_actions);
        Ui.see(home, "New Incident");
        assertFalse(Host.screen(home), Host.screen(home).contains("Maintenance Mode"));
    }
}
