/*
 * A calibration status typed as a Timestamped message, adding nothing.
 */
package app.capability;

public interface CalibrationStatus extends SensorMessages.Timestamped {
}
