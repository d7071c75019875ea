/*
 * Tracks one FIT file download from the connected device at a time, driven entirely by incoming
 * packets. A start response with an OK status creates a FitTransferHelper in the shared
 * TransferHolder. Sample packets are handed to that helper, which rebuilds each blob, gunzips it
 * and passes the bytes on through notifyFitData. A stop response, or a decode or sequence error
 * inside the helper, clears the holder, so any samples that arrive later are logged and dropped.
 * Each notification is skipped when the listener set is empty and is otherwise deferred through
 * MainHandler.post.
 */
package bfile;

import activity.download.MainHandler;
import activity.download.ControlPointHelper;

import app.capability.SensorMessages;

import app.codec.GzipUtil;

import app.collections.FeatureFlags;

import app.log.TagLogger;

import app.status.FitStartStatus;
import app.status.WorkoutResultCode;

import com.ralrevio.connector.packets.Packet;

import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

import blob.Blob;
import blob.BlobReceiver;

import fit.FitSamplePackets.FitSamplePacket;
import fit.StartFitTransferPackets.StartFitTransferResponse;
import fit.StopFitTransferPackets;
import fit.StopFitTransferPackets.StopFitTransferResponse;

/**
 * Downloads FIT file data from the Bolt.
 */
public class FitHelper extends ControlPointHelper implements SensorMessages {

    /**
     * FitTransferHelper.getLogTag returns this logger's tag, so the helper's log lines share this
     * class's tag.
     */
    private static final TagLogger   L                  = new TagLogger("BFitHelper");

    /**
     * Holds the single transfer in progress, where null means no transfer is active; onPacket and
     * onOutOfSequence lock on this holder while they read or replace its helper.
     */
    private final TransferHolder     transferHolder     = new TransferHolder();

    /**
     * CopyOnWriteArraySet iterates over a snapshot, so clearListeners can run while a posted
     * runnable is still iterating, without a ConcurrentModificationException.
     */
    private final CopyOnWriteArraySet listeners         = new CopyOnWriteArraySet<>();

    /**
     * Hands the host and a fixed numeric id to ControlPointHelper.
     */
    public FitHelper(ControlPointHost host) {
        super(host, 57383);
    }

    /**
     * Notify listeners that a block of FIT file data has arrived.
     */
    private void notifyFitData(final int transferId, final long bytesReceived, final byte[] data) {
        L.verbose("notifyFitData", transferId, data);
        // Nothing is posted when no listener is registered; otherwise the data array is captured
        // by the runnable and delivered later, outside the packet callback.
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

    /**
     * Notify listeners that a start FIT transfer response has arrived.
     */
    private void notifyStartTransferRsp(final int transferId, final long bytesReceived, final FitStartStatus status,
            final long offset) {
        L.verbose("notifyStartTransferRsp", transferId, bytesReceived, status, offset);
        // Same early exit and deferred delivery as notifyFitData; the status and offset come
        // straight from the start response.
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

    /**
     * Notify listeners that a FIT transfer has stopped.
     */
    private void notifyStopFitTransferRsp(final int transferId, final WorkoutResultCode result) {
        L.verbose("notifyStopFitTransferRsp", transferId, result);
        // The result is either the device's own result from a stop response or DECODING_ERROR or
        // OUT_OF_SEQUENCE raised locally by FitTransferHelper.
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

    @Override
    protected void onConnected() {
        L.info("onDeviceConnected");
        super.onConnected();

        // Registers the BoltFit capability only when SDK feature 16 is enabled; otherwise it only
        // logs, and the connection set up by super.onConnected stays in place.
        if (FeatureFlags.isSdkFeatureEnabled(16)) {
            registerCapability(SensorMessages.MessageType.BoltFit);
        } else {
            L.error("onDeviceConnected Feature DEVICE_ELEMNT not enabled");
        }
    }

    @Override
    public void onPacket(Packet packet) {
        switch (packet.getType()) {

        // A start response of type 214 creates a transfer only when its status is OK, and replaces
        // any helper already held without stopping it; listeners are told about every start
        // response, failures included.
        case 214: {
            StartFitTransferResponse rsp = (StartFitTransferResponse) packet;
            final int transferId = rsp.getTransferId();
            final long bytesReceived = rsp.getBytesReceived();
            final long offset = rsp.getOffset();
            final FitStartStatus status = rsp.getStatus();

            if (status == FitStartStatus.OK) {
                synchronized (transferHolder) {
                    L.info("processPacket creating TransferHelper", transferId);
                    transferHolder.helper = new FitTransferHelper(transferId, bytesReceived);
                }
            }

            notifyStartTransferRsp(transferId, bytesReceived, status, offset);
            break;
        }

        // Samples of type 210 reach the helper only between an OK start response and the stop
        // response or error that clears the holder; samples outside that window are logged and
        // discarded.
        case 210: {
            FitSamplePacket packet1 = (FitSamplePacket) packet;
            synchronized (transferHolder) {
                BlobReceiver helper = transferHolder.helper;
                if (helper != null) {
                    helper.receivePacket(packet1);
                } else {
                    L.error("processPacket samples unexpected BFitDataPacket", packet1);
                }
            }
            break;
        }

        // A stop response of type 215 clears the helper before listeners hear of it, so samples
        // arriving after the stop are rejected whatever their transfer id.
        case 215: {
            StopFitTransferResponse rsp = (StopFitTransferResponse) packet;
            int transferId = rsp.getTransferId();
            synchronized (transferHolder) {
                L.info("processPacket deleting TransferHelper");
                transferHolder.helper = null;
            }
            notifyStopFitTransferRsp(transferId, rsp.getResult());
            break;
        }

        default:
            break;
        }
    }

    /**
     * Send a stop FIT transfer request to the connected device.
     * 
     * @return true on success.
     */
    public boolean sendStopFitTransfer(int transferId) {
        L.info("sendStopFitTransfer", transferId);
        // Passes 215, the packet type that onPacket handles as StopFitTransferResponse, together
        // with the transfer id to executeWriteCommand, and returns true or false from the result's
        // isSuccess.
        return executeWriteCommand(StopFitTransferPackets.create(transferId), 215, transferId).isSuccess();
    }

    @Override
    protected void clearListeners() {
        listeners.clear();
    }

    /**
     * A mutable box, so a final object can serve as the lock while the helper it holds is replaced
     * or cleared.
     */
    private static class TransferHolder {
        FitTransferHelper helper;
    }

    /** Handle FIT file transfers. */
    private class FitTransferHelper extends BlobReceiver {

        /**
         * The transfer id from the start response; it is sent back in the stop request and in
         * every notification.
         */
        final int  blobId;

        /**
         * Starts at the count reported by the start response and grows by the compressed size of
         * each blob; for example, 1000 reported plus a 250-byte blob gives 1250.
         */
        long       bytesReceived;

        public FitTransferHelper(int blobId, long bytesReceived) {
            this.blobId = blobId;
            this.bytesReceived = bytesReceived;
        }

        @Override
        protected String getLogTag() {
            return L.getTag();
        }

        @Override
        protected void onBlob(Blob blob) {
            byte[] data = blob.getData();
            int zipSize = data.length;
            // Added before decompression, so the total counts compressed bytes and still grows
            // when decompression then fails.
            bytesReceived += zipSize;

            try {
                data = GzipUtil.decompress(data);
                int unzipSize = data.length;
                // Used only for the log line; for example, 300 compressed bytes that expand to
                // 1000 log as 30.
                int percent = (zipSize * 100) / unzipSize;
                L.verbose("onBlob received", zipSize, ">", unzipSize, "bytes", percent + "% compression");
            } catch (IOException e) {
                // On a gzip error the device transfer is stopped, listeners get DECODING_ERROR and
                // the holder is cleared, and the early return keeps the undecoded bytes from
                // reaching notifyFitData.
                e.printStackTrace();
                L.error("onBlob GZipHelper.decompress() FAILED");
                sendStopFitTransfer(blobId);
                notifyStopFitTransferRsp(blobId, WorkoutResultCode.DECODING_ERROR);
                transferHolder.helper = null;
                return;
            }

            // Listeners receive the decompressed bytes together with the running compressed total.
            notifyFitData(blobId, bytesReceived, data);
        }

        @Override
        protected void onBlobDecodeFailed() {
            // Unlike the gzip and sequence failures, this path leaves the helper in the holder, so
            // later samples still reach it until a stop response clears it.
            L.error("onBlobDecodeFailed");
            sendStopFitTransfer(blobId);
            notifyStopFitTransferRsp(blobId, WorkoutResultCode.DECODING_ERROR);
        }

        @Override
        protected void onOutOfSequence(blob.Packet seq, int psn) {
            L.error("onOutOfSequence");
            // Stops the device transfer, reports OUT_OF_SEQUENCE and clears the holder under its
            // lock, so the remaining samples of this transfer are dropped in onPacket.
            sendStopFitTransfer(blobId);
            notifyStopFitTransferRsp(blobId, WorkoutResultCode.OUT_OF_SEQUENCE);
            synchronized (transferHolder) {
                transferHolder.helper = null;
            }
        }

    }

}
