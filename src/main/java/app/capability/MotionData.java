/*
 * Timestamped motion message that reports a minimum, a maximum and an average value.
 */
package app.capability;

public interface MotionData extends SensorMessages.Timestamped {
    double getMinValue();
    double getMaxValue();
    double getAverageValue();
}
