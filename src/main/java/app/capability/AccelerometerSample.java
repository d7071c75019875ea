/*
 * Marks accelerometer messages as timestamped sensor messages, with no extra members.
 */
package app.capability;

public interface AccelerometerSample extends SensorMessages.Timestamped{
}
