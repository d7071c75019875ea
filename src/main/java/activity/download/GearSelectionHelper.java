/*
 * Converts each gear selection packet (type 208) into a timestamped record of front and rear gear
 * status, keeps the newest, and posts it to every GearSelectionListener through log.post. The
 * GearSelection capability is registered each time gear data arrives, instead of on connection.
 */
package activity.download;

import app.capability.GearSelectionDataType;
import app.capability.GearStatus;
import app.capability.SensorMessages;
import app.capability.TimestampedEvent;
import app.log.LogHelper;
import app.packet.GearSelectionPacket;

import androidx.annotation.NonNull;

import com.ralrevio.connector.packets.Packet;

import java.util.concurrent.CopyOnWriteArraySet;

public class GearSelectionHelper extends CharacteristicHelper implements SensorMessages {

    private static final String TAG = "GearSelectionHelper";

    public interface GearSelectionListener {
        void onGearSelectionData(final GearSelectionDataType gearSelectionData);
    }

    /**
     * Immutable pair of gear states; beyond the timestamp kept by TimestampedEvent, its only
     * behaviour is toString.
     */
    private static class GearSelectionData extends TimestampedEvent implements GearSelectionDataType {
        private final GearStatus front;
        private final GearStatus rear;

        public GearSelectionData(long timeMs, GearStatus front, GearStatus rear) {
            super(timeMs);
            this.front = front;
            this.rear = rear;
        }

        @Override
        public String toString() {
            return "GearSelectionData [front=" + front + ", rear=" + rear + "]";
        }
    }

    private static class GearSelectionState {
        GearSelectionDataType gearSelection;
    }

    /**
     * Copy-on-write, so the posted loop works on a snapshot; entries are cast to
     * GearSelectionListener.
     */
    private final CopyOnWriteArraySet listeners = new CopyOnWriteArraySet();
    private final GearSelectionState gearState = new GearSelectionState();
    
    public GearSelectionHelper(@NonNull HelperHost host) {
        super(host);
    }

    //
    // PRIVATE
    //

    private void notifyGearSelectionData(final GearSelectionDataType gearSelectionData) {
        LogHelper.verbose2(TAG, "notifyGearSelectionData", gearSelectionData);
        if (this.listeners.isEmpty()) {
            return;
        }

        log.post(new Runnable() {
            @Override
            public void run() {
                for (Object o : listeners) {
                    ((GearSelectionListener) o).onGearSelectionData(gearSelectionData);
                }
            }
        });
    }

    private void setGearSelectionData(final GearSelectionDataType gearSelectionData) {
        // Registered before the record is stored, so the capability is present by the time
        // listeners are notified.
        registerCapability(MessageType.GearSelection);
        synchronized (gearState) {
            gearState.gearSelection = gearSelectionData;
            notifyGearSelectionData(gearState.gearSelection);
        }
    }

    //
    // CHARACTERISTIC HELPER
    //

    @Override
    protected void clearListeners() {
        this.listeners.clear();
    }

    @Override
    public void onPacket(Packet packet) {
        // Index 0 is taken as the front gear and index 1 as the rear; any packet other than type
        // 208 is ignored.
        if (packet.isType(208)) {
            GearSelectionPacket gearSelectionPacket = (GearSelectionPacket) packet;
            GearStatus front = gearSelectionPacket.getGear(0);
            GearStatus rear = gearSelectionPacket.getGear(1);
            // The record is stamped with the packet's time, not with the time of processing.
            GearSelectionData gearData = new GearSelectionData(packet.getTimeMs(), front, rear);
            setGearSelectionData(gearData);
        }
    }
}
