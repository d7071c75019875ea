/*
 * Marks heart rate messages as timestamped, with no extra members.
 */
package app.capability;

public interface HeartrateSample extends SensorMessages.Timestamped{
}
