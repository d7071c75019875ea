/*
 * Speed control contract: callers register or remove a SpeedListener, which receives SpeedReading
 * values that each hold a speed and a timestamp.
 */
package app.capability;

public interface SpeedControl extends SensorMessages {

    void setSpeedListener(SpeedListener speedListener);

    void removeSpeedListener(SpeedListener speedListener);

    interface SpeedListener {
        void onSpeedUpdate(SpeedReading speed);
    }

    interface SpeedReading extends Timestamped {
        double getSpeedValue();
    }

}
