/*
 * Builds saturated hemoglobin samples from packets of type 209. onPacket takes the status and
 * value from the MuscleOxygenPacket and stamps them with the packet time. storeData registers the
 * capability, replaces the latest sample under the holder lock and queues a notification on the
 * main thread. The lock is entered twice on one thread, once in onPacket and once in storeData,
 * which Java's reentrant monitors allow.
 */
package ant.sensor.helper;

import activity.download.CharacteristicHelper;
import activity.download.MainHandler;
import app.capability.SaturatedHemoglobinSample;
import app.capability.SensorMessages;
import app.capability.SensorStatus;
import app.capability.TimestampedEvent;
import app.log.LogHelper;
import com.ralrevio.connector.packets.Packet;
import moxy.MuscleOxygenPacket;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

public class SaturatedHemoglobinHelper extends CharacteristicHelper implements SensorMessages
{
    /**
     * Copy-on-write, so iteration in the posted Runnable sees a stable snapshot while entries are
     * added or cleared from other threads.
     */
    private final CopyOnWriteArraySet<Object> listeners = new CopyOnWriteArraySet<Object>();

    /**
     * Only the newest sample is kept; every store overwrites it while holding this object's
     * monitor.
     */
    private final DataHolder        holder = new DataHolder();
    
    private static class DataHolder {
        SaturatedHemoglobinSample data;
       
    }
    
    private static class SaturatedHemoglobinData extends TimestampedEvent implements SaturatedHemoglobinSample
    {
        private final SensorStatus      unit;
        private final double        value;
        
        public SaturatedHemoglobinData(long timestamp_ms,
                SensorStatus unit, double value) {
            super(timestamp_ms);
            this.unit = unit;
            this.value = value;
        }

        @Override
        public String toString() {
            return "SaturatedHemoglobin.Data [" + this.value + "]";
        }
    }

    public SaturatedHemoglobinHelper(HelperHost host) {
        super(host);
    }

    /**
     * Nothing is posted when no listener is registered, which keeps the main handler queue free
     * for an empty set.
     */
    private void notifyListeners(final SaturatedHemoglobinSample data)
    {
        LogHelper.verbose2("SaturatedHemoglobinHelper","notifySaturatedHemoglobinData",data);
        if (this.listeners.isEmpty()) {
            return;
        }

        MainHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator<Object> iterator = listeners.iterator();
                // No listener implementation exists; a registered entry fails here
                if (iterator.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(iterator.next());
                    throw null;
                }
            }
        });
    }

    private void storeData(final SaturatedHemoglobinSample data)
    {
        // The capability is registered again for every sample, outside the holder lock.
        registerCapability(MessageType.SaturatedHemoglobin);
        synchronized (this.holder) {
            this.holder.data = data;
            notifyListeners(data);
        }
    }

    @Override
    public void onPacket(Packet packet) {
        // Other packet types fall through untouched; the cast relies on type 209 packets being
        // MuscleOxygenPacket instances.
        if (packet.isType(209)) {
            synchronized (this.holder) {
                MuscleOxygenPacket p = (MuscleOxygenPacket)packet;
                SensorStatus unit = p.getSaturatedHemoglobinStatus();
                double value = p.getSaturatedHemoglobin();
                storeData(new SaturatedHemoglobinData(packet.getTimeMs(),unit,value));
            }
        }
    }

    @Override
    protected void clearListeners() {
        // The stored sample survives this call; only listeners are removed.
        this.listeners.clear();
    }
}
