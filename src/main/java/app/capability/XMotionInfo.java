/*
 * XMotionInfo typed as a Timestamped sensor message, adding nothing.
 */
package app.capability;

public interface XMotionInfo extends SensorMessages.Timestamped {
}
