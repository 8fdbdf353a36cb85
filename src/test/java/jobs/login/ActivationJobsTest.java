package jobs.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.navigation.NavDestination;
import androidx.navigation.fragment.NavHostFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.quabero.androidclient.R;
import com.quabero.androidclient.activation.ActivationActivity;

import app.activation.ActivationManager;
import app.session.SocketManager;
import start.Host;
import start.Rest;
import start.StandIn;

/** A10, A11: an invitation or "set password" link opens onboarding; the account is set up at the stand-in and signed in. */
@RunWith(RobolectricTestRunner.class)
public class ActivationJobsTest {
    @Rule
    public final StandIn standIn = new StandIn();

    /** A10 erin's invitation link: she types her name, a username and a password; signed in, onboarding goes on. */
    @Test
    public void invitationLinkCreatesAccount() throws Exception {
        Host host = Screens.newHost();
        Activity onboarding = openLink(host, "https://portal.quabero.com/client/#/onboarding/create-user/invite-erin");
        View form = waitFor(host, onboarding, R.id.activationCreateAccountFragment);
        type(form, R.id.first_name_et, "Erin");
        type(form, R.id.last_name_et, "Evans");
        type(form, R.id.username_et, "erin");
        type(form, R.id.password_enter_et, "erin-pass");
        type(form, R.id.password_confirm_et, "erin-pass");
        form.findViewById(R.id.next_btn).performClick();
        waitFor(host, onboarding, R.id.activationGetNotifiedFragment);
        assertEquals("erin", SocketManager.getInstance().newLogoutRequest().username);
        assertTrue(Rest.call("GET", "api/v2/org/acme/users/erin", "erin", null).contains("\"firstName\":\"Erin\",\"lastName\":\"Evans\""));
        assertTrue(ActivationManager.INSTANCE.hasActivationToken("invite-erin", "erin"));
    }

    /** A11 frank's "set password" link: only the password is asked; it is stored, and he is signed in. */
    @Test
    public void setLinkSetsPassword() throws Exception {
        Host host = Screens.newHost();
        Activity onboarding = openLink(host, "https://portal.quabero.com/client/#/set/set-frank");
        View form = waitFor(host, onboarding, R.id.activationCreateAccountFragment);
        assertEquals(View.GONE, form.findViewById(R.id.names_ll).getVisibility());
        type(form, R.id.password_enter_et, "frank-pass");
        type(form, R.id.password_confirm_et, "frank-pass");
        form.findViewById(R.id.next_btn).performClick();
        waitFor(host, onboarding, R.id.activationGetNotifiedFragment);
        assertEquals("frank", SocketManager.getInstance().newLogoutRequest().username);
        assertTrue(Rest.call("GET", "api/v2/org/initech/users/frank", "frank", null).contains("\"username\":\"frank\""));
    }

    /** An invitation the server doesn't know (used or never sent): its message shows, the form stays, no account is made. */
    @Test
    public void unknownInvitationShowsServerMessage() throws Exception {
        Host host = Screens.newHost();
        Activity onboarding = openLink(host, "https://portal.quabero.com/client/#/onboarding/create-user/invite-gone");
        View form = waitFor(host, onboarding, R.id.activationCreateAccountFragment);
        type(form, R.id.first_name_et, "Gina");
        type(form, R.id.last_name_et, "Gray");
        type(form, R.id.username_et, "gina");
        type(form, R.id.password_enter_et, "gina-pass");
        type(form, R.id.password_confirm_et, "gina-pass");
        form.findViewById(R.id.next_btn).performClick();
        assertTrue(Host.screen(onboarding), Host.await(() -> Host.find(onboarding, "This invitation is invalid or has been used") != null, 20000));
        assertEquals(R.id.activationCreateAccountFragment, nav(onboarding).getNavController().getCurrentDestination().getId());
        assertTrue(Rest.call("GET", "api/v2/org/acme/users/gina", "alice", null).contains("Unknown user gina"));
    }

    /** The link opened from an email, as the system does; returns the onboarding screen it leads to. */
    private static Activity openLink(Host host, String url) {
        Screens.openLink(host, url);
        Activity onboarding = host.runUntil(ActivationActivity.class, 20000);
        assertTrue(Host.screen(onboarding), onboarding instanceof ActivationActivity);
        return onboarding;
    }

    private static NavHostFragment nav(Activity activation) {
        return (NavHostFragment) ((FragmentActivity) activation).getSupportFragmentManager().findFragmentById(R.id.host_fragment);
    }

    /** Runs until the onboarding step (its destination in the activation graph) shows; returns its screen. */
    private static View waitFor(Host host, Activity activation, int destination) {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; host.run(50)) {
            NavDestination shown = nav(activation).getNavController().getCurrentDestination();
            Fragment step = nav(activation).getChildFragmentManager().getPrimaryNavigationFragment();
            if (shown != null && shown.getId() == destination && step != null && step.getView() != null) return step.getView();
        }
        throw new AssertionError("not at " + activation.getResources().getResourceEntryName(destination) + ":\n" + Host.screen(activation));
    }

    private static void type(View form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }
}
