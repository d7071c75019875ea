/*
 * Reads the calibration status over a control point with device id 57349. On connect it registers
 * the CalibrationStatus capability and sends a status request. Packets of type 57 then either
 * replace the cached status or report a failure, and the result is handed to listeners through the
 * main-looper handler.
 */
package activity.download;

import app.capability.CalibrationStatus;
import app.log.LogHelper;
import com.ralrevio.connector.packets.Packet;
import brareno.CalibrationStatusPacket;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

public class CalibrationStatusHelper extends ControlPointHelper {

    private static class CachedStatus {
        CalibrationStatus status;
    }

    private final CachedStatus cachedStatus = new CachedStatus();

    CopyOnWriteArraySet listeners = new CopyOnWriteArraySet();

    private void notifyCalibrationStatus(final CalibrationStatus status) {
        LogHelper.info2("CalibrationStatusHelper", "notifyReadCalibrationStatus", status);

        // With no listeners nothing is posted to the handler.
        if (listeners.isEmpty()) {
            return;
        }

        log.post(new Runnable() {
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
    protected void onConnected() {
        super.onConnected();

        // Registration comes before the request; registerCapability posts to the host only the
        // first time this capability is added.
        registerCapability(MessageType.CalibrationStatus);

        requestCalibrationStatus();
    }

    @Override
    public void onPacket(Packet rawData) {
        int type = rawData.getType();
        switch (type) {
            case 57: {
                CalibrationStatusPacket packet = (CalibrationStatusPacket) rawData;
                if (packet.isSuccess()) {
                    // A successful packet replaces the cached status under its lock. A failed one
                    // leaves the cache as it was and notifies null.
                    synchronized (cachedStatus) {
                        cachedStatus.status = packet;

                        notifyCalibrationStatus(packet);
                    }
                } else {
                    notifyCalibrationStatus(null);
                }
                break;
            }
        }
    }

    public boolean requestCalibrationStatus() {
        LogHelper.info("CalibrationStatusHelper", "sendGetCalibrationStatus");

        // Returns the isSuccess of the queued write; a disabled helper gets QUEUE_DISABLED without
        // the connection being used.
        return executeWriteCommand(CalibrationStatusPacket.encodeRequest(), 57).isSuccess();
    }

    public CalibrationStatusHelper(ControlPointHost host) {
        super(host, 57349);
    }

    @Override
    protected void clearListeners() {
        LogHelper.info("CalibrationStatusHelper", "clearListeners");

        listeners.clear();
    }

}
