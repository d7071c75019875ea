/*
 * Hemoglobin concentration sample typed as a Timestamped message, adding nothing.
 */
package app.capability;

public interface HemoglobinConcentrationSample extends SensorMessages.Timestamped {
}
