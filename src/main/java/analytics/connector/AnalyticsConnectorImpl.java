package analytics.connector;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.internal.measurement.v2_2;
import com.google.firebase.analytics.connector.internal.b_2;
import com.google.firebase.analytics.connector.internal.d_2;
import com.google.firebase.analytics.connector.internal.f_2;
import com.google.firebase.e_2;

import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.events.Subscriber;
import com.google.android.gms.measurement.api.AppMeasurementSdk;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide singleton. listeners is keyed by origin and holds at most one wrapper per origin.
 */
public class AnalyticsConnectorImpl implements AnalyticsConnector {
    private static volatile AnalyticsConnector instance = null;
    final AppMeasurementSdk analytics;
    final Map listeners;

    AnalyticsConnectorImpl(AppMeasurementSdk appMeasurement) {
        Preconditions.checkNotNull(appMeasurement);
        this.analytics = appMeasurement;
        this.listeners = new ConcurrentHashMap();
    }

    /**
     * An empty origin never counts as registered, even if the map holds that key.
     */
    private final boolean hasListener(String str) {
        return (str.isEmpty() || !this.listeners.containsKey(str) || this.listeners.get(str) == null) ? false : true;
    }

    /**
     * Double-checked locking on the class. instance is volatile, so other threads only see a fully
     * built connector.
     */
    public static AnalyticsConnector getInstance(e_2 firebaseApp, Context context, Subscriber subscriber) {
        Preconditions.checkNotNull(firebaseApp);
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(subscriber);
        Preconditions.checkNotNull(context.getApplicationContext());
        if (instance == null) {
            synchronized (AnalyticsConnectorImpl.class) {
                if (instance == null) {
                    Bundle bundle = new Bundle(1);
                    if (firebaseApp.t()) {
                        // Events run on the publishing thread. Each event is forwarded to the
                        // current instance under the class lock.
                        subscriber.subscribe(com.google.firebase.b_2.class, Runnable::run, event -> {
                            boolean enabled = ((com.google.firebase.b_2) event.getPayload()).a;
                            synchronized (AnalyticsConnectorImpl.class) {
                                ((AnalyticsConnectorImpl) Preconditions.checkNotNull(instance)).analytics.setDataCollectionEnabled(enabled);
                            }
                        });
                        // The bundle carries the default flag only when firebaseApp.t() is true.
                        // Otherwise it stays empty.
                        bundle.putBoolean("dataCollectionDefaultEnabled", firebaseApp.s());
                    }
                    instance = new AnalyticsConnectorImpl(v2_2.s(context, null, null, null, bundle).p());
                }
            }
        }
        return instance;
    }

    @Override
    public AnalyticsConnector.Handle registerListener(String origin, AnalyticsConnector.Listener listener) {
        Preconditions.checkNotNull(listener);
        if (!b_2.d(origin) || hasListener(origin)) {
            return null;
        }
        AppMeasurementSdk analytics = this.analytics;
        Object wrapper;
        if ("fiam".equals(origin)) {
            wrapper = new d_2(analytics, listener);
        } else if (!"clx".equals(origin)) {
            wrapper = null;
        } else {
            wrapper = new f_2(analytics, listener);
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
        // A null params is replaced so the checks below always receive a bundle.
        if (params == null) {
            params = new Bundle();
        }
        if (!b_2.d(origin)) {
            return;
        }
        if (!b_2.b(name, params)) {
            return;
        }
        if (b_2.a(origin, name, params)) {
            // For "clx" the "_ae" event gets "_r" set to 1 before it is logged.
            if ("clx".equals(origin) && "_ae".equals(name)) {
                params.putLong("_r", 1);
            }
            this.analytics.logEvent(origin, name, params);
        }
    }

    @Override
    public void setUserProperty(String origin, String name, Object value) {
        // Properties that fail the origin or name check are dropped silently.
        if (!b_2.d(origin)) {
            return;
        }
        if (!b_2.e(origin, name)) {
            return;
        }
        this.analytics.setUserProperty(origin, name, value);
    }
}
