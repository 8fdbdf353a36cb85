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
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.quabero.androidclient.NewFeatureIntroActivity;
import com.quabero.androidclient.R;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import start.Host;
import start.StandIn;

/** The rules the home jobs rest on: the intro's last slide, a granted permission. */
@RunWith(RobolectricTestRunner.class)
public class HomeRulesTest {
    @ClassRule
    public static final StandIn standIn = new StandIn();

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
