/*
 * Pedal smoothness typed as a Timestamped sensor message, adding nothing.
 */
package app.capability;

public interface BikePedalSmoothness extends SensorMessages.Timestamped {
}
