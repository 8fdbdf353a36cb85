package start;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.crashlytics.internal.common.CrashlyticsCore;
import com.google.firebase.heartbeatinfo.HeartBeatInfo;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.inject.Provider;
import com.google.firebase.installations.FirebaseInstallationsApi;
import com.google.firebase.platforminfo.UserAgentPublisher;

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
        protected void __constructor__(FirebaseApp app, Provider<UserAgentPublisher> publisher, Provider<HeartBeatInfo> heartBeat,
                                       FirebaseInstallationsApi installations) {
        }

        @Implementation
        protected static FirebaseInstanceId getInstance() {
            if (instance == null) {
                instance = ReflectionHelpers.callConstructor(FirebaseInstanceId.class,
                        ClassParameter.from(FirebaseApp.class, null), ClassParameter.from(Provider.class, null),
                        ClassParameter.from(Provider.class, null), ClassParameter.from(FirebaseInstallationsApi.class, null));
            }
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
