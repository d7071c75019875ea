package analytics.connector;

import android.os.Bundle;

/**
 * Passes events and user properties of an origin to the analytics SDK.
 */
public interface AnalyticsConnector {

    AnalyticsConnectorHandle registerListener(String origin, AnalyticsConnectorListener listener);

    void logEvent(String origin, String name, Bundle params);

    void setUserProperty(String origin, String name, Object value);
}
