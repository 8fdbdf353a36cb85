package jobs.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;
import static start.StandIn.backend;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.provider.ContactsContract;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import com.quabero.androidclient.QuabeRoActivity;
import com.quabero.androidclient.R;
import com.quabero.androidclient.activation.ActivationActivity;
import com.quabero.androidclient.activation.model.ActivationStep;

import app.activation.ActivationManager;
import onboarding.NotifyOption;
import start.Host;
import start.Rest;
import jobs.settings.DeviceContacts;
import start.StandIn;
import start.Ui;

/** Onboarding jobs (A12-A15): a signed-in user whose setup is unfinished goes through its steps. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingJobsTest {
    @ClassRule
    public static final StandIn standIn = new StandIn();

    /** A12: "Next" on "get notified", pick the text-message card, "Next": the phone step shows, the choice is stored. */
    @Test
    public void chooseTextThenCall() {
        Host host = new Host();
        Steps.toPhone(host, "bob");
        ActivationStep step = ActivationManager.INSTANCE.loadActivationStep();
        assertTrue(step.getName(), step instanceof ActivationStep.EnterPhoneNumber);
        assertEquals(NotifyOption.OptionTwoTextCall, step.getNotificationSelection());
    }

    /**
     * A13, A14: type a new number, "Next": the stand-in holds it; type the code it texted: verified there, and the
     * primary paging policy texts then calls that number. Summary "Next", contacts "Next", "Allow" (the user allows
     * the contacts permission): the service's contact card is written; "Enter": the device is registered at the
     * stand-in, the onboarding flag is cleared and the home screen shows.
     */
    @Test
    public void addVerifyPhoneAndFinish() throws Exception {
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        Host host = new Host();
        Activity activation = Steps.toPhone(host, "bob");
        Steps.type(activation, R.id.phone_number_et, "+1 555 010 0177");
        Steps.tap(host, activation, R.id.next_btn);
        Steps.waitFor(host, activation, R.id.activationVerifyPhoneFragment);
        assertTrue(Rest.get(METHODS), Rest.get(METHODS).contains("\"Primary Phone\",\"value\":\"+1 555 010 0177\""));
        assertTrue(backend.outbox("bob").toString(), Host.await(() -> Steps.code(backend, "bob") != null, 20000));
        Steps.type(activation, R.id.verify_et, Steps.code(backend, "bob"));
        Steps.waitFor(host, activation, R.id.activationNotificationSummaryFragment);
        String methods = Rest.get(METHODS);
        String id = methods.replaceAll(".*\"value\":\"\\+1 555 010 0177\",\"id\":(\\d+),\"verified\":\"verified\".*", "$1");
        assertTrue(methods, id.matches("\\d+"));
        assertTrue(Rest.get(POLICIES), Rest.get(POLICIES).contains("\"policySteps\":[{\"nextStepDelay\":5,\"notifications\":[{\"notificationType\":\"sms\",\"contactMethodId\":" + id
                + "}]},{\"nextStepDelay\":5,\"notifications\":[{\"notificationType\":\"phone\",\"contactMethodId\":" + id + "}]}]"));

        Steps.tap(host, activation, R.id.next_btn);
        Steps.waitFor(host, activation, R.id.activationAddVoContactFragment);
        Steps.tap(host, activation, R.id.next_btn);
        Ui.answer(Ui.CONTINUE);
        assertEquals(20255, shadowOf(activation).getLastRequestedPermission().requestCode);
        shadowOf(Host.app()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        activation.onRequestPermissionsResult(20255, shadowOf(activation).getLastRequestedPermission().requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Steps.waitFor(host, activation, R.id.activationSetupCompleteFragment);
        assertTrue(DeviceContacts.rows.stream().anyMatch(row -> "Beacon Alerts".equals(row.getAsString(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME))));

        Steps.tap(host, activation, R.id.enter_button);
        assertTrue(backend.devices("bob").toString(), Host.await(() -> !backend.devices("bob").isEmpty(), 20000));
        assertFalse(ActivationManager.INSTANCE.isInActivation());
        Activity home = host.runUntil(QuabeRoActivity.class, 20000);
        assertTrue(Host.screen(home), home instanceof QuabeRoActivity);
    }

    /**
     * A15: onboarding left at the phone step; the app started again from the launcher offers to start again with the
     * text-message option in progress; "Continue" goes on at the phone step with that option.
     */
    @Test
    public void restartOffersToStartAgain() {
        Steps.toPhone(new Host(), "bob");
        Host again = new Host();
        again.launch();
        Activity activation = again.runUntil(ActivationActivity.class, 20000);
        assertTrue(Host.screen(activation), activation instanceof ActivationActivity);
        Steps.waitFor(again, activation, R.id.activationStartAgainFragment);
        assertTrue(Host.screen(activation), Host.screen(activation).contains(activation.getString(R.string.send_a_text)));
        assertEquals(NotifyOption.OptionTwoTextCall, ((ActivationStep.StartedAgain) ActivationManager.INSTANCE.loadActivationStep()).getSelection());
        Steps.tap(again, activation, R.id.continue_btn);
        Steps.waitFor(again, activation, R.id.activationSetupPhoneFragment);
        assertTrue(Host.screen(activation), Host.screen(activation).contains(activation.getString(R.string.verify_text_phone_call_at)));
    }

    /**
     * A15: onboarding left at the phone step, the home screen opened: the Menu tab is badged; on the Menu page "Finish
     * setting up" shows, and tapping it reopens the onboarding, which offers to start again.
     */
    @Test
    public void menuEntryResumesAtStoredStep() {
        Host host = new Host();
        Steps.toPhone(host, "bob");
        host.start(new Intent(Host.app(), QuabeRoActivity.class));
        Activity home = host.runUntil(QuabeRoActivity.class, 20000);
        Drawable icon = ((BottomNavigationView) home.findViewById(R.id.bottom_nav)).getMenu().findItem(R.id.nav_settings).getIcon();
        assertEquals(2, ((LayerDrawable) icon.getCurrent()).getNumberOfLayers());
        home.findViewById(R.id.nav_settings).performClick();
        assertTrue(Host.screen(home), Host.await(() -> Host.find(home, "Finish setting up") != null, 20000));
        Host.find(home, "Finish setting up").performClick();
        Activity activation = host.runUntil(ActivationActivity.class, 20000);
        assertTrue(Host.screen(activation), activation instanceof ActivationActivity);
        Steps.waitFor(host, activation, R.id.activationStartAgainFragment);
    }

    static final String METHODS = "api/v1/org/acme/profile/bob/methods", POLICIES = "api/v2/org/acme/profile/bob/paging-policies";
}
