/*
 * Marker type for sensor listeners; it adds nothing beyond the inherited getTimeMs.
 */
package app.capability;

public interface SensorListener extends SensorMessages.Timestamped {
}
