package analytics.breadcrumbs;

import android.os.Bundle;

/**
 * Hears the analytics events the app logs.
 */
public interface AnalyticsEventListener {

    void logEvent(String name, Bundle params);
}
