package start;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.crashlytics.internal.common.CrashlyticsCore;
import com.google.firebase.iid.FirebaseInstanceId;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Google's Firebase services as this host offers them (registered in robolectric.properties), the way Robolectric
 * stands in for the rest of the device: there is no Firebase project and no network here, so crash reports and
 * analytics events are kept in memory instead of being uploaded, and the instance-ID service hands out a token of
 * this host. The app's own code that calls them runs unchanged.
 */
public final class FirebaseHost {
    /** Crashlytics log lines and analytics events the app recorded, in order. */
    public static final List<String> recorded = new ArrayList<>();

    private FirebaseHost() {
    }

    /**
     * A message from Firebase Cloud Messaging with this data, handed to the app's messaging service (the manifest's
     * com.google.firebase.MESSAGING_EVENT service), as Google Play services does when a push arrives.
     */
    public static void deliver(java.util.Map<String, String> data) {
        messagingService().onMessageReceived(new com.google.firebase.messaging.RemoteMessage.Builder("host@fcm.googleapis.com")
                .setData(data).build());
    }

    /** Firebase issued a new registration token for this device: the app's messaging service is told, as on a device. */
    public static void newToken(String token) {
        messagingService().onNewToken(token);
    }

    private static com.google.firebase.messaging.FirebaseMessagingService messagingService() {
        android.content.Intent event = new android.content.Intent("com.google.firebase.MESSAGING_EVENT")
                .setPackage(Host.app().getPackageName());
        android.content.pm.ResolveInfo info = Host.app().getPackageManager().queryIntentServices(event, 0).get(0);
        try {
            Class<? extends android.app.Service> type = Class.forName(info.serviceInfo.name).asSubclass(android.app.Service.class);
            return (com.google.firebase.messaging.FirebaseMessagingService) org.robolectric.Robolectric.buildService(type).create().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * An instance whose constructor (which would reach for the Firebase project) is not run; the shadow above it
     * answers every call the app makes. Robolectric's own init ($$robo$init) attaches that shadow.
     */
    static <T> T withoutConstructor(Class<T> type) {
        try {
            java.lang.reflect.Field field = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
            field.setAccessible(true);
            Object unsafe = field.get(null);
            T object = type.cast(unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, type));
            java.lang.reflect.Method init = type.getDeclaredMethod("$$robo$init");
            init.setAccessible(true);
            init.invoke(object);
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implements(FirebaseCrashlytics.class)
    public static class Crashlytics {
        private static FirebaseCrashlytics instance;

        @Implementation
        protected static FirebaseCrashlytics getInstance() {
            if (instance == null) {
                instance = ReflectionHelpers.callConstructor(FirebaseCrashlytics.class, ClassParameter.from(CrashlyticsCore.class, null));
            }
            return instance;
        }

        @Implementation
        protected void setCrashlyticsCollectionEnabled(boolean enabled) {
        }

        @Implementation
        protected void log(String message) {
            recorded.add("log " + message);
        }

        @Implementation
        protected void setCustomKey(String key, String value) {
            recorded.add("key " + key + "=" + value);
        }

        @Implementation
        protected void setUserId(String id) {
        }

        @Implementation
        protected void recordException(Throwable throwable) {
            recorded.add("exception " + throwable);
        }

        @Resetter
        public static void reset() {
            instance = null;
            recorded.clear();
        }
    }

    @Implements(FirebaseAnalytics.class)
    public static class Analytics {
        private static FirebaseAnalytics instance;

        @Implementation
        protected void __constructor__(com.google.android.gms.internal.measurement.zzef measurement) {
        }

        @Implementation
        protected static FirebaseAnalytics getInstance(Context context) {
            if (instance == null) {
                instance = new FirebaseAnalytics(null);
            }
            return instance;
        }

        @Implementation
        protected void logEvent(String name, Bundle params) {
            recorded.add("event " + name);
        }

        @Implementation
        protected void setAnalyticsCollectionEnabled(boolean enabled) {
        }

        @Implementation
        protected void setUserId(String id) {
        }

        @Implementation
        protected void setUserProperty(String name, String value) {
        }

        @Resetter
        public static void reset() {
            instance = null;
        }
    }

    @Implements(FirebaseInstanceId.class)
    public static class InstanceId {
        private static FirebaseInstanceId instance;
        private static String token;

        @Implementation
        protected static FirebaseInstanceId getInstance() {
            if (instance == null) instance = withoutConstructor(FirebaseInstanceId.class);
            return instance;
        }

        /** The registration token of this host; a new one after deleteInstanceId. */
        @Implementation
        protected String getToken() {
            if (token == null) token = "host-" + UUID.randomUUID();
            return token;
        }

        @Implementation
        protected void deleteInstanceId() {
            token = null;
        }

        @Resetter
        public static void reset() {
            instance = null;
            token = null;
        }
    }
}
