package jobs.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.quabero.androidclient.NewFeatureIntroActivity;
import com.quabero.androidclient.QuabeRoActivity;
import com.quabero.androidclient.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.activation.TabConfigStore;
import start.Host;
import stubs.backend.Backend;

/** The rules the home jobs rest on: the intro's last slide, an acknowledged-count tap, a granted permission. */
@RunWith(RobolectricTestRunner.class)
public class HomeRulesTest {
    static Backend backend;

    @BeforeClass
    public static void up() throws Exception {
        backend = Backend.start(0);
        System.setProperty("stubs.backend", backend.restUrl());
    }

    @AfterClass
    public static void down() {
        backend.stop();
    }

    /** B5: back does not leave the intro; swiped to its last slide it offers "Done", which closes it for good. */
    @Test
    public void introEndsWithDoneAndIsRemembered() {
        Host host = new Host();
        Activity intro = host.start(new Intent(Host.app(), NewFeatureIntroActivity.class));
        intro.onBackPressed();
        assertFalse(intro.isFinishing());
        ((ViewPager) intro.findViewById(R.id.view_pager)).setCurrentItem(3);
        host.run(300);
        assertEquals("Need the Timeline?", ((TextView) intro.findViewById(R.id.title_tv)).getText().toString());
        assertEquals("Done", ((TextView) intro.findViewById(R.id.btn_skip)).getText().toString());
        intro.findViewById(R.id.btn_skip).performClick();
        assertTrue(intro.isFinishing());
        assertFalse(NewFeatureIntroActivity.Companion.shouldShowIntro());
    }

    /** B2: the acknowledged count of a team tile filters that team's tab to acknowledged incidents. */
    @Test
    public void ackedCountOpensAcknowledgedIncidents() {
        Host host = new Host();
        Activity first = HomeJobsTest.signIn(host, "bob");
        assertTrue(Host.screen(first), Host.await(() -> Host.screen(first).contains("Operations\n0\nTriggered\n1"), 20000));
        Activity home = host.start(new Intent(Host.app(), QuabeRoActivity.class));
        assertTrue(Host.screen(home), Host.await(() -> Host.screen(home).contains("Operations\n0\nTriggered\n1"), 20000));
        View card = (View) Host.text(home.getWindow().getDecorView(), "Operations").getParent().getParent();
        card.findViewById(R.id.acked_container).performClick();
        host.run(1000);
        String config = TabConfigStore.INSTANCE.getConfigJson(Host.app());
        assertTrue(config, config.matches(".*\"teamName\":\"Operations\"[^}]*\"stateFilters\":\\[\"ACKED\"\\].*"));
        assertTrue(Host.screen(home), Host.await(() -> Host.screen(home).contains("Acknowledged (1)"), 20000));
        assertFalse(Host.screen(home), Host.screen(home).contains("Triggered ("));
    }

    /** B8: a granted notification permission leaves the home screen without a dialog. */
    @Test
    public void grantedPermissionShowsNoDialog() {
        Host host = new Host();
        Activity home = HomeJobsTest.signIn(host, "bob");
        Dialog before = ShadowDialog.getLatestDialog();
        home.onRequestPermissionsResult(1000, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertSame(before, ShadowDialog.getLatestDialog());
    }
}
