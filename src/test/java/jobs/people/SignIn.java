package jobs.people;

import android.app.Activity;
import android.widget.EditText;

import com.quabero.androidclient.QuabeRoActivity;
import com.quabero.androidclient.R;
import com.quabero.androidclient.UserLoginActivity;

import start.Host;

/** Signs in from the launcher as a user would: the login screen's name and password, then submit. */
public final class SignIn {
    private SignIn() {
    }

    /** Returns the home screen (QuabeRoActivity) after signing in as the seeded user (password = name + "-pass"). */
    public static Activity as(Host host, String user) {
        host.launch();
        Activity login = host.runUntil(UserLoginActivity.class, 30000);
        ((EditText) login.findViewById(R.id.username_et)).setText(user);
        ((EditText) login.findViewById(R.id.password_et)).setText(user + "-pass");
        login.findViewById(R.id.submit_btn).performClick();
        Activity home = host.runUntil(QuabeRoActivity.class, 60000);
        if (!(home instanceof QuabeRoActivity)) {
            throw new AssertionError("no home screen after signing in as " + user + ":\n" + Host.screen(home));
        }
        return home;
    }
}
