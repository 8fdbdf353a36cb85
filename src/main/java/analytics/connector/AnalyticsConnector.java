package analytics.connector;

import android.os.Bundle;

/**
 * The connector through which other Firebase parts (in-app messaging "fiam", Crashlytics "clx")
 * log analytics events and user properties and listen to analytics events.
 */
public interface AnalyticsConnector {

    /** Returned for a registered listener. */
    interface Handle {
    }

    /** Receives the analytics events of the origin it was registered for (the library's wrappers call it). */
    interface Listener extends com.google.firebase.analytics.connector.AnalyticsConnector.AnalyticsConnectorListener {
    }

    Handle registerListener(String origin, Listener listener);

    void logEvent(String origin, String name, Bundle params);

    void setUserProperty(String origin, String name, Object value);
}
