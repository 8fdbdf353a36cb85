package jobs.timeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.quabero.androidclient.QuabeRoActivity;
import com.quabero.androidclient.R;
import com.quabero.androidclient.TimelineActivity;
import com.quabero.androidclient.TimelineFilterActivity;
import com.quabero.androidclient.data.DataContract;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import app.settings.FilterPrefs;
import start.SignIn;
import start.Host;
import start.Rest;
import start.StandIn;

/**
 * Timeline jobs (jobs D1-D3): the organisation timeline that a mention notification opens, a chat message
 * posted from it, and its filters.
 */
@RunWith(RobolectricTestRunner.class)
public class TimelineJobsTest {
    /** A fresh stand-in per test: a posted chat must not show up in another test's timeline. */
    @Rule
    public final StandIn standIn = new StandIn();

    /** Signs in, then opens the timeline as a mention notification without an incident does (QuabeRoActivity). */
    static Activity openTimeline(Host host, String user) {
        // A phone is used by touch: its windows are in touch mode, where a list keeps no selected row. (Robolectric's
        // are not, so the timeline list would follow its selected row down as new rows come in above it.)
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        SignIn.as(host, user);
        host.start(new Intent(Host.app(), QuabeRoActivity.class)
                .putExtra("com.quabero.androidclient.QuabeRoActivity.SUBSCREEN",
                        "com.quabero.androidclient.QuabeRoActivity.SUBSCREEN_TIMELINE"));
        Activity timeline = host.runUntil(TimelineActivity.class, 20000);
        assertTrue(Host.screen(timeline), timeline instanceof TimelineActivity);
        return timeline;
    }

    static boolean shows(Activity activity, String text) {
        return Host.await(() -> Host.screen(activity).contains(text), 20000);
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

    /** The texts of the timeline rows on screen. */
    static String rows(Activity timeline) {
        ListView list = timeline.findViewById(R.id.timeline_list);
        StringBuilder out = new StringBuilder();
        for (int i = 0; list.isShown() && i < list.getChildCount(); i++) texts(list.getChildAt(i), out);
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
    }

    static int storedMessages(String text) {
        try (Cursor c = Host.app().getContentResolver().query(DataContract.MessagesColumns.MESSAGES_URI, null,
                "text LIKE ?", new String[]{"%" + text + "%"}, null)) {
            return c == null ? 0 : c.getCount();
        }
    }

    /** D1: the org timeline shows the latest entries of the org room, and older ones as the user scrolls down. */
    @Test
    public void mentionOpensTheOrgTimelineWithItsMessages() {
        Host host = new Host();
        Activity timeline = openTimeline(host, "bob");
        assertTrue(Host.screen(timeline), shows(timeline, "Looking at db-1 now"));
        assertTrue(Host.screen(timeline), scrollTo(host, timeline, "Deploy of web 2.4 at 15:00"));
    }

    /** D1: an alert with no service and no state message (an empty top line) still gets its row in the timeline. */
    @Test
    public void alertWithoutServiceOrMessageShowsItsRow() {
        Host host = new Host();
        Activity timeline = openTimeline(host, "bob");
        String incident = com.google.gson.JsonParser.parseString(Rest.call("POST", "stub/acme/alert", "alice",
                "{\"routing_key\":\"database\",\"host_name\":\"db-20\"}")).getAsJsonObject().get("incident").getAsString();
        // its row, below the incident's and page's: the level is shown once the alert itself is bound into it
        assertTrue(Host.screen(timeline), Host.await(() -> scrollTo(host, timeline, "CRITICAL\n#" + incident + "\n"), 20000));
    }

    /** D2: a chat message typed into the input bar goes to the backend and comes back into the timeline. */
    @Test
    public void postedChatComesBackIntoTheTimeline() {
        Activity timeline = openTimeline(new Host(), "bob");
        timeline.findViewById(R.id.et_chat_input).performClick();
        ((EditText) timeline.findViewById(R.id.act_chat_input)).setText("@alice rollback of web done");
        timeline.findViewById(R.id.btn_send).performClick();
        // the app adds no row of its own: the row that comes into the list is the stand-in's echo (CHAT_NOTIFY_MESSAGE)
        assertTrue(Host.screen(timeline), Host.await(() -> rows(timeline).contains("@alice rollback of web done"), 20000));
        assertEquals(1, storedMessages("@alice rollback of web done"));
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
     * D3: the chat-only menu toggle switches the list to the human chat room and back; in the filter screen, switching
     * off the system messages leaves them out of the list once the user is back.
     */
    @Test
    public void filtersChangeTheTimelineRoom() {
        Host host = new Host();
        Activity timeline = openTimeline(host, "bob");
        assertTrue(Host.screen(timeline), shows(timeline, "Paging @carol"));
        Shadows.shadowOf(timeline).clickMenuItem(R.id.action_chat_filter);
        // the two chats come to the top of the list; nothing else is in it
        assertTrue(Host.screen(timeline), Host.await(() -> rows(timeline).contains("Deploy of web 2.4 at 15:00"), 20000));
        assertFalse(Host.screen(timeline), scrollTo(host, timeline, "Paging @carol"));
        Shadows.shadowOf(timeline).clickMenuItem(R.id.action_chat_filter);
        assertTrue(Host.screen(timeline), Host.await(() -> rows(timeline).contains("Paging @carol"), 20000));

        Shadows.shadowOf(timeline).clickMenuItem(R.id.action_filter);
        Activity filter = host.runUntil(TimelineFilterActivity.class, 20000);
        assertTrue(Host.screen(filter), filter instanceof TimelineFilterActivity);
        filter.findViewById(R.id.filter_by_message_types_system_sw).performClick();
        filter.onBackPressed();
        assertTrue(Host.screen(host.current()), host.runUntil(TimelineActivity.class, 20000) == timeline);
        // the alerts stay, the pages (system messages) are gone
        assertTrue(Host.screen(timeline), Host.await(() -> rows(timeline).contains("DISK CRITICAL - 97% used on /var"), 20000));
        assertFalse(Host.screen(timeline), scrollTo(host, timeline, "Paging @carol"));
        assertFalse(FilterPrefs.INSTANCE.buildTagFilter(timeline).contains("typesystemmessagenotify"));
    }

    /** D3: on the filter's routing keys page (keys from the server), keeping only "database" leaves its incidents' entries. */
    @Test
    public void routeKeyFilterKeepsTheChosenKeysEntries() {
        Host host = new Host();
        Activity timeline = openTimeline(host, "bob");
        assertTrue(Host.screen(timeline), scrollTo(host, timeline, "5xx rate 4%"));
        Shadows.shadowOf(timeline).clickMenuItem(R.id.action_filter);
        Activity filter = host.runUntil(TimelineFilterActivity.class, 20000);
        ((View) Host.find(filter, "Routing Keys").getParent()).performClick();
        assertTrue(Host.screen(filter), Host.await(() -> Host.find(filter, "web") != null, 20000));
        filter.findViewById(R.id.filter_by_route_keys_mine_sw).performClick();
        filter.findViewById(R.id.filter_by_route_keys_other_sw).performClick();
        for (String key : new String[]{"web", "default"})
            ((View) Host.find(filter, key).getParent()).findViewById(R.id.item_cb).performClick();
        filter.onBackPressed();
        assertTrue(Host.screen(host.current()), host.runUntil(TimelineActivity.class, 20000) == timeline);
        assertTrue(Host.screen(timeline), Host.await(() -> rows(timeline).contains("DISK CRITICAL - 97% used on /var")
                && !rows(timeline).contains("5xx rate"), 20000));
        assertFalse(Host.screen(timeline), scrollTo(host, timeline, "5xx rate"));
        assertTrue(FilterPrefs.INSTANCE.buildTagFilter(timeline), FilterPrefs.INSTANCE.buildTagFilter(timeline).endsWith("&tag2=routingdatabase"));
    }
}
