package jobs.onboarding;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.navigation.NavDestination;
import androidx.navigation.fragment.NavHostFragment;

import com.quabero.androidclient.R;
import com.quabero.androidclient.activation.ActivationActivity;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import app.activation.ActivationManager;
import start.Host;
import start.SignIn;
import stubs.backend.Backend;

/** What a user does on the onboarding screens: open them, wait for a step, tap its buttons. */
final class Steps {
    private Steps() {
    }

    /**
     * Signs in as the user, whose onboarding is unfinished (the flag the activation link sets), and opens the app from
     * the launcher again: the splash screen resumes the onboarding.
     */
    static Activity resume(Host host, String user) {
        SignIn.as(host, user);
        ActivationManager.INSTANCE.setInActivation(true);
        host.launch();
        Activity activation = host.runUntil(ActivationActivity.class, 20000);
        if (!(activation instanceof ActivationActivity)) throw new AssertionError("no onboarding:\n" + Host.screen(activation));
        return activation;
    }

    static NavHostFragment nav(Activity activation) {
        return (NavHostFragment) ((FragmentActivity) activation).getSupportFragmentManager().findFragmentById(R.id.host_fragment);
    }

    /** The step shown (its destination id in the activation graph). */
    static int shown(Activity activation) {
        NavDestination destination = nav(activation).getNavController().getCurrentDestination();
        return destination == null ? 0 : destination.getId();
    }

    /** The screen of the step shown. */
    static View step(Activity activation) {
        Fragment fragment = nav(activation).getChildFragmentManager().getPrimaryNavigationFragment();
        return fragment == null ? null : fragment.getView();
    }

    /** Runs until the step is shown and its entry animation has played. */
    static void waitFor(Host host, Activity activation, int destination) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end && !(shown(activation) == destination && step(activation) != null)) {
            windowsVisible();
            host.run(50);
        }
        if (shown(activation) != destination) throw new AssertionError("not at " + activation.getResources().getResourceEntryName(destination) + ":\n" + Host.screen(activation));
        host.run(700);
    }

    /** Taps a view of the step shown. */
    static void tap(Host host, Activity activation, int id) {
        View view = step(activation).findViewById(id);
        if (view == null) throw new AssertionError("no " + activation.getResources().getResourceEntryName(id) + ":\n" + Host.screen(activation));
        view.performClick();
        host.run(100);
    }

    /** From the "get notified" step: "Next", the text-message card, "Next": the phone step. */
    static Activity toPhone(Host host, String user) {
        Activity activation = resume(host, user);
        waitFor(host, activation, R.id.activationGetNotifiedFragment);
        tap(host, activation, R.id.next_btn);
        waitFor(host, activation, R.id.activationSelectNotificationsFragment);
        tap(host, activation, R.id.second_option_card);
        tap(host, activation, R.id.next_btn);
        waitFor(host, activation, R.id.activationSetupPhoneFragment);
        return activation;
    }

    /** Types the text into a field of the step shown. */
    static void type(Activity activation, int id, String text) {
        ((EditText) step(activation).findViewById(id)).setText(text);
    }

    /** The last code the stand-in texted to the user ("code 1234 NUMBER" in its outbox), or null. */
    static String code(Backend backend, String user) {
        String code = null;
        for (String sent : backend.outbox(user)) if (sent.startsWith("code ")) code = sent.split(" ")[1];
        return code;
    }

    /**
     * The window manager tells each window the app shows that it is visible (Robolectric's window session leaves them
     * invisible), so the animations that wait for a visible window (the progress dialog's) play as on a phone.
     */
    static void windowsVisible() {
        Object windows = ReflectionHelpers.callStaticMethod(ReflectionHelpers.loadClass(Steps.class.getClassLoader(), "android.view.WindowManagerGlobal"), "getInstance");
        for (Object root : new java.util.ArrayList<>((java.util.List<?>) ReflectionHelpers.getField(windows, "mRoots")))
            if (!(Boolean) ReflectionHelpers.getField(root, "mAppVisible"))
                ReflectionHelpers.callInstanceMethod(root, "dispatchAppVisibility", ClassParameter.from(boolean.class, true));
    }
}
