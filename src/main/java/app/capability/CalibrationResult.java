/*
 * A calibration result typed as a Timestamped message, adding nothing.
 */
package app.capability;

public interface CalibrationResult extends SensorMessages.Timestamped {
}
