package jobs.maintenance;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.quabero.androidclient.ConferenceBridgeAttachActivity;
import com.quabero.androidclient.ConferenceBridgeCreateActivity;
import com.quabero.androidclient.R;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Host;
import start.StandIn;
import start.Ui;

/** I2: a custom bridge from a URL, phone and notes; its URL must be a web link (http or https). */
@RunWith(RobolectricTestRunner.class)
public class ConferenceBridgeRulesTest {
    @ClassRule
    public static final StandIn standIn = new StandIn();

    @Test
    public void customBridgeNeedsAWebLink() {
        Host host = new Host();
        Activity detail = ConferenceBridgeJobsTest.incidentActions(host, "carol", "#101");
        Ui.tap(detail, "Add Conference Bridge");
        Activity attach = host.runUntil(ConferenceBridgeAttachActivity.class, 20000);
        // The custom entry, not a preset row, opens the create screen.
        attach.findViewById(R.id.custom_container).performClick();
        Activity create = host.runUntil(ConferenceBridgeCreateActivity.class, 20000);

        ((EditText) create.findViewById(R.id.url_et)).setText("meet.example.test/ops");
        create.findViewById(R.id.start_conf_bridge_btn).performClick();
        Ui.see(create, "Please enter a valid link.");
        // The refused link must not reach the backend: incident 101's bridge still lacks its host.
        assertFalse(ConferenceBridgeJobsTest.bridgeOf("101"), ConferenceBridgeJobsTest.bridgeOf("101").contains("meet.example.test"));
        Ui.tap(create, "OK");

        ((EditText) create.findViewById(R.id.url_et)).setText("https://meet.example.test/ops");
        ((EditText) create.findViewById(R.id.number_et)).setText("+15550123");
        ((EditText) create.findViewById(R.id.notes_et)).setText("Ops bridge");
        create.findViewById(R.id.start_conf_bridge_btn).performClick();
        Ui.see(create, "Conference Bridge Added");
        String bridge = ConferenceBridgeJobsTest.bridgeOf("101");
        assertTrue(bridge, bridge.contains("https://meet.example.test/ops") && bridge.contains("+15550123") && bridge.contains("Ops bridge"));

        // the screen is recreated (a rotation) with the dialog up: the dialog is rebuilt, and its back button closes it
        create.recreate();
        // Host.run returns the current activity, which after recreate is the new instance, not
        // create.
        Activity again = host.run(500);
        Ui.tap(again, "Back to incident");
        // Closing the rebuilt dialog must leave the screen open, with the stored notes still
        // shown.
        assertTrue(Host.screen(again), Host.await(() -> Ui.dialog() == null, 5000));
        assertFalse(Host.screen(again), again.isFinishing());
        Ui.see(again, "Ops bridge");
    }
}
