/*
 * Lets callbacks be added and removed to receive timestamped trainer readings that carry an
 * integer speed code.
 */
package app.capability;

public interface TrainerControl extends SensorMessages {
    interface TrainerSpeedReading extends Timestamped {
        int getSpeedCode();
    }
    interface HeartrateListener {
        void onReading(TrainerSpeedReading sample);
    }
    void addCallback(HeartrateListener listener);
    void removeCallback(HeartrateListener listener);

}
