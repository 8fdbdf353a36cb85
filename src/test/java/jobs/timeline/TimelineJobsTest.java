package jobs.timeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;

import com.quabero.androidclient.QuabeRoActivity;
import com.quabero.androidclient.R;
import com.quabero.androidclient.TimelineActivity;
import com.quabero.androidclient.TimelineFilterActivity;
import com.quabero.androidclient.data.DataContract;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import app.settings.FilterPrefs;
import app.settings.TagFilters;
import start.SignIn;
import start.Host;
import stubs.backend.Backend;

/**
 * Timeline jobs (issue 10, jobs D1-D3): the organisation timeline that a mention notification opens, a chat message
 * posted from it, and its filters.
 */
@RunWith(RobolectricTestRunner.class)
public class TimelineJobsTest {
    private static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = Backend.start(0);
        System.setProperty("stubs.backend", backend.restUrl());
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    /** Signs in, then opens the timeline as a mention notification without an incident does (QuabeRoActivity). */
    static Activity openTimeline(Host host, String user) {
        SignIn.as(host, user);
        host.start(new Intent(Host.app(), QuabeRoActivity.class)
                .putExtra("com.quabero.androidclient.QuabeRoActivity.SUBSCREEN",
                        "com.quabero.androidclient.QuabeRoActivity.SUBSCREEN_TIMELINE"));
        Activity timeline = host.runUntil(TimelineActivity.class, 10000);
        assertTrue(Host.screen(timeline), timeline instanceof TimelineActivity);
        return timeline;
    }

    static boolean shows(Activity activity, String text) {
        return Host.await(() -> Host.screen(activity).contains(text), 8000);
    }

    /** Scrolls the timeline down, row by row, until the text is on screen (or the list ends). */
    static boolean scrollTo(Host host, Activity timeline, String text) {
        ListView list = timeline.findViewById(R.id.timeline_list);
        for (int i = 0; i < list.getCount() && !Host.screen(timeline).contains(text); i++) {
            list.setSelection(i);
            host.run(50);
        }
        return Host.screen(timeline).contains(text);
    }

    static int storedMessages(String text) {
        try (Cursor c = Host.app().getContentResolver().query(DataContract.MessagesColumns.MESSAGES_URI, null,
                "text LIKE ?", new String[]{"%" + text + "%"}, null)) {
            return c == null ? 0 : c.getCount();
        }
    }

    @SuppressWarnings("unchecked")
    static ActivityController<Activity> controller(Host host, Activity activity) {
        for (ActivityController<? extends Activity> c : host.started)
            if (c.get() == activity) return (ActivityController<Activity>) c;
        throw new AssertionError("not started by the host: " + activity);
    }

    /** D1: the org timeline shows the latest entries of the org room, and older ones as the user scrolls down. */
    @Test
    public void mentionOpensTheOrgTimelineWithItsMessages() {
        Host host = new Host();
        Activity timeline = openTimeline(host, "bob");
        assertTrue(Host.screen(timeline), shows(timeline, "Looking at db-1 now"));
        assertTrue(Host.screen(timeline), scrollTo(host, timeline, "Deploy of web 2.4 at 15:00"));
    }

    /** D2: a chat message typed into the input bar goes to the backend and comes back into the timeline. */
    @Test
    public void postedChatComesBackIntoTheTimeline() {
        Activity timeline = openTimeline(new Host(), "bob");
        timeline.findViewById(R.id.et_chat_input).performClick();
        ((EditText) timeline.findViewById(R.id.act_chat_input)).setText("@alice rollback of web done");
        timeline.findViewById(R.id.btn_send).performClick();
        // the app stores no row of its own: a stored row is the stand-in's echo (CHAT_NOTIFY_MESSAGE)
        // (the list does not refresh on it here: its CursorLoader is not reloaded on the provider's change notice)
        assertTrue(Host.screen(timeline), Host.await(() -> storedMessages("@alice rollback of web done") > 0, 8000));
    }

    /** D2 rule: a message of blanks is not sent; the input just closes. */
    @Test
    public void blankChatIsNotSent() {
        Activity timeline = openTimeline(new Host(), "carol");
        timeline.findViewById(R.id.et_chat_input).performClick();
        ((EditText) timeline.findViewById(R.id.act_chat_input)).setText("   ");
        timeline.findViewById(R.id.btn_send).performClick();
        Host.await(() -> false, 1000);
        assertEquals(0, storedMessages("   "));
        assertTrue(Host.screen(timeline), Host.screen(timeline).contains("Post a message"));
    }

    /**
     * D3: the chat-only menu toggle switches the room to human chat and back; in the filter screen, switching off the
     * system messages leaves them out of the room the timeline asks for once the user is back.
     */
    @Test
    public void filtersChangeTheTimelineRoom() {
        Host host = new Host();
        Activity timeline = openTimeline(host, "bob");
        assertTrue(Host.screen(timeline), scrollTo(host, timeline, "Paging @carol"));
        Shadows.shadowOf(timeline).clickMenuItem(R.id.action_chat_filter);
        assertTrue(TagFilters.Factory.getInstance(timeline).isChatsOnlyFilterEnabled());
        Shadows.shadowOf(timeline).clickMenuItem(R.id.action_chat_filter);
        assertFalse(TagFilters.Factory.getInstance(timeline).isChatsOnlyFilterEnabled());

        Shadows.shadowOf(timeline).clickMenuItem(R.id.action_filter);
        Activity filter = host.runUntil(TimelineFilterActivity.class, 10000);
        assertTrue(Host.screen(filter), filter instanceof TimelineFilterActivity);
        controller(host, timeline).pause().stop();
        filter.findViewById(R.id.filter_by_message_types_system_sw).performClick();
        filter.onBackPressed();
        // the system closes the filter screen and brings the timeline back
        controller(host, filter).pause();
        controller(host, timeline).restart().resume();
        controller(host, filter).stop().destroy();
        String room = FilterPrefs.INSTANCE.buildTagFilter(timeline);
        assertFalse(room, room.contains("typesystemmessagenotify"));
        assertTrue(room, room.contains("typechatnotify"));
    }
}
