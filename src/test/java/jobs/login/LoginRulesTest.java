package jobs.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.quabero.androidclient.R;
import com.quabero.androidclient.ResetPasswordActivity;
import com.quabero.androidclient.activation.ActivationEditText;

import app.session.SocketManager;
import start.Host;
import start.StandIn;

/** The login screen's own checks and the server's refusals, as the user sees them. */
@RunWith(RobolectricTestRunner.class)
public class LoginRulesTest {
    @ClassRule
    public static final StandIn standIn = new StandIn();

    /** Empty fields are refused on the screen; a wrong password is refused by the server; the user stays. */
    @Test
    public void emptyFieldsAndWrongPassword() {
        Host host = Screens.newHost();
        Activity login = Screens.openLogin(host);
        Screens.logIn(login, "  ", "bob-pass");
        String fill = login.getString(R.string.user_password_form_error);
        assertTrue(Host.screen(login), Host.await(() -> Host.screen(login).contains(fill), 2000));

        Screens.logIn(login, "bob", "wrong-pass");
        String wrong = login.getString(R.string.login_authentication_problem);
        assertTrue(Host.screen(login), Host.await(() -> Host.screen(login).contains(wrong), 20000));
        assertTrue(((EditText) login.findViewById(R.id.password_et)).getText().length() == 0);
        assertFalse(login.isFinishing());
        // a refused login stores nothing
        assertTrue(android.text.TextUtils.isEmpty(SocketManager.getInstance().newLogoutRequest().username));
    }

    /** The reset-password screen of a link whose token the backend doesn't know, opened from the login screen. */
    private static Activity openUnknownResetLink() {
        Host host = Screens.newHost();
        Screens.openLogin(host);
        Screens.openLink(host, "https://portal.quabero.com/client/#/reset/no-such-token");
        return host.runUntil(ResetPasswordActivity.class, 20000);
    }

    /** A reset link: the new password must have 8+ characters and be typed twice alike; a used or unknown link is refused. */
    @Test
    public void resetLinkChecksAndUnknownLink() {
        Activity reset = openUnknownResetLink();
        EditText password = ((ActivationEditText) reset.findViewById(R.id.password_enter_et)).getEdit_text();
        EditText again = ((ActivationEditText) reset.findViewById(R.id.password_confirm_et)).getEdit_text();
        password.setText("short");
        again.setText("short");
        assertFalse(reset.findViewById(R.id.button).isEnabled());
        password.setText("long-enough");
        again.setText("long-enougX");
        assertFalse(reset.findViewById(R.id.button).isEnabled());
        again.setText("long-enough");
        assertTrue(reset.findViewById(R.id.button).isEnabled());
        reset.findViewById(R.id.button).performClick();
        assertTrue(Host.screen(reset), Host.await(() -> Host.screen(reset).contains("This link is invalid or has expired"), 20000));
    }

    /** A reset link: leaving a too-short new password, then a confirmation that differs, marks each field invalid. */
    @Test
    public void resetLinkMarksShortAndMismatchedPasswords() {
        Activity reset = openUnknownResetLink();
        ActivationEditText password = reset.findViewById(R.id.password_enter_et);
        ActivationEditText again = reset.findViewById(R.id.password_confirm_et);
        password.getEdit_text().requestFocus();
        password.setText("short");
        again.getEdit_text().requestFocus();
        assertEquals(View.VISIBLE, password.findViewById(R.id.invalid_entry_tv).getVisibility());
        again.setText("shorter");
        password.getEdit_text().requestFocus();
        assertEquals(View.VISIBLE, again.findViewById(R.id.invalid_entry_tv).getVisibility());
    }

    /** An organisation that signs in only with SSO: the server refuses the password and the app says so. */
    @Test
    public void ssoOnlyOrganisationRefusesPassword() {
        Host host = Screens.newHost();
        Activity login = Screens.openLogin(host);
        Screens.logIn(login, "dave", "dave-pass");
        String sso = login.getString(R.string.login_error_must_use_SSO);
        assertTrue(Host.screen(login), Host.await(() -> Host.screen(login).contains(sso), 20000));
        assertFalse(login.isFinishing());
    }
}
