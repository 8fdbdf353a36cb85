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
        if (!"ok".equals(result.get())) throw new AssertionError("login of " + user + ": " + result.get());
        host.start(new Intent(Host.app(), QuabeRoActivity.class));
        Activity home = host.run(500);
        // the "what's new" intro shows over the home screen the first time: skip it
        if (home instanceof NewFeatureIntroActivity) home.findViewById(R.id.btn_skip).performClick();
        home = host.runUntil(QuabeRoActivity.class, 30000);
        if (!(home instanceof QuabeRoActivity)) throw new AssertionError("no home screen:\n" + Host.screen(home));
        return home;
    }
}
