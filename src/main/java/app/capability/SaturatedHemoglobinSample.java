/*
 * Saturated hemoglobin sample typed as a Timestamped message, adding nothing.
 */
package app.capability;

public interface SaturatedHemoglobinSample extends SensorMessages.Timestamped {
}
