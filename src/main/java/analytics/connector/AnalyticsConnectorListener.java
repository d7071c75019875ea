package analytics.connector;

import android.os.Bundle;

/**
 * Hears the analytics messages meant for its origin.
 */
public interface AnalyticsConnectorListener {

    void onMessageTriggered(int id, Bundle extras);
}
