/*
 * Marker type for cadence listeners; it adds nothing beyond the inherited getTimeMs.
 */
package app.capability;

public interface CadenceListener extends SensorMessages.Timestamped {
}
