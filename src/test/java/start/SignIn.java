package start;

import android.app.Activity;
import android.content.Intent;

import androidx.constraintlayout.motion.widget.MotionLayout;

import com.quabero.androidclient.NewFeatureIntroActivity;
import com.quabero.androidclient.QuabeRoActivity;
import com.quabero.androidclient.R;
import com.quabero.androidclient.UserLoginActivity;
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
        Object outcome = login(user, user + "-pass", "acme");
        // a network change while the session connects ends the wait with a timeout: the user tries again
        for (int i = 0; i < 3 && outcome == SocketManager.LoginErrorType.TIMEOUT; i++) outcome = login(user, user + "-pass", "acme");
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

    /** Launcher -> the welcome screen, once its intro animation has played (its buttons answer only then). */
    public static Activity openWelcome(Host host) {
        host.launch();
        Activity welcome = host.runUntil(ActivationActivity.class, 30000);
        if (!(welcome instanceof ActivationActivity)) throw new AssertionError("no welcome screen:\n" + Host.screen(welcome));
        // the intro animation moves as display frames are drawn (on the top screen: the one the user sees)
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            welcome = host.run(50);
            MotionLayout motion = welcome.findViewById(R.id.motionLayout);
            if (welcome instanceof ActivationActivity && motion != null && motion.getCurrentState() == R.id.end) break;
        }
        return welcome;
    }

    /** The welcome screen's "Log in" -> the login screen (after the welcome screen's dismiss animation). */
    public static Activity openLogin(Host host) {
        openWelcome(host).findViewById(R.id.login_btn).performClick();
        Activity login = host.runUntil(UserLoginActivity.class, 20000);
        if (!(login instanceof UserLoginActivity)) throw new AssertionError("no login screen:\n" + Host.screen(login));
        return login;
    }

    /** Signs in with the app's session as the login screen does; returns "ok" or the error the SocketManager reported. */
    public static Object login(String user, String password, String company) {
        AtomicReference<Object> result = new AtomicReference<>();
        SocketManager.getInstance().login(user, password, company, callback(result));
        Host.await(() -> result.get() != null, 30000);
        return result.get();
    }

    /** A login's callback: puts "ok" or the reported error into the result. */
    public static SocketManager.LoginCallback callback(AtomicReference<Object> result) {
        return new SocketManager.LoginCallback() {
            @Override
            public void onLoginError(VOLoginErrorProperties errorProps) {
                result.set(errorProps.getLoginError());
            }

            @Override
            public void onLoginSuccess() {
                result.set("ok");
            }
        };
    }
}
