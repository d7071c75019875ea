/*
 * Marker type for power listeners; it adds nothing beyond the inherited getTimeMs.
 */
package app.capability;

public interface PowerListener extends SensorMessages.Timestamped {

}
