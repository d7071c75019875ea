/*
 * Receives accelerometer and gyro readings through onAccelerometer, keeps the newest one as a
 * timestamped sample, and passes it to registered listeners on the main thread. Each reading also
 * registers the Accelerometer capability with the host.
 */
package activity.download;

import app.capability.AccelerometerSample;
import app.capability.SensorMessages;
import app.capability.TimestampedEvent;
import com.ralrevio.connector.packets.Packet;
import app.time.DateValue;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Client side helper to listen to accelerometer data.
 */
public class AccelerometerFeature extends CharacteristicHelper implements SensorMessages {

    public interface AccelerometerListener {
        void onAccelerometerData(AccelerometerSample data);
    }

    /**
     * Immutable reading that holds wall-clock milliseconds from TimestampedEvent and the caller's
     * nanosecond time. The arrays are kept as the same references that were passed in.
     */
    private static class AccelerometerData extends TimestampedEvent implements AccelerometerSample {

        private final float[] accel;
        private final float[] gyro;
        private final long timeNs;

        public AccelerometerData(long timeMs, float[] accel, float[] gyro, long timeNs) {
            super(timeMs);
            this.accel = accel;
            this.gyro = gyro;
            this.timeNs = timeNs;
        }

        @Override
        public String toString() {
            return "AccelerometerData [" + Arrays.toString(this.accel) + ", timeNs=" + this.timeNs + "]";
        }
    }

    private static class AccelerometerHolder {
        AccelerometerSample sample;
    }

    /**
     * Holds the newest sample and also serves as the lock that orders concurrent readings.
     */
    private final AccelerometerHolder holder = new AccelerometerHolder();

    /**
     * A copy-on-write set lets the main-thread loop iterate while other threads add or clear
     * listeners.
     */
    final Set listeners = new CopyOnWriteArraySet<>();

    public AccelerometerFeature(HelperHost host) {
        super(host);
    }

    /**
     * Posts nothing when there are no listeners. Otherwise the loop runs later on the main thread
     * and sees the listeners present at that time.
     */
    private void notifyAccelerometer(final AccelerometerSample data) {

        if (listeners.isEmpty()) {
            return;
        }

        MainHandler.post(new Runnable() {

            @Override
            public void run() {
                for (Object o : listeners) {
                    ((AccelerometerListener) o).onAccelerometerData(data);
                }
            }
        });
    }

    @Override
    public void onPacket(Packet packet) {

    }

    /**
     * Stamps each reading with the current wall-clock time, replaces the held sample and notifies
     * listeners on every call, all under the holder lock and with no rate limit.
     */
    public void onAccelerometer(float[] accel, float[] gyro, long timeNs) {
        synchronized (holder) {
            holder.sample = new AccelerometerData(DateValue.nowMs(), accel, gyro, timeNs);
            notifyAccelerometer(holder.sample);
            registerCapability(MessageType.Accelerometer);
        }
    }

    public void addListener(AccelerometerListener listener) {
        listeners.add(listener);
    }

    @Override
    protected void clearListeners() {
        listeners.clear();
    }

}
