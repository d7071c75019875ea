/*
 * Marker type for wheel listeners; it adds nothing beyond the inherited getTimeMs.
 */
package app.capability;

public interface WheelListener extends SensorMessages.Timestamped {
}
