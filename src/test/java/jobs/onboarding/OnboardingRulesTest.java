package jobs.onboarding;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static start.StandIn.backend;

import android.app.Activity;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.quabero.androidclient.R;

import start.Host;
import start.Rest;
import start.StandIn;

/** The rules the onboarding's phone steps check: a number that is no phone number, a wrong code. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingRulesTest {
    @ClassRule
    public static final StandIn standIn = new StandIn();

    /** "Next" stays off for a number too short to be one; a wrong code shows the error and leaves it unverified. */
    @Test
    public void invalidNumberAndWrongCode() {
        Host host = new Host();
        Activity activation = Steps.toPhone(host, "bob");
        Steps.type(activation, R.id.phone_number_et, "12");
        assertFalse(Steps.step(activation).findViewById(R.id.next_btn).isEnabled());

        Steps.type(activation, R.id.phone_number_et, "+1 555 010 0166");
        Steps.tap(host, activation, R.id.next_btn);
        Steps.waitFor(host, activation, R.id.activationVerifyPhoneFragment);
        assertTrue(backend.outbox("bob").toString(), Host.await(() -> Steps.code(backend, "bob") != null, 20000));
        Steps.type(activation, R.id.verify_et, "0000".equals(Steps.code(backend, "bob")) ? "1111" : "0000");
        String error = activation.getString(R.string.error_failed_to_verify);
        assertTrue(Host.screen(activation), Host.await(() -> { Steps.windowsVisible(); return Host.screen(activation).contains(error); }, 20000));
        assertTrue(Rest.get(OnboardingJobsTest.METHODS), Rest.get(OnboardingJobsTest.METHODS).contains("\"value\":\"+1 555 010 0166\",\"id\":"));
        assertFalse(Rest.get(OnboardingJobsTest.METHODS).matches(".*0166\",\"id\":\\d+,\"verified\":\"verified\".*"));
    }
}
