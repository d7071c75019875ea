package app.info;

/**
 * Tells the user agent that heartbeats are recorded for.
 */
public interface HeartbeatInfoProvider {

    String getUserAgent();
}
