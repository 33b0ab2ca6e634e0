package app.analytics;

import android.os.Bundle;

/**
 * Connection to the analytics service: logs events and sets user properties on behalf of an origin.
 */
public interface AnalyticsConnector {

    void logEvent(String origin, String event, Bundle params);

    void setUserProperty(String origin, String name, Object value);
}
