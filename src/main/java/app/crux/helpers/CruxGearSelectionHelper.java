/*
 * Assembles front and rear gear counts and indices from separate instant packets into one gear
 * snapshot. Each packet updates a single field of the shared snapshot under the state lock, sets
 * its timestamp and, once validation has passed, notifies listeners. Validation demands a positive
 * time, non-zero counts and indices that differ from the starting defaults. Once validation passes
 * it stays passed, so every later gear packet triggers a notification. The capability is
 * registered on connect and again on the first gear packet.
 */
package app.crux.helpers;

import app.capability.GearSelectionDataType;
import app.capability.GearStatus;
import app.capability.SensorMessages;

import qualafen.CruxInstantPacket;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.crux.sensor.CruxSensor;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

public class CruxGearSelectionHelper extends CruxHelperBase implements SensorMessages {

    /**
     * Mutable gear snapshot. It is changed in place under the state lock, and the same instance is
     * handed to listeners on every notify.
     */
    private static class GearSelectionData implements GearSelectionDataType {

        long timeMs = 0;

        @Override
        public long getTimeMs() {
            return timeMs;
        }

        /**
         * The starting objects have index 7 for the front and 31 for the rear, each with count 0.
         * isValid rejects exactly these index values and zero counts, so the defaults alone never
         * pass.
         */
        private GearStatus frontGear = new GearStatus(0, 7, 0);

        private GearStatus rearGear = new GearStatus(1, 31, 0);

        public GearSelectionData() {
        }

        /**
         * The first argument selects the gear (0 front, 1 rear) and also becomes the new status's
         * first field. The current index is kept and only the count is replaced. Any other
         * selector changes nothing.
         */
        private void setGearCount(int gearIndex, int gearCount) {
            switch (gearIndex) {
                case 0:
                    if (frontGear != null) frontGear = new GearStatus(gearIndex, frontGear.getIndex(), gearCount);
                    break;
                case 1:
                    if (rearGear != null) rearGear = new GearStatus(gearIndex, rearGear.getIndex(), gearCount);
                    break;
            }
        }

        /**
         * Works like setGearCount, except that the second argument becomes the index and the
         * current count is kept.
         */
        private void setGearIndex(int gearIndex, int gearCount) {
            switch (gearIndex) {
                case 0:
                    if (frontGear != null) frontGear = new GearStatus(gearIndex, gearCount, frontGear.getCount());
                    break;
                case 1:
                    if (rearGear != null) rearGear = new GearStatus(gearIndex, gearCount, rearGear.getCount());
                    break;
            }
        }

        private void setTimeMs(long timeMs) {
            this.timeMs = timeMs;
        }

        @Override
        public String toString() {
            return "MyGearSelectionData [front=" + frontGear + ", rear=" + rearGear + "]";
        }

    }

    private static class GearSelectionState {

        GearSelectionData data = new GearSelectionData();

        /**
         * Tracks registration on the packet path only. onConnected registers the capability
         * without touching this flag.
         */
        boolean registered = false;

        /**
         * Once set to true, this flag is never reset, and later packets skip the check.
         */
        boolean valid = false;

    }

    private final GearSelectionState sGearSelectionState = new GearSelectionState();

    private final CopyOnWriteArraySet<Object> listeners = new CopyOnWriteArraySet<Object>();

    public CruxGearSelectionHelper(CruxSensor cruxSensor, HelperHost helperHost) {
        super(cruxSensor, helperHost);
    }

    /**
     * Example: after front count 2, front index 1, rear count 11 and rear index 5 at a positive
     * time, every condition holds and valid becomes true. Before the rear count arrives, a rear
     * count of 0 keeps it false.
     */
    private boolean isValid(GearSelectionData data) {
        synchronized (sGearSelectionState) {
            if (!sGearSelectionState.valid) {
                sGearSelectionState.valid = data.timeMs > 0 && data.frontGear != null
                        && data.frontGear.getCount() != 0 && data.frontGear.getIndex() != 7 &&
                        data.rearGear != null && data.rearGear.getCount() != 0
                        && data.rearGear.getIndex() != 31;
            }
            return sGearSelectionState.valid;
        }
    }

    private void notifyGearSelectionData(final GearSelectionData data) {
        if (listeners.isEmpty()) {
            return;
        }
        log.post(new Runnable() {
            @Override
            public void run() {
                Iterator<Object> iterator = listeners.iterator();
                if (iterator.hasNext()) {
                    // listeners of this kind cannot be served; any registered one ends in an exception
                    android.support.v4.media.session.UnimplementedTypeCast.cast(iterator.next());
                    throw null;
                }
            }
        });
    }

    /**
     * The field write, registration, timestamp and notification all happen under one lock, so
     * concurrent packets cannot interleave their writes to the snapshot.
     */
    private void handleGearPacket(CruxInstantPacket packet) {
        synchronized (sGearSelectionState) {
            switch (packet.getDataType()) {
                case GEAR_COUNT_FRONT:
                    // Packet values are truncated to int, so 2.9 becomes 2.
                    sGearSelectionState.data.setGearCount(0, (int) packet.getValue());
                    break;
                case GEAR_COUNT_REAR:
                    sGearSelectionState.data.setGearCount(1, (int) packet.getValue());
                    break;
                case GEAR_INDEX_FRONT:
                    sGearSelectionState.data.setGearIndex(0, (int) packet.getValue());
                    break;
                case GEAR_INDEX_REAR:
                    sGearSelectionState.data.setGearIndex(1, (int) packet.getValue());
                    break;
                // Other data types return before the registration or timestamp changes.
                default:
                    return;
            }
            if (!sGearSelectionState.registered) {
                registerCapability(MessageType.GearSelection);
                sGearSelectionState.registered = true;
            }
            // The timestamp is set before validation because isValid requires timeMs above zero.
            sGearSelectionState.data.setTimeMs(packet.getTimeMs());
            if (isValid(sGearSelectionState.data)) {
                notifyGearSelectionData(sGearSelectionState.data);
            }
        }
    }

    @Override
    protected void onConnected() {
        super.onConnected();
        registerCapability(MessageType.GearSelection);
    }

    @Override
    public void onPacket(Packet packet) {
        switch (packet.getType()) {
            case 283:
                final CruxInstantPacket instantPacket = (CruxInstantPacket) packet;
                handleGearPacket(instantPacket);
                break;
            default:
                break;
        }
    }

    @Override
    protected void clearListeners() {
        listeners.clear();
    }

}
