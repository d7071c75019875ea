/*
 * Power capability data typed as a Timestamped message, adding nothing.
 */
package app.capability;

public interface PowerCapabilityData extends SensorMessages.Timestamped {
}
