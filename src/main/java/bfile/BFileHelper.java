/*
 * Runs a file-transfer control point over a device connection. Transfers wait in a queue and start
 * one per kind (push, pull, delete) while that kind's slot is free. Start, stop and data responses
 * end transfers through endTransfer, which then checks the queue again. Incoming packets enter
 * through onPacket, which dispatches by packet type to response handlers and two blob codecs. On
 * connect, if SDK feature 16 is enabled, it registers the capability and starts MTU validation,
 * and the reply sets the host's max packet size. TransferState is both the shared lock and the
 * holder of queued and active transfers, the push encoder and pending queries.
 */
package bfile;

import activity.download.MainHandler;
import activity.download.ControlPointHelper;

import app.capability.SensorMessages;

import app.collections.FeatureFlags;

import app.log.FormatUtils;
import app.log.LogHelper;
import app.log.TagLogger;

import status.EndReason;
import status.FileTransfer;
import status.ResultCode;
import status.TransferSummary;

import util.Throttle;
import util.TransferList;

import blob.Blob;
import blob.BlobResult;
import blob.StdBlobCodec;
import blob.StdBlobRsp;

import filepackets.FileDataPacket;
import filepackets.FileEncoder;
import filepackets.FileInfosCodec;
import filepackets.GetFileInfosPacket;
import filepackets.MtuValidationPacket;
import filepackets.StartTransferPacket;
import filepackets.StopTransferPacket;
import filepackets.UnknownOpPacket;

import android.os.Build;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import android.util.SparseArray;

import com.ralrevio.connector.packets.Packet;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Gives the superclass the host and a fixed identifier; getControlPointHost narrows the host back
 * to FileHelperConnection for the MTU calls.
 */
public class BFileHelper extends ControlPointHelper {

    /**
     * Host contract for packet sizing: getMtuStatus(true) gives the validated size, and
     * getMtuStatus(false) gives the discovered size that is not yet validated.
     */
    public interface FileHelperConnection extends ControlPointHelper.ControlPointHost {

        void setMaxPacketSize(int maxPacketSize);

        int getMtuStatus(boolean validated);
    }

    public BFileHelper(@NonNull FileHelperConnection connection) {
        super(connection, 57398);
    }

    //
    // Listeners
    //

    private final CopyOnWriteArraySet<Object> listeners = new CopyOnWriteArraySet<>();

    //
    // BFileHelper framework
    //

    private void checkStartMtuValidation() {
        final FileHelperConnection connection = getControlPointHost();

        // A validated size above zero means validation already happened, so no new request is
        // sent; zero or a negative value falls through to a new request.
        int validatedMaxPacketSize = connection.getMtuStatus(true);
        if (validatedMaxPacketSize > 0) {
            LogHelper.verbose2("BFileHelper", "checkStartMtuValidation already validated", validatedMaxPacketSize);
            return;
        }

        // The discovered size is what the request asks the server to confirm; the answer comes
        // back later through onPacket, to onBFileMtuValidationRsp or, for op code 13, to
        // onBFileUnknownOpCodeRsp.
        int maxPacketSize = connection.getMtuStatus(false);
        // Success here only means the command executed; the validated size arrives in a separate
        // response packet.
        boolean success = executeCommand(MtuValidationPacket.build(maxPacketSize), 325).isSuccess();
        LogHelper.verboseOrError3("BFileHelper", success, "checkStartMtuValidation executeWriteCommand", maxPacketSize, FormatUtils.okOrFailed(success));
    }

    //
    // File transfer framework
    //

    @NonNull
    private final TransferState transferState = new TransferState();

    /**
     * Makes one pass over the queue per slot, all under the transferState lock. Each pass starts
     * the first queued transfer of a matching type, but only if that slot was empty when the pass
     * began. Example: with all slots empty and queue [PULL a, PUSH b, DELETE c], one call starts
     * b, then a, then c.
     */
    private void checkStartNextTransfer(@NonNull String origin) {
        // Each caller appends its step name to origin, so log lines show the full call chain.
        origin += " checkStartNextTransfer";

        synchronized (transferState) {
            // Check if push transfer can be started
            TransferInfo push = transferState.pushTransfer;
            // remove is always followed by break, so iteration over the queue ends right after it
            // changes.
            for (TransferInfo transferInfo : transferState.queuedTransfers) {
                FileTransfer.TransferType transferType = transferInfo.transferType.getTransferType();
                // PUSH and PUSH_DELTA share the single push slot.
                if (push == null && (transferType == FileTransfer.TransferType.PUSH || transferType == FileTransfer.TransferType.PUSH_DELTA)) {
                    // The slot is filled before the start packets go out, so a start response or a
                    // cancel finds it active.
                    transferState.pushTransfer = transferInfo;
                    boolean success = sendStartTransfer(origin, transferState.pushTransfer);
                    LogHelper.verboseOrError4("BFileHelper", success, origin, "sendStartTransfer", transferState.pushTransfer, FormatUtils.okOrFailed(success));
                    if (success) {
                        transferState.queuedTransfers.remove(transferInfo);
                    } else {
                        // A failed start cancels every transfer with result 2 and skips the later
                        // slot checks. endAllFileTransfers takes the transferState lock again
                        // here, which Java monitors allow because the same thread holds it.
                        endAllFileTransfers(origin, false, 2);
                        return;
                    }
                    break;
                }
            }

            // Check if pull transfer can be started
            TransferInfo pull = transferState.pullTransfer;
            for (TransferInfo transferInfo : transferState.queuedTransfers) {
                FileTransfer.TransferType transferType = transferInfo.transferType.getTransferType();
                // PULL and PULL_DELTA share the single pull slot.
                if (pull == null && (transferType == FileTransfer.TransferType.PULL || transferType == FileTransfer.TransferType.PULL_DELTA)) {
                    transferState.pullTransfer = transferInfo;
                    boolean success = sendStartTransfer(origin, transferState.pullTransfer);
                    LogHelper.verboseOrError4("BFileHelper", success, origin, "sendStartTransfer", transferState.pullTransfer, FormatUtils.okOrFailed(success));
                    if (success) {
                        transferState.queuedTransfers.remove(transferInfo);
                    } else {
                        endAllFileTransfers(origin, false, 2);
                        return;
                    }
                    break;
                }
            }

            // Check if delete transfer can be started
            TransferInfo delete = transferState.deleteTransfer;
            for (TransferInfo transferInfo : transferState.queuedTransfers) {
                FileTransfer.TransferType transferType = transferInfo.transferType.getTransferType();
                // Only DELETE fills the delete slot.
                if (delete == null && transferType == FileTransfer.TransferType.DELETE) {
                    transferState.deleteTransfer = transferInfo;
                    boolean success = sendStartTransfer(origin, transferState.deleteTransfer);
                    LogHelper.verboseOrError4("BFileHelper", success, origin, "sendStartTransfer", transferState.deleteTransfer, FormatUtils.okOrFailed(success));
                    if (success) {
                        transferState.queuedTransfers.remove(transferInfo);
                    } else {
                        endAllFileTransfers(origin, false, 2);
                        return;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Cancels every active and queued transfer and completes each one with the given result code.
     */
    private void endAllFileTransfers(@NonNull String origin, boolean sendStop, int result) {
        origin += " endAllFileTransfers";
        LogHelper.debug2("BFileHelper", origin, ResultCode.describe(result));
        // Drops pending outgoing commands of type 227, the same type the push encoder writes
        // chunks with; the returned count is only logged.
        int packetsRemove = getControlPointHost().getConnection().clearCmdsWithPacketType(227);
        LogHelper.debug3("BFileHelper", origin, packetsRemove, "packets removed");

        // Cancelled transfers are collected here so the state can be cleared inside the lock and
        // then processed from this list.
        final TransferList<TransferInfo> toCancel = new TransferList<>();

        synchronized (transferState) {
            TransferInfo push = transferState.pushTransfer;
            TransferInfo pull = transferState.pullTransfer;
            TransferInfo delete = transferState.deleteTransfer;

            LogHelper.verbose4("BFileHelper", origin, "cancel", transferState.queuedTransfers.size(), "queued");
            if (push != null) toCancel.add(push);
            if (pull != null) toCancel.add(pull);
            if (delete != null) toCancel.add(delete);
            // Active slots are added before the queue, so they are stopped and completed first,
            // followed by queued transfers in queue order.
            toCancel.addAll(transferState.queuedTransfers);

            // After this the slots are empty and the queue is empty, so a later
            // checkStartNextTransfer begins from a clean state.
            transferState.pushTransfer = null;
            transferState.pullTransfer = null;
            transferState.deleteTransfer = null;
            transferState.queuedTransfers.clear();
        }

        for (TransferInfo transferInfo : toCancel) {
            // Disconnect and a failed start both pass false, so no stop packets go out on those
            // paths.
            if (sendStop) {
                sendStopFileTransfer(transferInfo.index);
            }
            completeFileTransfer(transferInfo, result);
        }
    }

    /**
     * Ends one transfer by index, optionally sends a stop, and then re-checks the queue.
     */
    private void endTransfer(@NonNull String origin, int index, boolean sendStop, int result) {
        origin += " endTransfer";
        LogHelper.info4("BFileHelper", origin, index, ResultCode.describe(result), "sendStop=" + sendStop);

        // Callers pass false when they are handling the device's own stop reply or an
        // end-of-offset result.
        if (sendStop) {
            sendStopFileTransfer(index);
        }

        takeTransferInfo(index, true);
        LogHelper.error2("BFileHelper", origin, "transferInfo not found");

        // Every path through endTransfer ends with a queue check, so start, stop and data
        // responses are what start the next transfer.
        checkStartNextTransfer(origin);
    }

    private TransferInfo takeTransferInfo(int index, boolean remove) {
        // This is the same lock that guards the slots in checkStartNextTransfer and
        // endAllFileTransfers.
        synchronized (transferState) {
            TransferInfo push = transferState.pushTransfer;
            TransferInfo pull = transferState.pullTransfer;
            TransferInfo delete = transferState.deleteTransfer;
            return null;
        }
    }

    /**
     * Passes a null summary to notifyFileTransferComplete, so completion reports carry only the
     * path, the FileTransfer and the result code.
     */
    private void completeFileTransfer(@NonNull TransferInfo transferInfo, int result) {
        transferInfo.getFileData();
        FileTransfer transferType = transferInfo.transferType;
        // path comes from TransferInfo here, while sendStartTransfer takes the file name from
        // FileTransfer.getFileName.
        notifyFileTransferComplete(transferInfo.path, null, transferType, result);
    }

    private void notifyFileTransferComplete(final String filepath, final TransferSummary transferSummary, //
                                            final FileTransfer transferType, final int resultCode) {
        LogHelper.verbose4("BFileHelper", "notifyFileTransferComplete", filepath, transferType, ResultCode.describe(resultCode));

        // With no listeners, nothing is posted to the main handler.
        if (listeners.isEmpty()) return;

        // Listeners run later on the main handler, not on the caller's thread; the final
        // parameters are captured by the Runnable.
        MainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Any registered listener ends in a NullPointerException
                for (Object listener : listeners) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(listener);
                    throw new NullPointerException();
                }
            }
        });
    }

    /**
     * Progress reports for a push come from MyPushEncoder.onPacket, limited by that encoder's
     * throttle.
     */
    private void notifyFileTransferProgress(final TransferInfo transferInfo, final int progress) {
        LogHelper.verbose3("BFileHelper", "notifyFileTransferProgress", transferInfo, progress);

        if (listeners.isEmpty()) return;

        MainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The summary, path and type are read when the Runnable runs on the main handler,
                // not when it is posted.
                TransferSummary fileTransferSummary = transferInfo.getFileData();
                String filepath = transferInfo.path;
                FileTransfer transferType = transferInfo.transferType;
                // Any registered listener ends in a NullPointerException
                for (Object listener : listeners) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(listener);
                    throw new NullPointerException();
                }
            }
        });
    }

    //
    // File queries
    //

    private QueryResult removeQuery(@NonNull String origin, int index) {
        origin += " removeQuery";
        // fileInfosQueries is read under the transferState lock because onTimeout of the
        // file-infos receiver reads it too.
        synchronized (transferState) {
            android.support.v4.media.session.UnimplementedTypeCast.cast(transferState.fileInfosQueries.get(index));
            return null;
        }
    }

    private FolderTransferResult removeFolderTransfer(@NonNull String origin, int index) {
        origin += " removeFolderTransfer";
        synchronized (transferState) {
            // SparseArray.get returns null for a key that is not present.
            android.support.v4.media.session.UnimplementedTypeCast.cast(transferState.folderTransfers.get(index));
            return null;
        }
    }

    //
    // Packet receivers
    //

    @NonNull
    protected final StdBlobCodec fileInfosReceiver = new StdBlobCodec() {

        // Each receiver has its own tag, exposed through getLogTag.
        private final TagLogger logger = new TagLogger("BFileHelper-FileInfosReceiver");

        @Override
        protected String getLogTag() {
            return logger.getTag();
        }

        @Override
        protected BlobResult onBlob(int queryId, int size, Blob blobInput) {
            // A null result from decode counts as a failed blob; otherwise onFileInfos decides the
            // blob result.
            Collection<?> fileInfos = FileInfosCodec.decode(blobInput);
            if (fileInfos == null) {
                LogHelper.error2("BFileHelper", "onBlob (FileInfos)", "decodeFileInfos FAILED");
                return BlobResult.FAILED;
            } else {
                LogHelper.info3("BFileHelper", "onBlob (FileInfos)", fileInfos.size(), "fileInfos returned");
                return onFileInfos(queryId, fileInfos);
            }
        }

        @Override
        protected void onComplete(int queryId, int bytes, BlobResult result) {
            // The base codec finishes its own handling before this code looks up the failed id.
            super.onComplete(queryId, bytes, result);
            if (result.isSuccess()) {
                LogHelper.info3("BFileHelper", "onComplete (FileInfos)", queryId, result);
            } else {
                LogHelper.error3("BFileHelper", "onComplete (FileInfos)", queryId, result);
                // The same id is looked up as both a query and a folder transfer, so the two maps
                // share one id space here.
                removeQuery("onComplete (FileInfos)", queryId);
                removeFolderTransfer("onComplete (FileInfos)", queryId);
                LogHelper.error3("BFileHelper", "onComplete (FileInfos)", "failed request was a neither a query/folderTransfer", queryId);
            }
        }


        // Built with 10000L; onTimeout does its lookup only when isThrottled returns false.
        private final Throttle throttle = new Throttle(10000L);

        @Override
        protected void onTimeout(int queryId) {
            if (!throttle.isThrottled()) {
                // The lookup takes the transferState lock because the query map is shared with
                // removeQuery.
                synchronized (transferState) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(transferState.fileInfosQueries.get(queryId));
                }
            }
        }
    };

    @NonNull
    private final StdBlobCodec fileDataReceiver = new StdBlobCodec() {

        private final TagLogger logger = new TagLogger("BFileHelper-FileDataReceiver");

        @Override
        protected String getLogTag() {
            return logger.getTag();
        }

        @Override
        protected BlobResult onBlob(int index, int size, Blob blobInput) {
            // Packets of type 227 arrive here via onPacket; every call returns FAILED after the
            // lookup.
            takeTransferInfo(index, false);
            LogHelper.error3("BFileHelper", "onBlob (FileData)", "transferInfo not found", index);
            return BlobResult.FAILED;
        }

        @Override
        protected void onComplete(int index, int size, BlobResult blobResult) {
            super.onComplete(index, size, blobResult);
            // The blob result only picks the log level.
            LogHelper.verboseOrError3("BFileHelper", blobResult.isSuccess(), "onComplete", index, blobResult.getCode());

            takeTransferInfo(index, false);
            LogHelper.error3("BFileHelper", "onComplete (FileData)", "transferInfo not found", index);
            // Whatever the blob result, the transfer is ended with a stop and result 0, which then
            // re-checks the queue.
            endTransfer("onComplete (FileData)", index, true, 0);
        }
    };


    //
    // Packet help
    //

    public boolean sendStopFileTransfer(int index) {
        // The transfer index is also the request id of the type 226 write; type 226 replies are
        // dispatched to onStopTransferRsp.
        LogHelper.info2("BFileHelper", "sendStopFileTransfer", index);
        byte[] packet = StopTransferPacket.build(index);
        // Returns only whether the write command succeeded, not the device's reply.
        return executeWriteCommand(packet, 226, index).isSuccess();
    }

    //
    // CP framework
    //

    @Override
    protected void onConnected() {
        // The superclass handles connection first; capability and MTU work follow.
        super.onConnected();
        // With SDK feature 16 off, no capability is registered and no validation starts; only an
        // error is logged.
        if (FeatureFlags.isSdkFeatureEnabled(16)) {
            registerCapability(SensorMessages.MessageType.BoltFile);
            // MTU validation runs after the capability is registered.
            checkStartMtuValidation();

        } else {
            LogHelper.error("BFileHelper", "onDeviceConnected Feature DEVICE_ELEMNT not enabled");
        }
    }

    @Override
    protected void onNotConnected() {
        LogHelper.warn("BFileHelper", "onDeviceNotConnected");
        // Losing the connection cancels all transfers with result 2, the same code a failed start
        // uses, and sends no stops.
        endAllFileTransfers("onDeviceNotConnected", false, 2);
    }

    @Override
    public void onPacket(@NonNull Packet packet) {
        // The cast on each branch relies on the packet type matching its class; types not listed
        // are ignored.
        switch (packet.getType()) {
            case 225:
                onStartTransferRsp((StartTransferPacket.StartTransferRsp) packet);
                break;

            case 226:
                onStopTransferRsp((StopTransferPacket.StopTransferRsp) packet);
                break;

            case 227:
                // Type 227 is both received here as file-data blobs and written by MyPushEncoder
                // for outgoing chunks.
                fileDataReceiver.receive((FileDataPacket.FileDataBlob) packet);
                break;

            case 223:
                fileInfosReceiver.receive((FileInfosCodec.FileInfosBlob) packet);
                break;

            case 222:
                onGetFileInfosRsp((GetFileInfosPacket.GetFileInfosRsp) packet);
                break;

            case 306:
                onFileDataRsp((FileDataPacket.FileDataRsp) packet);
                break;

            case 326:
                onBFileMtuValidationRsp((MtuValidationPacket.MtuValidationRsp) packet);
                break;

            case 327:
                onBFileUnknownOpCodeRsp((UnknownOpPacket.UnknownOpRsp) packet);
                break;

            default:
                break;
        }
    }

    @Override
    protected FileHelperConnection getControlPointHost() {
        // The constructor only accepts a FileHelperConnection and passes it to the superclass,
        // which this cast relies on.
        return (FileHelperConnection) super.getControlPointHost();
    }

    @Override
    protected void clearListeners() {
        // Clearing listeners makes the notify methods return before posting anything.
        listeners.clear();
    }

    //
    // PRIVATE
    //

    private static class TransferState {
        /**
         * checkStartNextTransfer scans this queue in order, and the first match of each type wins.
         */
        @NonNull
        final TransferList<TransferInfo> queuedTransfers = new TransferList<>();

        /**
         * Holds the {@link FileEncoder} object for the current file transfer.
         * May be null if no file transfer in progress.
         */
        @Nullable
        MyPushEncoder encoder;

        /**
         * One slot per kind; null means the slot is free for the next queued transfer of that
         * kind.
         */
        @Nullable
        TransferInfo pushTransfer, pullTransfer, deleteTransfer;

        /**
         * Keyed by query id; removeQuery, onTimeout and the blob handlers look entries up by that
         * id.
         */
        @NonNull
        final SparseArray<QueryResult> fileInfosQueries = new SparseArray<>();

        /**
         * Keyed by the same ids as fileInfosQueries, so a failed or returned id is checked in both
         * maps.
         */
        @NonNull
        final SparseArray<FolderTransferResult> folderTransfers = new SparseArray<>();

    }

    /**
     * index identifies the transfer in start, stop and data packets; offset and overwrite are
     * handed to the push encoder.
     */
    private static abstract class TransferInfo {
        String path;
        long size;
        long offset;
        boolean overwrite;
        FileTransfer transferType;
        int index;

        /**
         * Supplies the summary that notifyFileTransferProgress reads on the main handler.
         */
        abstract TransferSummary getFileData();
    }

    private static abstract class QueryResult {
    }

    private static abstract class FolderTransferResult {
    }

    /**
     * Builds start-transfer fragments sized by getMaxCount and writes each one as type 224.
     */
    private boolean sendStartTransfer(@NonNull String origin, @NonNull TransferInfo transferInfo) {
        origin += " sendStartTransfer";

        int MTU = getMaxCount();
        int index = transferInfo.index;
        FileTransfer ftt = transferInfo.transferType;
        // The file name comes from FileTransfer, not from TransferInfo.path.
        String filepath = ftt.getFileName();

        FileTransfer.TransferType tType = ftt.getTransferType();
        // NONE remains for TWO_WAY_MD5 and for any type not listed, and in those cases the offset
        // is 0.
        StartTransferPacket.Operation operation = StartTransferPacket.Operation.NONE;
        long deltaOffset = 0;
        switch (tType) {
            case PULL:
                operation = StartTransferPacket.Operation.PULL;
                break;

            case PULL_DELTA:
                // Only the delta variants send a nonzero start offset; plain PULL and PUSH start
                // at 0.
                deltaOffset = ftt.getDeltaOffset();
                operation = StartTransferPacket.Operation.PULL;
                break;

            case PUSH:
                operation = StartTransferPacket.Operation.PUSH;
                break;

            case PUSH_DELTA:
                deltaOffset = ftt.getDeltaOffset();
                operation = StartTransferPacket.Operation.PUSH;
                break;

            case TWO_WAY_MD5:
                LogHelper.assertFailed("Unexpected transferType", tType);
                break;

            case DELETE:
                operation = StartTransferPacket.Operation.DELETE;
                break;

            default:
                break;

        }
        LogHelper.verbose4("BFileHelper", origin, index, "offset=" + deltaOffset, "operation=" + operation);
        List<byte[]> packetBlobFragments = StartTransferPacket.build(transferInfo.index, filepath, deltaOffset, operation, true, MTU);

        int len = packetBlobFragments.size();
        boolean written = true;
        // Each fragment is written even after an earlier one fails, because the &= still evaluates
        // every call; the method returns true only if all writes succeeded.
        for (int i = 0; i < len; i++) {
            byte[] packet = packetBlobFragments.get(i);
            // The request id is index*1000 plus the fragment number. Example: index 3 with two
            // fragments gives 3000 and 3001, so ids from different transfers stay apart while a
            // start has fewer than 1000 fragments.
            int requestID = (transferInfo.index * 1000) + i;
            written &= executeWriteCommand(packet, 224, requestID).isSuccess();

        }
        if (!written) {
            LogHelper.error2("BFileHelper", origin, "executeWriteCommand FAILED");
        }
        return written;
    }

    /**
     * A FileEncoder subclass that writes each chunk as type 227 and can hold each chunk until a
     * data response arrives.
     */
    private class MyPushEncoder extends FileEncoder {
        final Throttle throttle = new Throttle(10000L);
        /**
         * onFileDataRsp sets this flag through responseReceived, and onPacket consumes it;
         * currentTask is the transfer named in progress reports.
         */
        final AtomicBoolean responseReceived = new AtomicBoolean(false);
        TransferInfo currentTask;
        private final boolean waitForResponse;

        // Regular initialiser
        MyPushEncoder(int index, @NonNull File file, long mtu, int fileDataPacketType, //
                      @NonNull TransferInfo transferInfo, boolean waitForResponse) throws IOException {
            // The TransferInfo offset and overwrite flag go to the encoder, so a delta push starts
            // from the stored offset.
            super("BFileHelper-MyPushEncoder", index, file, mtu, transferInfo.offset, fileDataPacketType, transferInfo.overwrite);
            this.waitForResponse = waitForResponse;
        }

        @Override
        protected void onComplete(int complete) {
            // Encoding finished (successfully or not)
            LogHelper.info2("BFileHelper-MyPushEncoder", "onComplete", EndReason.describe(complete));
            // A stop is sent for the encoder id whether encoding succeeded or not.
            sendStopFileTransfer(getId());

            synchronized (transferState) {
                // The encoder slot is cleared only if it still holds this encoder, so an encoder
                // set later is left in place.
                if (transferState.encoder == null) {
                    LogHelper.info("BFileHelper-MyPushEncoder", "onComplete task already cleared");
                } else if (transferState.encoder.equals(this)) {
                    LogHelper.info("BFileHelper-MyPushEncoder", "onComplete clearing task");
                    transferState.encoder = null;
                } else {
                    LogHelper.error("BFileHelper-MyPushEncoder", "onComplete cannot clear task, not me");
                }
            }
        }

        /**
         * Called by {@link FileEncoder} for every complete trunk.
         */
        @Override
        protected void onPacket(byte[] packet, int id, int bytes) {
            // The waits below run only when id is 0 and bytes is above 0; any other chunk goes
            // straight to the write.
            long pktLen = packet.length;
            int totalMs = 0;

            // Poor mans throttling
            if (id == 0 && bytes > 0) {
                int blockMs = 0;
                // Waits in 20 ms steps for as long as isSupported(227) returns true; the loop has
                // no count of its own.
                while (isSupported(227)) {
                    try {
                        Thread.sleep(20);
                        blockMs += 20;
                    } catch (InterruptedException e) {
                        // do nothing
                    }
                }

                totalMs += blockMs;

                int rspSleepMs = 0;
                if (waitForResponse) {
                    // compareAndSet(true, false) consumes the flag, so each response lets through
                    // one chunk. After 10000 ms, which is 500 sleeps of 20 ms, the wait gives up
                    // and the chunk is sent anyway.
                    while (!responseReceived.compareAndSet(true, false)) {
                        try {
                            Thread.sleep(20);
                            rspSleepMs += 20;
                        } catch (InterruptedException e) {
                            // do nothing
                        }

                        if (rspSleepMs >= 10000) {
                            LogHelper.error("BFileHelper-MyPushEncoder", "onPacket rspSleepMs TIMEOUT");
                            break;
                        }
                    }

                    totalMs += rspSleepMs;
                }

                double s = totalMs / 1000.0;
                // Used only for logging. Example: a 200-byte packet after 40 ms gives s = 0.04 and
                // bps = 5000. With no waiting at all, totalMs is 0, the double division gives
                // Infinity, and the int cast gives Integer.MAX_VALUE.
                int bps = (int) (pktLen / s);

                LogHelper.verbose5("BFileHelper-MyPushEncoder", "onPacket", pktLen + "B queueMs=" + blockMs, "rspMs=" + rspSleepMs, //
                        "bps=" + bps, "avg=" + getAverageBps() + " remain=" + getRemainingSeconds() + "s");

                // Progress goes out only when the 10000L throttle allows it; the chunk itself is
                // written either way.
                if (!throttle.isThrottled()) {
                    notifyFileTransferProgress(currentTask, getProgress());
                }
            }

            // Write me and let them grab a fragment
            executeWriteCommand(packet, 227, bytes);
        }

        /**
         * Called from onFileDataRsp while the transferState lock is held, and only when the
         * response id matches this encoder's id.
         */
        void responseReceived() {
            LogHelper.debug("BFileHelper-MyPushEncoder", "onFileDataRsp");
            responseReceived.set(true);
        }
    }

    private void onBFileUnknownOpCodeRsp(UnknownOpPacket.UnknownOpRsp rsp) {
        // Only op code 13, a rejected MTU validation request, changes anything; other codes are
        // only logged.
        int opCode = rsp.getOpCode();
        LogHelper.error2("BFileHelper", "onBFileUnknownOpCodeRsp", opCode);

        switch (opCode) {
            case 13:
                // We have issued a MTU validation request which the server does not understand
                LogHelper.error("BFileHelper", "onBFileUnknownOpCodeRsp the server does not support MTU_VALIDATION");

                // Without MTU validation, limit the packet size by device model
                switch (Build.MODEL) {
                    // Devices in this fixed list of models fall back to a packet size of 20.
                    case "XT1575":
                    case "ONE A2003":
                    case "ONE A2005":
                    case "Mi-4c":
                    case "Lenovo X3a40":
                        // Fixed packet size of 20 for these devices
                        getControlPointHost().setMaxPacketSize(20);
                        break;
                    default:
                        // Other devices use the discovered size, capped at 253
                        FileHelperConnection connection = getControlPointHost();
                        // Example: a discovered size of 512 gives min(512, 253) = 253, while 185
                        // stays 185.
                        int discoveredMaxSize = connection.getMtuStatus(false);
                        int recommendedMaxServerCapability = 253;
                        int maxPacketSize = Math.min(discoveredMaxSize, recommendedMaxServerCapability);
                        connection.setMaxPacketSize(maxPacketSize);
                        break;
                }
                break;

        }
    }

    private void onBFileMtuValidationRsp(MtuValidationPacket.MtuValidationRsp rsp) {
        int validatedMaxPacketSize = rsp.getValidatedMaxPacketSize();
        LogHelper.verbose2("BFileHelper", "onBFileMtuValidationRsp validatedMaxPacketSize=", validatedMaxPacketSize);
        // The validated size is applied as given, without the 253 cap used in the fallback.
        getControlPointHost().setMaxPacketSize(validatedMaxPacketSize);
    }

    /**
     * Matches the response id against the current push encoder's id under the lock. A mismatch
     * returns with a warning, and with no encoder the response is only logged.
     */
    private void onFileDataRsp(FileDataPacket.FileDataRsp fileDataRsp) {
        StdBlobRsp blobRsp = fileDataRsp.getBlobRsp();
        synchronized (transferState) {
            if (transferState.encoder != null) {
                int id = transferState.encoder.getId();
                int rspId = blobRsp.getId();
                if (id != rspId) {
                    LogHelper.warn2("BFileHelper", "onFileDataRsp unexpected id exp=" + id, "act=" + rspId);
                    return;
                }
                transferState.encoder.responseReceived();
            } else {
                LogHelper.verbose2("BFileHelper", "onFileDataRsp no encoder", fileDataRsp);
            }
        }
    }

    private void onGetFileInfosRsp(@NonNull GetFileInfosPacket.GetFileInfosRsp getFileInfosRsp) {
        // Status 0 is only logged and status 1 is ignored; any other status looks up the query id
        // in both query and folder maps.
        switch (getFileInfosRsp.getStatus()) {
            case 0:
                LogHelper.info2("BFileHelper", "onGetFileInfosRsp", getFileInfosRsp);
                break;

            case 1:
                break;

            default:
                LogHelper.error2("BFileHelper", "onGetFileInfosRsp", getFileInfosRsp);
                int queryId = getFileInfosRsp.getQueryId();
                removeQuery("onGetFileInfosRsp", queryId);
                removeFolderTransfer("onGetFileInfosRsp", queryId);
                LogHelper.error3("BFileHelper", "onGetFileInfosRsp", "query/folderTransfer not found", queryId);
                break;
        }
    }

    private BlobResult onFileInfos(int reqId, @NonNull Collection<?> fileInfos) {
        // Both maps are looked up by the request id, and the blob is reported OK whatever the
        // lookups give.
        removeQuery("onFileInfos", reqId);
        removeFolderTransfer("onFileInfos", reqId);

        LogHelper.error3("BFileHelper", "onFileInfos", "successful was nether a query/folderTransfer", reqId);

        return BlobResult.OK;
    }

    private void onStartTransferRsp(@NonNull StartTransferPacket.StartTransferRsp rsp) {
        LogHelper.info2("BFileHelper", "onStartTransferRsp", rsp);
        StdBlobRsp blobRsp = rsp.getBlobRsp();
        // The response id is passed to endTransfer as the transfer index.
        int sequenceNumber = blobRsp.getId();
        // The blob flags act as the status: 0 goes on to result handling, 2 and 3 end the transfer
        // with a stop and result 0, and other values are ignored.
        int status = blobRsp.getFlags();
        switch (status) {
            case 0:
                onStartTransferRspValid(rsp);
                break;

            case 2:
                endTransfer("onStartTransferRsp", sequenceNumber, true, 0);
                break;

            case 3:
                endTransfer("onStartTransferRsp", sequenceNumber, true, 0);
                break;

            default:
                break;
        }
    }

    private void onStartTransferRspValid(@NonNull StartTransferPacket.StartTransferRsp rsp) {
        int index = rsp.getBlobRsp().getId();
        StartTransferPacket.Result result = rsp.getResult();

        // A response with no result ends the transfer with a stop. OFFSET_AT_END ends it with
        // result 3 and no stop, BUSY leaves the slot untouched, and any other result ends it with
        // result 0 and no stop.
        if (result == null) {
            LogHelper.error3("BFileHelper", "onStartTransferRspValid", "result not found", rsp);
            endTransfer("onStartTransferRspValid", index, true, 0);

        } else {
            LogHelper.info3("BFileHelper", "onStartTransferRspValid", index, result);
            switch (result) {
                case SUCCESS:
                    onStartTransferRspSuccess(rsp);
                    break;

                case OFFSET_AT_END:
                    endTransfer("onStartTransferRspValid", index, false, 3);
                    break;

                case BUSY:
                    break;

                default:
                    endTransfer("onStartTransferRspValid", index, false, 0);
                    break;
            }
        }

    }

    private void onStartTransferRspSuccess(@NonNull StartTransferPacket.StartTransferRsp rsp) {

        int index = rsp.getBlobRsp().getId();
        takeTransferInfo(index, false);

        LogHelper.error3("BFileHelper", "onStartTransferRspSuccess", "transferInfo not found", index);
        // After the lookup, a successful start still ends the transfer with a stop and result 0,
        // which re-checks the queue.
        endTransfer("onStartTransferRspSuccess", index, true, 0);
    }

    private void onStopTransferRsp(@NonNull StopTransferPacket.StopTransferRsp rsp) {
        LogHelper.info2("BFileHelper", "onStopTransferRsp", rsp);
        int index = rsp.getId();
        int status = rsp.getStatus();
        // None of these cases sends another stop. Status 0 maps to result 3, 1 to 1 and 2 to 0;
        // any other status is ignored and the transfer stays in its slot.
        switch (status) {
            case 0:
                endTransfer("onStopTransferRsp", index, false, 3);
                break;

            case 1:
                endTransfer("onStopTransferRsp", index, false, 1);
                break;

            case 2:
                endTransfer("onStopTransferRsp", index, false, 0);
                break;

        }
    }
}
