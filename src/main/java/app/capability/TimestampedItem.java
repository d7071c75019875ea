/*
 * Marker type for timestamped items; it adds nothing beyond the inherited getTimeMs.
 */
package app.capability;

public interface TimestampedItem extends SensorMessages.Timestamped {
}
