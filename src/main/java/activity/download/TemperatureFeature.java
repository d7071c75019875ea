/*
 * Turns temperature packets into timestamped Celsius samples, keeps the latest one, and notifies
 * listeners on the main thread at most once per five seconds. onPacket pulls the reading out of
 * the packet and calls onTemperature. onTemperature decides under a lock whether to keep it, then
 * registers the temperature capability and notifies outside the lock.
 */
package activity.download;

import app.capability.CadenceListener;
import app.capability.SensorMessages;
import app.capability.TimestampedEvent;
import app.log.LogHelper;
import com.ralrevio.connector.packets.Packet;
import temperature.TemperaturePacket;
import app.time.DateValue;
import app.units.Temperature;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Client side helper to listen to temperature.
 */
public class TemperatureFeature extends CharacteristicHelper implements SensorMessages {

    private static final String TAG = "TempHelper";

    private static class TemperatureData extends TimestampedEvent implements CadenceListener {

        private final Temperature temperature;
        private final long timeNs;

        public TemperatureData(long timeMs, Temperature temperature, long timeNs) {
            super(timeMs);
            this.temperature = temperature;
            this.timeNs = timeNs;
        }

        @Override
        public String toString() {
            return "TemperatureCapabilityData [" + temperature + "]";
        }
    }

    private static class TemperatureHolder {
        CadenceListener sample;
    }

    /**
     * A copy-on-write set, so listeners can be cleared while a notification is iterating.
     */
    final Set listeners = new CopyOnWriteArraySet<>();

    /**
     * Its sample field also serves as the rate-limit clock, and the holder itself is the lock.
     */
    private final TemperatureHolder holder = new TemperatureHolder();

    public TemperatureFeature(HelperHost host) {
        super(host);
    }

    private void notifyTemperature(final CadenceListener data) {
        LogHelper.verbose2(TAG, "notifyTemperatureData", data);

        if (listeners.isEmpty()) {
            return;
        }

        MainHandler.post(new Runnable() {

            @Override
            public void run() {
                Iterator iterator = listeners.iterator();
                if (iterator.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(iterator.next());
                    throw null;
                }
            }
        });
    }

    @Override
    public void onPacket(Packet packet) {
        switch (packet.getType()) {

            // Only type 144 is handled. A reading with no temperature is dropped, and
            // System.nanoTime supplies the monotonic time.
            case 144: {
                TemperaturePacket tcd = (TemperaturePacket) packet;
                Double temperature = tcd.getTemperature();

                if (temperature != null) {
                    onTemperature(temperature, System.nanoTime());
                }
                break;
            }

        }
    }

    /**
     * A reading is kept only if none has been kept yet or the last kept one is at least 5000 ms
     * old. For example, readings at 0, 3000 and 5000 ms keep the first and the third. Dropped
     * readings do not update the holder, so they never delay the next accepted one.
     */
    public void onTemperature(double temperature, long timeNs) {
        TemperatureData data = null;

        synchronized (holder) {

            long msNow = DateValue.nowMs();
            SensorMessages.Timestamped sample = holder.sample;

            // Rate limit the notifications to 1 per 5 seconds
            if (sample == null || ((msNow - sample.getTimeMs()) >= 5000)) {

                data = new TemperatureData(msNow, Temperature.fromCelsius(temperature), timeNs);
                holder.sample = data;
            }
        }

        // data is non-null only for accepted readings, so registration and notification happen
        // outside the lock and only at the limited rate.
        if (data != null) {
            registerCapability(MessageType.TemperatureCapability);
            notifyTemperature(data);
        }
    }

    @Override
    protected void clearListeners() {
        listeners.clear();
    }

}
