package analytics.connector;

/**
 * Returned for a registered listener.
 */
public interface AnalyticsConnectorHandle {
}
