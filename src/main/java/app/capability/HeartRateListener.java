/*
 * Marker type for heart rate listeners; it adds nothing beyond the inherited getTimeMs.
 */
package app.capability;

public interface HeartRateListener extends SensorMessages.Timestamped {
}
