package jobs.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.quabero.androidclient.DeepLinkActivity;
import com.quabero.androidclient.KnowledgeBaseAndResourcesActivity;
import com.quabero.androidclient.MaintenanceModeListActivity;
import com.quabero.androidclient.NotificationSettingsActivity;
import com.quabero.androidclient.OpenSourceAttributionActivity;
import com.quabero.androidclient.R;
import com.quabero.androidclient.SupportMenuActivity;
import com.quabero.androidclient.SupportTicketActivity;
import com.quabero.androidclient.TermsAndLegalActivity;
import com.quabero.androidclient.WebViewActivity;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import start.Host;
import start.SignIn;
import start.StandIn;
import start.Ui;

/**
 * Support, legal and misc jobs (M1-M5): each screen opens from the Menu tab (or a deep link, or the
 * maintenance list) and each of its entries hands the system the right intent.
 */
@RunWith(RobolectricTestRunner.class)
public class SupportJobsTest {
    @ClassRule
    public static final StandIn standIn = new StandIn();

    /** Signs in, taps the Menu tab and there the entry with this title; returns the screen it opened. */
    static Activity openFromMenu(Host host, String title, Class<? extends Activity> screen) {
        Activity home = Ui.openMenu(host, SignIn.as(host, "bob"));
        // the user types the title into the Menu's search field
        Ui.find(home.getWindow().getDecorView(), androidx.appcompat.widget.SearchView.class).setQuery(title, false);
        host.run(300);
        Ui.tapEntry(host, home, title);
        Activity opened = host.runUntil(screen, 5000);
        assertTrue(Host.screen(opened), screen.isInstance(opened));
        return opened;
    }

    /** Taps the view and returns the intent the app handed to the system (null if none). */
    static Intent tap(View view) {
        view.performClick();
        return Shadows.shadowOf(Host.app()).getNextStartedActivity();
    }

    static void assertView(String url, Intent intent) {
        assertNotNull("no intent for " + url, intent);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse(url), intent.getData());
    }

    /** M1: Contact Support shows the version; each row opens the store, status page, docs, ticket form or dialer. */
    @Test
    public void contactSupportEntries() {
        Host host = new Host();
        Activity support = openFromMenu(host, "Contact Support", SupportMenuActivity.class);
        assertTrue(Host.screen(support), Host.screen(support).contains("7.69 (1429)"));
        assertView("market://details?id=com.quabero.androidclient", tap(support.findViewById(R.id.updates_tv)));
        assertView(support.getString(R.string.vo_status_page), tap(support.findViewById(R.id.status_page_rl)));
        assertView(support.getString(R.string.vo_knowledgebase_volume_override_URL),
                tap(support.findViewById(R.id.documentation_rl)));

        Intent ticket = tap(support.findViewById(R.id.support_ticket_rl));
        assertEquals(SupportTicketActivity.class.getName(), ticket.getComponent().getClassName());
        Activity form = host.start(ticket);
        assertView("https://helpcenter.example/customers/home/home.jsp", tap(form.findViewById(R.id.submit_btn)));

        // call support: with the phone permission granted, the dialer gets the support number
        Shadows.shadowOf(Host.app()).grantPermissions(android.Manifest.permission.CALL_PHONE);
        Intent call = tap(support.findViewById(R.id.call_support_rl));
        assertNotNull(call);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertTrue(call.getDataString(), call.getDataString().contains(support.getString(R.string.vo_support_phone_number)));
    }

    /** M3: Terms and Legal opens the terms and privacy pages, and the open-source list. */
    @Test
    public void termsPrivacyAndAttributions() {
        Host host = new Host();
        Activity terms = openFromMenu(host, "Terms of Service & Legal", TermsAndLegalActivity.class);
        assertTrue(Host.screen(terms), Host.screen(terms).contains("© 2024 QuabeRo"));
        assertView(terms.getString(R.string.vo_terms_url), tap(terms.findViewById(R.id.terms_of_service)));
        assertView(terms.getString(R.string.vo_privacy_policy_url), tap(terms.findViewById(R.id.privacy_policy)));
        Intent open = tap(terms.findViewById(R.id.open_source));
        Activity attributions = host.start(open);
        assertTrue(attributions instanceof OpenSourceAttributionActivity);
        assertTrue(Host.screen(attributions), Host.await(() -> Host.screen(attributions).contains("Joda-Time")
                || Host.screen(attributions).contains("AttributionPresenter"), 3000));
    }

    /** M2: from a notification settings screen, the info dialog's "Learn More" opens the knowledge base screen. */
    @Test
    public void knowledgeBaseFromNotificationSettings() {
        Host host = new Host();
        Activity settings = openFromMenu(host, "Incident Notifications", NotificationSettingsActivity.class);
        Host.await(() -> false, 100);
        Shadows.shadowOf(settings).clickMenuItem(R.id.action_info);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(Host.screen(settings), dialog);
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Activity kb = host.runUntil(KnowledgeBaseAndResourcesActivity.class, 20000);
        assertTrue(Host.screen(kb), kb instanceof KnowledgeBaseAndResourcesActivity);
        assertView(kb.getString(R.string.vo_knowledgebase_volume_override_URL), tap(kb.findViewById(R.id.knowledge_base)));
        assertView(kb.getString(R.string.vo_status_page), tap(kb.findViewById(R.id.status_page)));
        assertView("market://details?id=com.quabero.androidclient", tap(kb.findViewById(R.id.updates)));
    }

    /** M4: an account-linking link opens the in-app web page; reaching the mobile onboarding page leads to login. */
    @Test
    public void accountLinkingDeepLinkOpensTheWebPage() {
        Host host = new Host();
        String link = "https://portal.quabero.com/membership/#/link/github";
        host.start(new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClassName(Host.app(), DeepLinkActivity.class.getName()));
        Activity web = host.runUntil(WebViewActivity.class, 20000);
        assertTrue(Host.screen(web), web instanceof WebViewActivity);
        WebView view = web.findViewById(R.id.webview);
        assertEquals(link, Shadows.shadowOf(view).getLastLoadedUrl());
        Shadows.shadowOf(view).getWebViewClient().onPageFinished(view, "https://portal.quabero.com/membership/#/onboarding/mobile");
        Intent login = Shadows.shadowOf(Host.app()).getNextStartedActivity();
        assertEquals("com.quabero.androidclient.UserLoginActivity", login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("com.quabero.androidclient.UserLoginActivity.IS_GITHUB_REDIRECT", false));
        assertTrue(web.isFinishing());
    }

    /** M5: the maintenance list's info button shows what maintenance mode is; "Learn More" opens its help page. */
    @Test
    public void aboutMaintenanceMode() {
        Host host = new Host();
        SignIn.as(host, "bob");
        Activity list = host.start(new Intent(Host.app(), MaintenanceModeListActivity.class));
        Host.await(() -> false, 100);
        Shadows.shadowOf(list).clickMenuItem(R.id.action_info);
        Host.await(() -> false, 100);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(Host.screen(list), Host.screen(list).contains(list.getString(R.string.about_mm_message)));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.await(() -> false, 200);
        assertView(list.getString(R.string.vo_knowledgebase_mm), Shadows.shadowOf(Host.app()).getNextStartedActivity());
    }
}
