/*
 * Tap data typed as a Timestamped sensor message, adding nothing.
 */
package app.capability;

public interface TapData extends SensorMessages.Timestamped {
}
