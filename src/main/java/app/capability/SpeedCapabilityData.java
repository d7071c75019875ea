/*
 * Speed capability data typed as a Timestamped message, adding nothing.
 */
package app.capability;

public interface SpeedCapabilityData extends SensorMessages.Timestamped {
}
