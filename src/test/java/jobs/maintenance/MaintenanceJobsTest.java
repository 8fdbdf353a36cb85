package jobs.maintenance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static start.StandIn.backend;

import android.app.Activity;
import android.widget.EditText;
import android.widget.Switch;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.quabero.androidclient.MaintenanceModeCreationActivity;
import com.quabero.androidclient.MaintenanceModeDetailsActivity;
import com.quabero.androidclient.MaintenanceModeListActivity;
import com.quabero.androidclient.R;
import com.quabero.androidclient.RouteKeySelectActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Host;
import start.Rest;
import start.SignIn;
import start.StandIn;
import start.Ui;

/**
 * Maintenance mode jobs (H1-H4): the incidents actions sheet opens the list of active maintenance modes; an
 * admin starts one for chosen routing keys or for everything, sees its details and ends it.
 */
@RunWith(RobolectricTestRunner.class)
public class MaintenanceJobsTest {
    /** A fresh stand-in for each test: what one test changes is not in another\'s way. */
    @Rule
    public final StandIn standIn = new StandIn();

    /** Signs in, opens the incidents tab, its actions sheet, and there "Maintenance Mode". */
    static Activity maintenanceList(Host host, String user) {
        Activity home = SignIn.as(host, user);
        ((BottomNavigationView) home.findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.nav_incidents);
        host.run(500);
        return openList(host, home);
    }

    static Activity openList(Host host, Activity home) {
        Ui.menu(home, R.id.action_incident_list_actions);
        Ui.tap(home, "Maintenance Mode");
        return host.runUntil(MaintenanceModeListActivity.class, 20000);
    }

    /** From the list, the start button opens the creation screen; the purpose is typed in. */
    static Activity creation(Host host, Activity list, String purpose) {
        list.findViewById(R.id.start_mm_fab).performClick();
        Activity create = host.runUntil(MaintenanceModeCreationActivity.class, 20000);
        ((EditText) create.findViewById(R.id.mm_purpose_et)).setText(purpose);
        return create;
    }

    static String active() {
        return Rest.get("api/v1/org/acme/maintenancemode");
    }

    /** H1, H3, H4: none active; put "database" into maintenance mode; it is listed; its details end it. */
    @Test
    public void routingKeyMaintenanceModeStartsIsListedAndEnds() {
        Host host = new Host();
        Activity list = maintenanceList(host, "alice");
        Ui.see(list, "No active maintenance modes");

        Activity create = creation(host, list, "DB upgrade");
        create.findViewById(R.id.add_keys_button).performClick();
        Activity keys = host.runUntil(RouteKeySelectActivity.class, 20000);
        Ui.see(keys, "web");
        ((android.view.View) Host.find(keys, "database").getParent()).findViewById(R.id.item_cb).performClick();
        Ui.menu(keys, android.R.id.home);
        Ui.result(create, keys);
        host.run(300);
        Ui.see(create, "database");

        Ui.menu(create, R.id.action_start_gmm);
        Ui.see(create, "Maintenance Mode Started");
        assertTrue(active(), active().contains("\"names\":[\"database\"]"));
        assertTrue(active(), active().contains("DB upgrade"));
        Ui.tap(create, "OK");
        list = host.runUntil(MaintenanceModeListActivity.class, 20000);
        Ui.see(list, "DB upgrade");

        Ui.tap(list, "DB upgrade");
        Activity details = host.runUntil(MaintenanceModeDetailsActivity.class, 20000);
        Ui.see(details, "database");
        Ui.menu(details, R.id.action_end_gmm);
        Ui.see(details, "\"DB upgrade\", started by Alice Archer, has ended.");
        assertFalse(active(), active().contains("DB upgrade"));
        Ui.tap(details, "OK");
        list = host.runUntil(MaintenanceModeListActivity.class, 20000);
        Ui.see(list, "No active maintenance modes");
    }

    /** H2: without granular maintenance mode, the start button asks to confirm and starts a global one (only one). */
    @Test
    public void globalMaintenanceModeWithoutGranularFeature() {
        backend.feature("acme", "granularmaintenancemode", false);
        try {
            Host host = new Host();
            Activity list = maintenanceList(host, "carol");
            list.findViewById(R.id.start_mm_fab).performClick();
            Ui.tap(list, "Start");
            Ui.see(list, "Maintenance Mode Started");
            assertTrue(active(), active().contains("\"isGlobal\":true"));
            // (no purpose is asked for: the row shows an empty one)
            Ui.see(list, "(Muting ALL Incidents)");
            assertTrue(Host.await(() -> list.findViewById(R.id.start_mm_fab).getVisibility() != android.view.View.VISIBLE, 20000));
            Ui.tap(list, "OK");

            // the started message closes the list; opened again, its row's delete button ends the maintenance mode
            Activity again = openList(host, host.runUntil(com.quabero.androidclient.QuabeRoActivity.class, 20000));
            Ui.see(again, "(Muting ALL Incidents)");
            again.findViewById(R.id.delete_btn).performClick();
            Ui.tap(again, "OK");
            Ui.see(again, "No active maintenance modes");
        } finally {
            backend.feature("acme", "granularmaintenancemode", true);
        }
    }

    /** H3's "All incidents" switch (and H4 from the list): with "All incidents" on, a global maintenance mode starts and the list marks it as muting everything. */
    @Test
    public void globalMaintenanceModeStarts() {
        Host host = new Host();
        Activity list = maintenanceList(host, "carol");
        Activity create = creation(host, list, "Network work");
        ((Switch) create.findViewById(R.id.global_switch)).performClick();
        Ui.menu(create, R.id.action_start_gmm);
        Ui.tap(create, "OK");
        assertTrue(active(), active().contains("\"isGlobal\":true"));
        list = host.runUntil(MaintenanceModeListActivity.class, 20000);
        Ui.see(list, "Network work (Muting ALL Incidents)");
        assertEquals(1, ((RecyclerView) list.findViewById(R.id.gmm_list_rv)).getAdapter().getItemCount());

        // the row's delete button ends it too
        list.findViewById(R.id.delete_btn).performClick();
        Ui.see(list, "Maintenance Mode Ended");
        assertFalse(active(), active().contains("Network work"));
        Ui.tap(list, "OK");
        Ui.see(list, "No active maintenance modes");
    }
}
