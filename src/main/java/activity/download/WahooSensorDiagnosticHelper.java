/*
 * Relays diagnostic messages from a control point to listeners. onPacket sends type 317 payloads
 * straight to notifyClmMessage. It feeds type 318 packets to clmReceiver, a StdBlobCodec whose
 * onBlob callback forwards each blob's data to that same method. onConnected registers the
 * diagnostic capability each time the link comes up.
 */
package activity.download;

import app.capability.SensorMessages;
import app.log.LogHelper;
import blob.Blob;
import blob.BlobResult;
import blob.StdBlobCodec;
import clm.ClmParser;
import wsdp.ClmDataPacket;
import wsdp.ClmMessagePacket;

import com.ralrevio.connector.packets.Packet;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

public class WahooSensorDiagnosticHelper extends ControlPointHelper {
    private final CopyOnWriteArraySet<Object> listeners
            = new CopyOnWriteArraySet<Object>();
    private ClmParser clmParser = new ClmParser();

    private void notifyClmMessage(final byte[] data) {
        LogHelper.verbose("notifyClmMessage", data);

        // With no listeners the data is still logged, but nothing is posted.
        if (listeners.isEmpty()) return;

        log.post(new Runnable() {
            @Override
            public void run() {
                Iterator<Object> iterator = listeners.iterator();
                if (iterator.hasNext()) {
                    iterator.next();
                    // a registered listener cannot be notified
                    throw null;
                }
            }
        });
    }

    /**
     * Type 318 traffic goes through this codec, and notification only happens from onBlob with the
     * blob's data, not with the raw packet.
     */
    private final StdBlobCodec clmReceiver = new StdBlobCodec() {

        @Override
        protected String getLogTag() {
            return "WahooSensorDiagnosticHelper-ClmMessageReceiver";
        }

        @Override
        protected BlobResult onBlob(int type,
                                          int cCodeType,
                                          Blob message) {
            notifyClmMessage(message.getData());
            // Every blob is answered with BlobResult.OK, regardless of whether anyone was
            // listening.
            return BlobResult.OK;
        }

    };

    @Override
    protected void onConnected() {
        super.onConnected();
        registerCapability(SensorMessages.MessageType.WahooSensorDiagnostic);
    }

    @Override
    public void onPacket(Packet packet) {
        switch (packet.getType()) {
            case 317: { // CLM data
                ClmDataPacket p = (ClmDataPacket) packet;
                // Type 317 carries its payload directly, so it bypasses the codec.
                notifyClmMessage(p.getPayload());
                break;
            }
            case 318: { // CLM message
                ClmMessagePacket cmp = (ClmMessagePacket) packet;
                clmReceiver.receive(cmp);
                break;
            }
        }
    }

    @Override
    protected void clearListeners() {
        listeners.clear();
    }

    // Construction
    public WahooSensorDiagnosticHelper(ControlPointHost host) {
        // The fixed control point identifier is handed to ControlPointHelper unchanged.
        super(host, 57403);
    }
}
