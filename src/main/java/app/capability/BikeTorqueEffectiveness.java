/*
 * Torque effectiveness typed as a Timestamped sensor message, adding nothing.
 */
package app.capability;

public interface BikeTorqueEffectiveness extends SensorMessages.Timestamped {
}
