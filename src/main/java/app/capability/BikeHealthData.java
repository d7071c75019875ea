/*
 * Bike health data typed as a Timestamped sensor message, adding nothing.
 */
package app.capability;

public interface BikeHealthData extends SensorMessages.Timestamped {
}
