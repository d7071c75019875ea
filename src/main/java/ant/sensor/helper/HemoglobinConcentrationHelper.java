/*
 * Turns packets of type 209 into timestamped hemoglobin concentration samples. onPacket reads the
 * status and value from the MuscleOxygenPacket and wraps them with the packet time. It then hands
 * the sample to storeData, which registers the capability, keeps the sample as the latest one and
 * posts a notification to the main thread. The holder lock is taken in onPacket and again in
 * storeData; Java monitors are reentrant, so the nested entry does not block.
 */
package ant.sensor.helper;

import activity.download.CharacteristicHelper;
import activity.download.MainHandler;
import app.capability.HemoglobinConcentrationSample;
import app.capability.SensorMessages;
import app.capability.SensorStatus;
import app.capability.TimestampedEvent;
import app.log.LogHelper;
import com.ralrevio.connector.packets.Packet;
import moxy.MuscleOxygenPacket;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

public class HemoglobinConcentrationHelper extends CharacteristicHelper implements SensorMessages
{
    /**
     * Copy-on-write set, so the Runnable posted to the main thread can iterate it while other
     * threads add or clear entries without a ConcurrentModificationException.
     */
    private final CopyOnWriteArraySet<Object> listeners = new CopyOnWriteArraySet<Object>();

    /**
     * Holds only the most recent sample, which each new sample replaces; it is read and written
     * under this object's monitor.
     */
    private final DataHolder        holder = new DataHolder();
    
    private static class DataHolder {
        HemoglobinConcentrationSample data;
       
    }
    
    private static class HemoglobinConcentrationData extends TimestampedEvent implements HemoglobinConcentrationSample
    {
        private final SensorStatus      unit;
        private final double        value;
        
        public HemoglobinConcentrationData(long timestamp_ms,
                SensorStatus unit, double value) {
            super(timestamp_ms);
            this.unit = unit;
            this.value = value;
        }

        @Override
        public String toString() {
            return "HemoglobinConcentration.Data [" + this.value + "]";
        }
    }

    public HemoglobinConcentrationHelper(HelperHost host) {
        super(host);
    }

    /**
     * Returns before posting when the set is empty, so no Runnable is queued on the main handler
     * when nobody is registered.
     */
    private void notifyListeners(final HemoglobinConcentrationSample data)
    {
        LogHelper.verbose2("HemoglobinConcentrationHelper","notifyHemoglobinConcentrationData",data);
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

    private void storeData(final HemoglobinConcentrationSample data)
    {
        // Registration runs on every stored sample, before the lock is taken.
        registerCapability(MessageType.HemoglobinConcentration);
        synchronized (this.holder) {
            this.holder.data = data;
            notifyListeners(data);
        }
    }

    @Override
    public void onPacket(Packet packet) {
        // Packets of any other type are ignored; the cast below assumes that type 209 packets are
        // MuscleOxygenPacket instances.
        if (packet.isType(209)) {
            synchronized (this.holder) {
                MuscleOxygenPacket p = (MuscleOxygenPacket)packet;
                SensorStatus unit = p.getHemoglobinConcentrationStatus();
                double value = p.getHemoglobinConcentration();
                storeData(new HemoglobinConcentrationData(packet.getTimeMs(),unit,value));
            }
        }
    }


    @Override
    protected void clearListeners() {
        // Clears only the listener set; the last stored sample in the holder is kept.
        this.listeners.clear();
    }
}
