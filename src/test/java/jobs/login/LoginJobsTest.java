package jobs.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static start.StandIn.backend;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;

import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import com.quabero.androidclient.QuabeRoActivity;
import com.quabero.androidclient.R;
import com.quabero.androidclient.ResetPasswordActivity;
import com.quabero.androidclient.SplashActivity;
import com.quabero.androidclient.VOChaosPreferenceActivity;
import com.quabero.androidclient.activation.ActivationActivity;
import com.quabero.androidclient.activation.ActivationEditText;

import app.common.IncidentTags.LoginMethod;
import app.session.SocketManager;
import start.Host;
import start.StandIn;

/** Login and onboarding jobs, from the launcher or a link, as a user types and taps. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
    @ClassRule
    public static final StandIn standIn = new StandIn();


    /** A4 log in with username and password: the home screen opens; the session is kept with the server's token. */
    @Test
    public void logInWithUsernameAndPassword() {
        Host host = Screens.newHost();
        Activity login = Screens.openLogin(host);
        // the username is trimmed, lower-cased and cut at "@"
        Screens.logIn(login, "  Bob@acme.test ", "bob-pass");
        assertTrue(Host.screen(host.current()), Host.await(login::isFinishing, 20000));
        Screens.backToSplash(host);
        SocketManager.LoginRequest stored = SocketManager.getInstance().newLogoutRequest();
        assertEquals("bob", stored.username);
        assertEquals(LoginMethod.PASSWORD_TOKEN, stored.loginMethod);
        assertTrue(stored.password == null || stored.password.isEmpty());
    }

    /** A1 after a login, the app started again from the launcher resumes the stored session: straight to the home screen. */
    @Test
    public void restartResumesSession() {
        start.SignIn.as(Screens.newHost(), "bob");
        Host again = Screens.newHost();
        again.launch();
        Screens.home(again);
        assertTrue(again.started.stream().noneMatch(c -> c.get() instanceof ActivationActivity));
    }

    /** A2 after a login, the app started again without a network offers offline mode; "Continue" opens the home screen. */
    @Test
    public void restartOfflineContinues() {
        start.SignIn.as(Screens.newHost(), "bob");
        Host again = Screens.newHost();
        Shadows.shadowOf((ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        FragmentActivity splash = (FragmentActivity) again.launch();
        assertTrue(Host.screen(splash), Host.await(() -> splash.getSupportFragmentManager().findFragmentByTag("offline_continue") != null, 20000));
        DialogFragment offline = (DialogFragment) splash.getSupportFragmentManager().findFragmentByTag("offline_continue");
        ((AlertDialog) offline.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.home(again);
    }

    /** A4 with an account in two organisations: the app asks which one, the login goes on with the one tapped. */
    @Test
    public void logInChoosingOrganisation() {
        Host host = Screens.newHost();
        Activity login = Screens.openLogin(host);
        Screens.logIn(login, "alice", "alice-pass");
        Screens.pick((FragmentActivity) login, "companyDialog", "Acme Corp");
        assertTrue(Host.screen(host.current()), Host.await(login::isFinishing, 20000));
        assertEquals("acme", SocketManager.getInstance().newLogoutRequest().company);
        Screens.backToSplash(host);
    }

    /** A5 company SSO: the sign-in page opens in the browser; signing in there returns by the app's link and logs in. */
    @Test
    public void logInWithSso() throws Exception {
        Host host = Screens.newHost();
        Activity login = Screens.openLogin(host);
        login.findViewById(R.id.login_using_sso_btn).performClick();
        Intent browser = Shadows.shadowOf(Host.app()).getNextStartedActivity();
        assertTrue(String.valueOf(browser), browser.getDataString().startsWith(backend.restUrl() + "/auth/"));
        String appLink = Screens.signInOnPage(browser.getDataString(), "carol", "carol-pass");
        Screens.openLink(host, appLink);
        // the link's screen hands the token to the login screen that is still open
        Screens.newIntent(host, login, Shadows.shadowOf(Host.app()).getNextStartedActivity());
        assertTrue(Host.screen(host.current()), Host.await(login::isFinishing, 20000));
        Screens.backToSplash(host);
        SocketManager.LoginRequest stored = SocketManager.getInstance().newLogoutRequest();
        assertEquals("acme", stored.company);
        assertEquals(LoginMethod.SSO, stored.loginMethod);
    }

    /** A5, A12 dave's first sign-in, with SSO from the welcome screen: signed in, onboarding goes on at "get notified". */
    @Test
    public void ssoFromWelcomeContinuesIntoOnboarding() throws Exception {
        Host host = Screens.newHost();
        Screens.openWelcome(host).findViewById(R.id.sso_btn).performClick();
        // after the welcome screen's dismiss animation the login screen opens, and at once the SSO page in the browser
        Intent next = null;
        for (long end = System.currentTimeMillis() + 20000; next == null && System.currentTimeMillis() < end; Thread.sleep(16)) {
            host.frame();
            next = Shadows.shadowOf(Host.app()).getNextStartedActivity();
        }
        assertTrue(Host.screen(host.current()), next != null);
        Activity login = host.start(next);
        Intent browser = Shadows.shadowOf(Host.app()).getNextStartedActivity();
        Screens.openLink(host, Screens.signInOnPage(browser.getDataString(), "dave", "dave-pass"));
        Screens.newIntent(host, login, Shadows.shadowOf(Host.app()).getNextStartedActivity());
        assertTrue(Host.screen(host.current()), Host.await(login::isFinishing, 20000));
        Activity onboarding = host.runUntil(ActivationActivity.class, 20000);
        assertTrue(Host.screen(onboarding), onboarding instanceof ActivationActivity);
        androidx.navigation.NavController steps = ((androidx.navigation.fragment.NavHostFragment) ((FragmentActivity) onboarding)
                .getSupportFragmentManager().findFragmentById(R.id.host_fragment)).getNavController();
        assertTrue(Host.screen(onboarding), host.runUntil(() -> steps.getCurrentDestination().getId() == R.id.activationGetNotifiedFragment, 20000));
        assertEquals("dave", SocketManager.getInstance().newLogoutRequest().username);
    }

    /** A6 GitHub: GitHub sends the browser back to the portal, which returns by the app's link; the org is then chosen. */
    @Test
    public void logInWithGithub() throws Exception {
        Host host = Screens.newHost();
        Activity login = Screens.openLogin(host);
        login.findViewById(R.id.github_btn).performClick();
        Intent browser = Shadows.shadowOf(Host.app()).getNextStartedActivity();
        String callback = android.net.Uri.parse(browser.getDataString()).getQueryParameter("redirect_uri");
        // GitHub has authorised alice's linked account "alice-gh"
        String appLink = Screens.follow(callback + "?code=alice-gh");
        Screens.openLink(host, appLink);
        Screens.newIntent(host, login, Shadows.shadowOf(Host.app()).getNextStartedActivity());
        Screens.pick((FragmentActivity) login, "companyDialog", "Acme Corp");
        assertTrue(Host.screen(host.current()), Host.await(login::isFinishing, 20000));
        SocketManager.LoginRequest stored = SocketManager.getInstance().newLogoutRequest();
        assertEquals("acme", stored.company);
        assertEquals(LoginMethod.GITHUB, stored.loginMethod);
    }

    /** A7 Apple: Apple's page hands the app's web view the id_token; the portal returns by the app's link, signed in as bob. */
    @Test
    public void logInWithApple() throws Exception {
        Host host = Screens.newHost();
        Activity login = Screens.openLogin(host);
        login.findViewById(R.id.apple_btn).performClick();
        Activity web = host.runUntil(com.quabero.androidclient.WebViewActivity.class, 20000);
        android.webkit.WebView view = web.findViewById(R.id.webview);
        String redirect = android.net.Uri.parse(Shadows.shadowOf(view).getLastLoadedUrl()).getQueryParameter("redirect_uri");
        // bob signed in with his linked Apple ID: Apple sends the web view to the portal with the token in the fragment
        Shadows.shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, redirect + "#code=c1&id_token=bob.apple");
        Intent back = Shadows.shadowOf(Host.app()).getNextStartedActivity();
        host.run(300);
        // the web view has closed; Android hands its intent to the login screen in front (single top): pause, new intent, resume
        for (org.robolectric.android.controller.ActivityController<? extends Activity> c : host.started) {
            if (c.get() == login) c.pause().newIntent(back).resume();
        }
        Intent browser = Shadows.shadowOf(Host.app()).getNextStartedActivity();
        Screens.openLink(host, Screens.follow(browser.getDataString()));
        Screens.newIntent(host, login, Shadows.shadowOf(Host.app()).getNextStartedActivity());
        assertTrue(Host.screen(host.current()), Host.await(login::isFinishing, 20000));
        SocketManager.LoginRequest stored = SocketManager.getInstance().newLogoutRequest();
        assertEquals("bob", stored.username);
        assertEquals(LoginMethod.APPLE, stored.loginMethod);
    }

    /** A3 welcome screen: "New user" shows how to get an account. */
    @Test
    public void welcomeNewUser() {
        Host host = Screens.newHost();
        Activity welcome = Screens.openWelcome(host);
        welcome.findViewById(R.id.new_user_button).performClick();
        String text = welcome.getString(R.string.l_ask_your_administrator_to_send_you_an_in);
        assertTrue(Host.screen(welcome), host.runUntil(() -> Host.screen(welcome).contains(text), 5000));
    }

    /** A16 an invitation link opened while another user is signed in: the app asks; logging out goes on to onboarding. */
    @Test
    public void activationLinkWhileLoggedIn() {
        Host host = Screens.newHost();
        start.SignIn.as(host, "bob");
        Screens.openLink(host, "https://portal.quabero.com/client/#/onboarding/create-user/invite-erin");
        host.run(300);
        Activity splash = host.runUntil(SplashActivity.class, 20000);
        FragmentActivity asking = (FragmentActivity) splash;
        assertTrue(Host.screen(splash), Host.await(() -> asking.getSupportFragmentManager()
                .findFragmentByTag("ACTIVATION_LOGGED_IN_DIALOG_FRAGMENT_TAG") != null, 10000));
        DialogFragment dialog = (DialogFragment) asking.getSupportFragmentManager().findFragmentByTag("ACTIVATION_LOGGED_IN_DIALOG_FRAGMENT_TAG");
        dialog.getView().findViewById(R.id.logout_btn).performClick();
        Activity onboarding = host.runUntil(ActivationActivity.class, 20000);
        assertTrue(Host.screen(onboarding), onboarding instanceof ActivationActivity);
        assertTrue(android.text.TextUtils.isEmpty(SocketManager.getInstance().newLogoutRequest().username));
    }

    /** A17 the hidden developer tools: a keyword typed as the username turns chaos testing on; its button opens the settings. */
    @Test
    public void developerToolsFromUsernameField() {
        Host host = Screens.newHost();
        Activity login = Screens.openLogin(host);
        ((EditText) login.findViewById(R.id.username_et)).setText("victoropschaos");
        android.widget.TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.message_view);
        assertEquals("chaos enabled.", toast.getText().toString());
        assertEquals("", ((EditText) login.findViewById(R.id.username_et)).getText().toString());
        login.findViewById(R.id.chaos_btn).performClick();
        Activity chaos = host.runUntil(VOChaosPreferenceActivity.class, 20000);
        assertTrue(Host.screen(chaos), chaos instanceof VOChaosPreferenceActivity);
    }

    /** A8 request a reset email from the login screen: the stand-in mails a reset link; the screen says so. */
    @Test
    public void requestResetEmail() {
        Host host = Screens.newHost();
        Activity login = Screens.openLogin(host);
        login.findViewById(R.id.forgot_password_btn).performClick();
        Activity reset = host.runUntil(ResetPasswordActivity.class, 20000);
        ((ActivationEditText) reset.findViewById(R.id.email_text_edit)).getEdit_text().setText("bob@acme.test");
        reset.findViewById(R.id.button).performClick();
        assertTrue(Host.await(() -> Host.screen(reset).contains("A reset email has been sent to bob@acme.test."), 20000));
        assertTrue(backend.outbox("bob").toString(), backend.outbox("bob").stream().anyMatch(m -> m.startsWith("reset ")));
    }
}
