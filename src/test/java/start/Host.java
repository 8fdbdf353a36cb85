package start;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * What Android does for the app here, under Robolectric: starts the activity of the manifest's MAIN/LAUNCHER intent
 * (or any intent a test hands in), runs the main looper while the app's background threads work, and follows each
 * activity the app starts, as the system would. Screens are read back as the texts they show.
 */
public final class Host {
    public final List<ActivityController<? extends Activity>> started = new ArrayList<>();

    public Host() {
        // the phone's key store, which the app's secure preferences use
        DeviceKeyStore.install();
        resetSession();
        connectWifi();
        passChangesDown();
        // the user has touched the screen: lists keep no selected row that new rows would push out of view
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
    }

    /**
     * The device is on a wifi network, as a phone usually is. (Robolectric's default network has no type name, which a
     * device's never lacks.)
     */
    public static void connectWifi() {
        ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // (Robolectric's NetworkInfo skips its static initializer, so the constructor can't be used)
        NetworkInfo wifi = org.robolectric.shadows.ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        ReflectionHelpers.setField(wifi, "mSubtypeName", "");
        Shadows.shadowOf(manager).setActiveNetworkInfo(wifi);
        Shadows.shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
    }

    private static android.database.ContentObserver changes;

    /**
     * Android tells a change of a content URI also to the observers of the URIs below it (an observer of
     * content://a/entities/101 learns of a change of content://a/entities); Robolectric tells only those of the URI and
     * of the URIs above it. The app's provider reports its changes by table, so each is passed on here to the observers
     * below it, as Android does.
     */
    private static void passChangesDown() {
        android.content.ContentResolver resolver = app().getContentResolver();
        if (changes != null) resolver.unregisterContentObserver(changes);
        changes = new android.database.ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, android.net.Uri uri) {
                java.util.List<?> all = ReflectionHelpers.getStaticField(org.robolectric.shadows.ShadowContentResolver.class, "contentObservers");
                for (Object entry : all) {
                    android.net.Uri below = ReflectionHelpers.getField(entry, "uri");
                    if (uri.getAuthority().equals(below.getAuthority()) && below.getPath().startsWith(uri.getPath() + "/")) {
                        ((android.database.ContentObserver) ReflectionHelpers.getField(entry, "observer")).dispatchChange(false, uri);
                    }
                }
            }
        };
        resolver.registerContentObserver(android.net.Uri.parse("content://"
                + com.quabero.androidclient.data.DataContract.EntitiesColumns.CONTENT_URI.getAuthority()), true, changes);
    }

    /**
     * The app keeps its session in process-wide singletons (the websocket session, stored credentials, the active and
     * network state, the open database). Robolectric gives every test a new Application but keeps static fields, so
     * they are dropped here: the old session's thread is told to stop, and the next use builds them anew for this
     * test's Application.
     */
    public static void resetSession() {
        try {
            Object socketManager = field("app.session.SocketManager", "instance").get(null);
            if (socketManager != null) {
                Field shutdown = socketManager.getClass().getDeclaredField("shutdown");
                shutdown.setAccessible(true);
                shutdown.set(socketManager, true);
                socketManager.getClass().getMethod("signalLoop").invoke(socketManager);
                field("app.session.SocketManager", "instance").set(null, null);
            }
            // the on-call manager of the last test's home screen polls the overrides on its own clock: it stops here
            Object onCall = field("app.activation.OnCallManager", "instance").get(null);
            if (onCall != null) {
                Object job = field("app.activation.OnCallManager", "coroutineJob").get(onCall);
                if (job != null) ((kotlinx.coroutines.Job) job).cancel((java.util.concurrent.CancellationException) null);
                field("app.activation.OnCallManager", "instance").set(null, null);
            }
            field("app.session.CredentialStore", "instance").set(null, null);
            field("app.broadcast.AppActiveManager", "instance").set(null, null);
            ((java.util.Map<?, ?>) field("app.broadcast.AppActiveManager", "activeActivities").get(null)).clear();
            field("app.broadcast.ConnectionManager", "instance").set(null, null);
            // its receivers were registered with the last test's Application: this one can't unregister them
            field("app.broadcast.ConnectionManager", "connectivityReceiver").set(null, null);
            field("app.broadcast.ConnectionManager", "phoneListener").set(null, null);
            field("app.broadcast.ConnectionManager", "state").set(null,
                    Class.forName("app.broadcast.ConnectionManager$NetworkState").getConstructor().newInstance());
            // the provider opened it when this test's Application started, but kept the last test's one: reopen it here
            Class<?> databaseManager = Class.forName("app.timeline.mapper.DatabaseManager");
            field("app.timeline.mapper.DatabaseManager", "instance").set(null, null);
            databaseManager.getMethod("init", android.content.Context.class)
                    .invoke(databaseManager.getField("INSTANCE").get(null), RuntimeEnvironment.getApplication());
            // the maintenance manager keeps the store of the process's first Application (a device has one): this
            // test's Application gets that store back, holding what its own held, so both read and write one place
            android.content.SharedPreferences kept = (android.content.SharedPreferences)
                    field("app.activation.MaintenanceModeManager", "preferences").get(null);
            String name = app.settings.Feature.Companion.prefsName();
            android.content.SharedPreferences own = app().getSharedPreferences(name, 0);
            if (kept != null && kept != own) {
                android.content.SharedPreferences.Editor editor = kept.edit().clear();
                for (java.util.Map.Entry<String, ?> e : own.getAll().entrySet()) {
                    Object v = e.getValue();
                    if (v instanceof Boolean) editor.putBoolean(e.getKey(), (Boolean) v);
                    else if (v instanceof Integer) editor.putInt(e.getKey(), (Integer) v);
                    else if (v instanceof Long) editor.putLong(e.getKey(), (Long) v);
                    else if (v instanceof Float) editor.putFloat(e.getKey(), (Float) v);
                    else if (v instanceof String) editor.putString(e.getKey(), (String) v);
                    else editor.putStringSet(e.getKey(), (java.util.Set<String>) v);
                }
                editor.commit();
                android.util.ArrayMap<String, android.util.ArrayMap<java.io.File, Object>> cache =
                        ReflectionHelpers.getStaticField(Class.forName("android.app.ContextImpl"), "sSharedPrefsCache");
                cache.get(app().getPackageName()).put(app().getSharedPreferencesPath(name), kept);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(String className, String name) throws ReflectiveOperationException {
        Field f = Class.forName(className).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The launcher activity, as the system starts it. */
    public Activity launch() {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return start(intent);
    }

    @SuppressWarnings("unchecked")
    public Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // the screen below pauses, and stops once the new one covers it (a translucent one leaves it visible)
            ActivityController<? extends Activity> below = controller(current());
            if (below != null && !covered.containsKey(below) && !below.get().isFinishing()) below.pause();
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            started.add(controller);
            if (below != null && !covered.containsKey(below) && !below.get().isFinishing()) {
                android.content.res.TypedArray theme = controller.get().obtainStyledAttributes(new int[]{android.R.attr.windowIsTranslucent});
                boolean stop = !theme.getBoolean(0, false);
                theme.recycle();
                if (stop) below.stop();
                covered.put(below, stop);
            }
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The screens that another one covers: paused, and stopped (true) unless the one on top is translucent. */
    private final java.util.Map<ActivityController<? extends Activity>, Boolean> covered = new java.util.HashMap<>();
    private final java.util.Set<ActivityController<? extends Activity>> ended = new java.util.HashSet<>();

    private ActivityController<? extends Activity> controller(Activity activity) {
        for (ActivityController<? extends Activity> c : started) if (c.get() == activity) return c;
        return null;
    }

    /**
     * A screen that has finished pauses, the one below it comes back to the front (started and resumed again), and the
     * finished one stops and is destroyed, in the order Android does it.
     */
    private void settle() {
        for (int i = started.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> done = started.get(i);
            if (!done.get().isFinishing() || ended.contains(done)) continue;
            ended.add(done);
            Boolean stopped = covered.remove(done);
            if (stopped == null) done.pause();
            ActivityController<? extends Activity> below = controller(current());
            Boolean belowStopped = below == null || below == done ? null : covered.remove(below);
            if (belowStopped != null) (belowStopped ? below.restart() : below).resume();
            if (stopped != Boolean.TRUE) done.stop();
            if (!done.get().isDestroyed()) done.destroy();
        }
    }

    /** Runs the main looper for up to the given time, starting every activity that the app starts meanwhile. */
    public Activity run(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            frame();
            // a screen that starts another and finishes is covered by that one first, as on a device
            if (Shadows.shadowOf(app()).peekNextStartedActivity() == null) settle();
            Intent next = Shadows.shadowOf(app()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                start(next);
                continue;
            }
            try {
                Thread.sleep(16);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        } while (System.currentTimeMillis() < end);
        return current();
    }

    /**
     * One display frame: the main looper's clock moves on as the wall clock does, and the top screen is drawn (its
     * animations, such as a motion layout's transitions, advance as they are drawn).
     */
    public void frame() {
        tick();
        Activity top = current();
        if (top == null || top.getWindow() == null) return;
        View decor = top.getWindow().getDecorView();
        if (decor.getWidth() <= 0 || decor.getHeight() <= 0) return;
        if (canvas == null) canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(
                decor.getWidth(), decor.getHeight(), android.graphics.Bitmap.Config.ARGB_8888));
        decor.draw(canvas);
    }

    private android.graphics.Canvas canvas;

    /**
     * The clock of the app's loopers moves on as the wall clock does, so the app's delayed work runs on time, on the
     * main thread and on the app's own handler threads.
     */
    private static void tick() {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
        for (Looper looper : org.robolectric.shadows.ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) Shadows.shadowOf(looper).idle();
        }
    }

    /** Runs until the given activity class is on top, or the time is up. */
    public Activity runUntil(Class<? extends Activity> type, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Activity top = run(100);
            if (type.isInstance(top)) return top;
        }
        return current();
    }

    /** Runs frames (and the screens the app starts) until the condition holds or the time is up. */
    public boolean runUntil(java.util.function.BooleanSupplier condition, long millis) {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; run(100)) {
            if (condition.getAsBoolean()) return true;
        }
        return condition.getAsBoolean();
    }

    /** Runs the main looper (where the app's callbacks land) until the condition holds or the time is up. */
    public static boolean await(java.util.function.BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            tick();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(16);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** The top screen: the last one started that has not finished. */
    public Activity current() {
        for (int i = started.size() - 1; i >= 0; i--) {
            Activity activity = started.get(i).get();
            if (!activity.isFinishing() && !activity.isDestroyed()) return activity;
        }
        return started.isEmpty() ? null : started.get(started.size() - 1).get();
    }

    /** The view that shows the text on the activity's screen, looked for first in the dialogs and the popup shown over it. */
    public static View find(Activity activity, String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.getWindow() != null) {
                View inDialog = text(dialog.getWindow().getDecorView(), text);
                if (inDialog != null) return inDialog;
            }
        }
        android.widget.PopupWindow popup = Shadows.shadowOf(app()).getLatestPopupWindow();
        if (popup != null && popup.isShowing()) {
            View inPopup = text(popup.getContentView(), text);
            if (inPopup != null) return inPopup;
        }
        return text(activity.getWindow().getDecorView(), text);
    }

    /** The visible text view in the view's tree that shows the text (a text ending in "*": that starts with the rest). */
    public static View text(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && (text.contentEquals(((TextView) view).getText())
                || text.endsWith("*") && ((TextView) view).getText().toString().startsWith(text.substring(0, text.length() - 1)))) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = text(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The texts that the screen of the activity (and the dialogs shown over it) shows, one per line. */
    public static String screen(Activity activity) {
        StringBuilder out = new StringBuilder();
        out.append("[").append(activity.getClass().getSimpleName()).append("] ")
                .append(activity.getTitle() == null ? "" : activity.getTitle()).append('\n');
        texts(activity.getWindow().getDecorView(), out);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.getWindow() != null) {
                out.append("[dialog]\n");
                texts(dialog.getWindow().getDecorView(), out);
            }
        }
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) out.append(shown).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), out);
        }
    }
}
