package jobs.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPendingIntent;

import java.util.ArrayList;
import java.util.List;

import start.Host;
import stubs.backend.Backend;

/** What the device does around a push: the notification shade, a tap on a notification or its action. */
final class Device {
    private Device() {
    }

    static NotificationManager manager() {
        return (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    static List<Notification> shown() {
        return Shadows.shadowOf(manager()).getAllNotifications();
    }

    /** The notification with this title, once it is shown (null if none comes). */
    static Notification withTitle(String title) {
        Notification[] found = new Notification[1];
        Host.await(() -> {
            for (Notification n : shown()) if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) found[0] = n;
            return found[0] != null;
        }, 5000);
        return found[0];
    }

    static Notification withTitleNow(String title) {
        for (Notification n : shown()) if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) return n;
        return null;
    }

    static String text(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    static List<String> actions(Notification n) {
        List<String> titles = new ArrayList<>();
        if (n.actions != null) for (Notification.Action a : n.actions) titles.add(String.valueOf(a.title));
        return titles;
    }

    static PendingIntent action(Notification n, String title) {
        for (Notification.Action a : n.actions) if (title.equals(String.valueOf(a.title))) return a.actionIntent;
        throw new AssertionError("no action " + title + " in " + actions(n));
    }

    /**
     * The user taps something that holds this pending intent. An explicit broadcast goes to the named receiver whatever
     * its manifest filter says, as on Android; anything else is sent as Robolectric sends it.
     */
    static void tap(PendingIntent pending) throws Exception {
        ShadowPendingIntent shadow = Shadows.shadowOf(pending);
        Intent intent = new Intent(shadow.getSavedIntent());
        if (shadow.isBroadcast() && intent.getComponent() != null) {
            BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(intent.getComponent().getClassName()).getConstructor().newInstance();
            receiver.onReceive(Host.app(), intent);
        } else {
            pending.send();
        }
    }

    /** The user the backend paged for the incident and the token of that push: {user, token}. */
    static String[] paged(Backend backend, String incident) {
        for (String user : new String[]{"alice", "bob", "carol"})
            for (String line : backend.outbox(user))
                if (line.startsWith("push ") && line.endsWith(" incident " + incident)) return new String[]{user, line.split(" ")[1]};
        throw new AssertionError("nobody paged for " + incident);
    }
}
