/*
 * Handles notification traffic from the connected device. Event packets are fed into a blob codec.
 * Each finished blob is decoded into a NotifEventMessage, and event type 1 triggers
 * cancelEmergencyCall on the AngiHelper that the host returns from getService. Request responses
 * are forwarded to listeners through a deferred MainHandler post, and that post is skipped when
 * the listener set is empty.
 */
package bfile;

import activity.download.MainHandler;
import activity.download.CharacteristicHelper;
import activity.download.ControlPointHelper;

import app.capability.SensorMessages;

import app.collections.FeatureFlags;

import app.log.LogHelper;

import com.ralrevio.connector.packets.Packet;

import blob.Blob;
import blob.BlobResult;
import blob.StdBlobCodec;

import notif.NotifEventCodec;
import notif.NotifEventCodec.NotifEventMessage;
import notif.NotifEventCodec.NotifEventPacket;
import notif.NotifReqPackets.NotifReqRspPacket;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

public class NotifHelper extends ControlPointHelper implements SensorMessages {

    /**
     * The host must also be able to look up sibling helpers by class; getAngiHelper uses this to
     * find the AngiHelper.
     */
    public interface HelperContext extends ControlPointHost {
        CharacteristicHelper getService(Class c);
    }

    private final CopyOnWriteArraySet listeners        = new CopyOnWriteArraySet<>();

    /**
     * Rebuilds event blobs from type 314 packets; onBlob returns FAILED only when the blob cannot
     * be decoded, and returns OK for every decoded event, including types it takes no action on.
     */
    private final StdBlobCodec       notifBlobReceiver = new StdBlobCodec() {
        @Override
        protected String getLogTag() {
            return "BNotifHelper-mNotifEventBlobReceiver";
        }

        @Override
        protected BlobResult onBlob(int blobId, int psn, Blob blob) {
            NotifEventMessage notifReq = NotifEventCodec.decode(blob);
            if (notifReq == null) {
                LogHelper.error("BNotifHelper-mNotifEventBlobReceiver", "onBlob decodeReq FAILED");
                return BlobResult.FAILED;
            }

            // event type 1 cancels an emergency call
            int eventType = notifReq.getEventType();
            if (eventType == 1) {
                notifyCancelEmergencyCall();
            }

            return BlobResult.OK;
        }
    };

    public NotifHelper(HelperContext host) {
        // Accepting only a HelperContext is what makes the cast in getHost hold for the host
        // passed in here.
        super(host, 57378);
    }

    private void notifyNotifReqRsp(final int connectorRequestId, final int nordicCatCode) {
        // The flag passed to the logger is whether the result code is zero.
        LogHelper.verboseOrError3("BNotifHelper", nordicCatCode == 0, "notifyNotifReqRsp",
                connectorRequestId, nordicCatCode);
        if (listeners.isEmpty())
            return;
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

    private void notifyCancelEmergencyCall() {
        LogHelper.debug("BNotifHelper", "notifyNotifEventCancelEmergencyCall");

        // The AngiHelper is looked up anew on every cancel; when the host has none, the cancel is
        // logged and dropped.
        AngiHelper angiHelper = getAngiHelper();
        if (angiHelper == null) {
            LogHelper.error("BNotifHelper", "notifyNotifEventCancelEmergencyCall no angiHelper");
            return;
        }

        angiHelper.cancelEmergencyCall();
    }

    @Override
    protected void onConnected() {
        super.onConnected();

        if (FeatureFlags.isSdkFeatureEnabled(16)) {
            registerCapability(SensorMessages.MessageType.BoltNotif);
        } else {
            LogHelper.error("BNotifHelper", "onDeviceConnected Feature DEVICE_ELEMNT not enabled");
        }
    }

    @Override
    public void onPacket(Packet packet) {
        switch (packet.getType()) {

        case 314:
            // Event packets are only collected here; decoding waits until the codec hands a
            // complete blob to onBlob.
            NotifEventPacket pkt = (NotifEventPacket) packet;
            notifBlobReceiver.receive(pkt);
            break;

        case 163:
            // A request response of type 163 is forwarded with its request type and result code.
            NotifReqRspPacket rsp = (NotifReqRspPacket) packet;
            notifyNotifReqRsp(rsp.getRequestType(), rsp.getResult());
            break;

        default:
            break;
        }
    }

    @Override
    protected HelperContext getHost() {
        // Narrows the stored host to HelperContext so that getService is reachable.
        return (HelperContext) super.getHost();
    }

    private AngiHelper getAngiHelper() {
        return (AngiHelper) getHost().getService(AngiHelper.class);
    }

    @Override
    protected void clearListeners() {
        listeners.clear();
    }
}
