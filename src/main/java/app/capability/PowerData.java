/*
 * Power data typed as a Timestamped sensor message, adding nothing.
 */
package app.capability;

public interface PowerData extends SensorMessages.Timestamped {
}
