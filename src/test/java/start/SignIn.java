package start;

import android.app.Activity;
import android.content.Intent;

import com.quabero.androidclient.NewFeatureIntroActivity;
import com.quabero.androidclient.QuabeRoActivity;
import com.quabero.androidclient.R;
import com.quabero.androidclient.activation.ActivationActivity;
import com.quabero.androidclient.networking.vomessage.VOLoginErrorProperties;

import java.util.concurrent.atomic.AtomicReference;

import app.session.SocketManager;

/**
 * Starts the app from its launcher, signs in to the backend stand-in with the app's own session (SocketManager, as
 * the login screen does), then opens the home screen that the app shows after a login.
 */
public final class SignIn {
    private SignIn() {
    }

    /** Returns the home screen (QuabeRoActivity) signed in as the seeded user of acme (password = name + "-pass"). */
    public static Activity as(Host host, String user) {
        host.launch();
        // nobody is signed in yet: the launcher goes on to the welcome screen
        host.runUntil(ActivationActivity.class, 30000);
        Object outcome = login(user);
        // a network change while the session connects ends the wait with a timeout: the user tries again
        if (outcome == SocketManager.LoginErrorType.TIMEOUT) outcome = login(user);
        if (!"ok".equals(outcome)) throw new AssertionError("login of " + user + ": " + outcome);
        host.start(new Intent(Host.app(), QuabeRoActivity.class));
        // the "what's new" intro shows over the home screen the first time: skip it whenever it comes
        long end = System.currentTimeMillis() + 30000;
        Activity home = host.run(300);
        while (System.currentTimeMillis() < end
                && !(home instanceof QuabeRoActivity && !NewFeatureIntroActivity.Companion.shouldShowIntro())) {
            if (home instanceof NewFeatureIntroActivity) home.findViewById(R.id.btn_skip).performClick();
            home = host.run(200);
        }
        if (!(home instanceof QuabeRoActivity)) throw new AssertionError("no home screen:\n" + Host.screen(home));
        return home;
    }

    private static Object login(String user) {
        AtomicReference<Object> result = new AtomicReference<>();
        SocketManager.getInstance().login(user, user + "-pass", "acme", new SocketManager.LoginCallback() {
            @Override
            public void onLoginError(VOLoginErrorProperties errorProps) {
                result.set(errorProps.getLoginError());
            }

            @Override
            public void onLoginSuccess() {
                result.set("ok");
            }
        });
        Host.await(() -> result.get() != null, 30000);
        return result.get();
    }
}
