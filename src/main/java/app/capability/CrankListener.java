/*
 * Marker type for crank listeners; it adds nothing beyond the inherited getTimeMs.
 */
package app.capability;

public interface CrankListener extends SensorMessages.Timestamped {
}
