/*
 * Wraps each firmware debug packet (type 48) in a timestamped record that holds its raw bytes,
 * keeps the newest record, and passes it to every registered FirmwareDebugListener through
 * log.post. On connection it registers the FirmwareDebug capability after the base class setup.
 * Listeners are held as untyped objects and cast when they are notified, so only
 * FirmwareDebugListener instances may be added to the set.
 */
package activity.download;

import app.capability.FirmwareDebugDataType;
import app.capability.SensorMessages;
import app.capability.TimestampedEvent;
import app.crux.packets.FdPacket;

import androidx.annotation.NonNull;

import com.ralrevio.connector.packets.Packet;

import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArraySet;

public class FirmwareDebugHelper extends ControlPointHelper implements SensorMessages {

    public interface FirmwareDebugListener {
        void onFirmwareDebugData(FirmwareDebugDataType debugData);
    }

    private static class FirmwareDebugData extends TimestampedEvent implements FirmwareDebugDataType {
        private final byte[] data;

        public FirmwareDebugData(long timeMs, byte[] data) {
            super(timeMs);
            this.data = data;
        }

        @Override
        public String toString() {
            return "FirmwareDebugData [data=" + Arrays.toString(data) + "]";
        }
    }

    private final int debugPort = 57346;
    private final int dfuPort = 57348;

    /**
     * Copy-on-write, so the posted loop iterates over a snapshot even if addListener or
     * clearListeners runs at the same time.
     */
    private final CopyOnWriteArraySet listeners = new CopyOnWriteArraySet();

    private static class DebugState {
        FirmwareDebugDataType debugData;
    }

    private final DebugState debugState = new DebugState();

    public FirmwareDebugHelper(@NonNull ControlPointHost host) {
        super(host, 0);
    }
    
    //
    // FIRMWARE DEBUG
    //

    private void notifyFirmwareDebugData(final FirmwareDebugDataType debugData) {
        if (this.listeners.isEmpty()) {
            return;
        }

        // Listeners are invoked from the Runnable handed to log.post, not directly inside
        // onPacket.
        log.post(new Runnable() {
            @Override
            public void run() {
                for (Object o : listeners) {
                    ((FirmwareDebugListener) o).onFirmwareDebugData(debugData);
                }
            }
        });
    }

    public void addListener(FirmwareDebugListener listener) {
        this.listeners.add(listener);
    }

    //
    // SENSOR MESSAGES
    //

    @Override
    protected void onConnected() {
        super.onConnected();

        registerCapability(MessageType.FirmwareDebug);
    }

    @Override
    public void onPacket(Packet packet) {
        // Every other packet type is ignored; a type 48 packet is assumed to be an FdPacket, and
        // the cast fails otherwise.
        if (packet.isType(48)) {
            FdPacket fdPacket = (FdPacket) packet;
            // Storing and notifying under one lock keeps the stored record and the posting order
            // matched when packets arrive on several threads.
            synchronized (debugState) {
                debugState.debugData = new FirmwareDebugData(fdPacket.getTimeMs(), fdPacket.getData());
                notifyFirmwareDebugData(debugState.debugData);
            }
        }
    }

    //
    // CONTROL POINT HELPER
    //

    @Override
    protected void clearListeners() {
        this.listeners.clear();
    }
}
