/*
 * Provides one process-wide connector that checks events and user properties with zzc methods and
 * passes those that pass on to an AppMeasurementSdk. getInstance builds the singleton lazily under
 * a class lock. For the default app it also subscribes to DataCollectionDefaultChange events,
 * which update the shared instance. registerListener keeps at most one wrapper per origin in a
 * concurrent map, and only for the origins "fiam" and "clx". logEvent and setUserProperty drop,
 * without error, any call whose origin or arguments fail the checks.
 */
package analytics.connector;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.internal.measurement.zzef;
import com.google.firebase.analytics.connector.internal.zzc;
import com.google.firebase.analytics.connector.internal.zze;
import com.google.firebase.analytics.connector.internal.zzg;
import com.google.firebase.DataCollectionDefaultChange;
import com.google.firebase.FirebaseApp;

import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.events.Subscriber;
import com.google.android.gms.measurement.api.AppMeasurementSdk;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AnalyticsConnectorImpl implements AnalyticsConnector {
    /**
     * Volatile, so the unlocked null check in getInstance sees a fully built instance that another
     * thread published.
     */
    private static volatile AnalyticsConnector instance = null;
    final AppMeasurementSdk analytics;
    /**
     * A ConcurrentHashMap from origin to wrapper, so hasListener and registerListener read and
     * write it without a separate lock.
     */
    final Map listeners;

    AnalyticsConnectorImpl(AppMeasurementSdk appMeasurement) {
        Preconditions.checkNotNull(appMeasurement);
        this.analytics = appMeasurement;
        this.listeners = new ConcurrentHashMap();
    }

    private final boolean hasListener(String str) {
        // True only for a non-empty origin that already maps to a non-null wrapper, so an empty
        // origin never counts as taken.
        return (str.isEmpty() || !this.listeners.containsKey(str) || this.listeners.get(str) == null) ? false : true;
    }

    public static AnalyticsConnector getInstance(FirebaseApp firebaseApp, Context context, Subscriber subscriber) {
        Preconditions.checkNotNull(firebaseApp);
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(subscriber);
        Preconditions.checkNotNull(context.getApplicationContext());
        if (instance == null) {
            synchronized (AnalyticsConnectorImpl.class) {
                // Second null test inside the lock: of two callers that both passed the first
                // test, only the first builds an instance.
                if (instance == null) {
                    Bundle bundle = new Bundle(1);
                    if (firebaseApp.isDefaultApp()) {
                        subscriber.subscribe(DataCollectionDefaultChange.class, Runnable::run, event -> {
                            boolean enabled = ((DataCollectionDefaultChange) event.getPayload()).enabled;
                            // The handler takes the same class lock, so an event on another thread
                            // waits until the block that creates the instance has finished.
                            synchronized (AnalyticsConnectorImpl.class) {
                                ((AnalyticsConnectorImpl) Preconditions.checkNotNull(instance)).analytics.zza(enabled); // sets whether analytics data is collected
                            }
                        });
                        // The bundle carries the default flag only when firebaseApp.isDefaultApp() is true.
                        // Otherwise it stays empty.
                        bundle.putBoolean("dataCollectionDefaultEnabled", firebaseApp.isDataCollectionDefaultEnabled());
                    }
                    instance = new AnalyticsConnectorImpl(zzef.zzg(context, null, null, null, bundle).zzd());
                }
            }
        }
        return instance;
    }

    @Override
    public AnalyticsConnector.Handle registerListener(String origin, AnalyticsConnector.Listener listener) {
        Preconditions.checkNotNull(listener);
        // Returns null and registers nothing when origin fails zzc.zzd or already has a listener,
        // so a second registration for an origin is refused rather than replacing the first.
        if (!zzc.zzd(origin) || hasListener(origin)) {
            return null;
        }
        AppMeasurementSdk analytics = this.analytics;
        Object wrapper;
        if ("fiam".equals(origin)) {
            wrapper = new zze(analytics, listener);
        } else if (!"clx".equals(origin)) {
            // Any origin other than "fiam" or "clx" gets no wrapper and reaches the null return
            // below.
            wrapper = null;
        } else {
            wrapper = new zzg(analytics, listener);
        }
        if (wrapper == null) {
            return null;
        }
        this.listeners.put(origin, wrapper);
        return new AnalyticsConnector.Handle() {
        };
    }

    @Override
    public void logEvent(String origin, String name, Bundle params) {
        // A null params becomes an empty Bundle, so the checks and the logged event always get
        // one.
        if (params == null) {
            params = new Bundle();
        }
        if (!zzc.zzd(origin)) {
            return;
        }
        if (!zzc.zzb(name, params)) {
            return;
        }
        if (zzc.zza(origin, name, params)) {
            // Only origin "clx" with name "_ae" gets "_r" set to 1, and it is written into the
            // caller's Bundle itself.
            if ("clx".equals(origin) && "_ae".equals(name)) {
                params.putLong("_r", 1);
            }
            this.analytics.logEvent(origin, name, params);
        }
    }

    @Override
    public void setUserProperty(String origin, String name, Object value) {
        if (!zzc.zzd(origin)) {
            return;
        }
        if (!zzc.zze(origin, name)) {
            return;
        }
        this.analytics.setUserProperty(origin, name, value);
    }
}
