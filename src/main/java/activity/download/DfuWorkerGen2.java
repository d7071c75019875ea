/*
 * Drives a firmware upgrade of a connected host device as a state machine. It obtains exclusive
 * mode, downloads the firmware package file if it is not already on disk, builds a transfer for
 * the side opposite the running firmware, and streams that transfer to the device packet by
 * packet. Every outside input (user calls, download callbacks, connection changes, incoming
 * packets, confirmation results and a polling timer tick) becomes an UpgradeEvent, which
 * handleEvent hands to the current UpgradeState while holding the lock on the shared
 * UpgradeSession. The usual path is Ready, then Download when needed, then InitFlash, then Flash;
 * Restart and ConfirmConnection are used when the host lacks extended features and the device must
 * reconnect first. Failures and cancels in these states, and the successful end, go through
 * gotoReadyState, which reports the result, clears the session and releases exclusive mode.
 */
package activity.download;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.calibration.CalibrationBroadcaster;
import app.capability.SensorMessages.MessageType;
import app.capability.DeviceConnector;
import app.capability.DeviceConnector.ConfirmationInfo;
import app.capability.DeviceConnector.ConfirmationListener;
import app.capability.DeviceConnector.ConnectResult;
import app.deviceinfo.FirmwareRevisionPacket;
import app.download.FileDownloader;
import app.download.FileDownloader.FileDownloadListener;
import app.download.UrlDownloader.ErrorType;
import app.firmware.FirmwarePackage;
import app.firmware.FirmwareTransfer;
import app.firmware.FirmwareVersion;
import app.firmware.Side;
import app.log.TagLogger;
import app.log2.TaskPoller;
import ble.gatt.WakeLock;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.crux.sensor.CruxFirmwareUpgradeResult;
import fcpr.packet.EndTransferPacket;
import fcpr.packet.InitDataTransferPacket;
import fcpr.packet.ReadDeviceInfoPacket;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Helper class to take care of firmware upgrade.
 */
class DfuWorkerGen2 extends FirmwareControlHelper {

    /**
     * setState switches this logger's prefix to the name of the new state, so later log lines
     * carry the state they were written in.
     */
    private final TagLogger logger = new TagLogger("FCP_HelperGen2");

    private final Context context;

    /**
     * Acquired with 1000 only after a successful end-transfer response, just before the worker
     * returns to ready.
     */
    private final WakeLock wakeLock;

    /**
     * Holds every piece of mutable upgrade data, and is the single monitor that each read and
     * write of that data locks on, including all event dispatch.
     */
    private final UpgradeSession session = new UpgradeSession();

    /**
     * Each poll becomes a timer_tick event. setState restarts the poller for states whose
     * usesTimer is true and stops it for ReadyState, so only an active upgrade receives ticks.
     */
    private final TaskPoller timer = TaskPoller.create(1000, "FCP_HelperGen2", new Runnable() {
        @Override
        public void run() {
            handleEvent(UpgradeEvent.timer_tick);
        }
    });

    /**
     * Registered on the host's confirmation helper by RestartState when the device reconnects. Its
     * results reach the current state as events, so only ConfirmConnectionState acts on them.
     */
    private final ConfirmationListener confirmationListener = new ConfirmationListener() {
        @Override
        public void onStart() {
        }

        @Override
        public void onResult(ConnectResult connectResult, ConfirmationInfo confirmationInfo) {
            logger.info("onConfirmationProcedureStateChange", connectResult, confirmationInfo);

            // Only final outcomes become events: ACCEPTED maps to confirmation_accepted, and
            // FAILED or REJECTED both map to confirmation_failed.
            switch (connectResult) {
                case ACCEPTED:
                    handleEvent(UpgradeEvent.confirmation_accepted);
                    break;
                case FAILED:
                case REJECTED:
                    handleEvent(UpgradeEvent.confirmation_failed);
                    break;
                // Intermediate stages of the confirmation procedure produce no event, so the state
                // keeps waiting.
                case READY:
                case WAITING_SETUP:
                case WAITING_USER_CONFIRMATION:
                    break;
                default:
                    throw new AssertionError("Unexpected enum constant " + connectResult);
            }
        }
    };

    /**
     * The value passed to the superclass here is the same first id that requestExclusiveMode
     * passes.
     */
    public DfuWorkerGen2(@NonNull Context context, @NonNull FirmwareHost connectionInfo,
            @NonNull ReadDeviceInfoPacket bootPacket, @NonNull FirmwareRevisionPacket revisionPacket) {
        super(connectionInfo, 57346);
        this.context = context;

        wakeLock = new WakeLock(context, 1000, "FCP_HelperGen2");

        // Seeds the session with the packets the caller already has; onPacket replaces them when
        // newer packets of types 34 and 37 arrive.
        session.bootInfoPacket = bootPacket;
        session.revisionPacket = revisionPacket;
        // session.state already holds a ReadyState from its field initializer, so this call
        // installs nothing and leaves the timer alone; it only delivers the entry event.
        setState(new ReadyState());
    }

    /**
     * Prepares the firmware procedure from the given package file for the other firmware location.
     * 
     * @return 0 for success error code otherwise
     */

    private int prepareFirmware(@NonNull File file) {
        // Error codes returned: 2 when the host is not enabled, 13 for a bad target side, 11 when
        // the package cannot be built, 10 when it holds no firmware, 16 when a transfer is already
        // prepared.
        logger.info("prepareRestart", file);

        if (!getConnection().isEnabledHost()) {
            logger.error("prepareRestart device is not connected");
            return 2;
        }

        // The new image goes to the side that is not running. If no revision packet has arrived,
        // the current side is UNKNOWN, and any target other than A_SIDE or B_SIDE is rejected with
        // 13 below.
        final Side target = getCurrentFirmwareLocation().opposite();

        if ((target != Side.A_SIDE) && (target != Side.B_SIDE)) {
            logger.error("prepareRestart invalid target firmware location", target);
            return 13;
        }

        // The boolean tells the package loader whether the A side is the target.
        final FirmwarePackage firmwarePackage = FirmwarePackage.fromFile(file, target == Side.A_SIDE);
        if (firmwarePackage == null) {
            logger.error("prepareRestart package creation from file FAILED", file);
            return 11;
        }

        logger.info("upgradeFirmware package creation from file OK", target);

        // The encrypted image is preferred; the plain image is used only when the package has no
        // encrypted one.
        FirmwareTransfer firmware = firmwarePackage.getEncryptedFirmware();

        if (firmware == null) {
            logger.error("prepareRestart encrypted not found, using plain");
            firmware = firmwarePackage.getPlainFirmware();
        }

        if (firmware == null) {
            logger.error("prepareRestart neither encrypted not plain firmware found");
            return 10;
        }

        // The check and the assignment happen under one lock so that two callers cannot both
        // install a procedure. The loser gets 16 and its package is dropped.
        final boolean start;
        synchronized (session) {
            start = session.firmwareProcedure == null;
            if (start) {
                session.firmwareProcedure = firmware;
            }
        }

        // reset runs only on the procedure that was just installed, so it starts from its
        // beginning before sendInitTransferRequest reads its first address.
        if (start) {
            firmware.reset();
            return 0;
        } else {
            logger.error("prepareRestart firmware procedure already in progress");
            return 16;
        }
    }

    /**
     * Start asynchronous download of specified URL to specified file.
     * 
     * @return 0 for success error code otherwise
     */
    private int startDownload(@NonNull String url, @NonNull File file) {
        logger.info("startDownload", url, file);

        // Callbacks from the downloader re-enter the state machine through handleEvent, so they
        // are handled under the session lock like any other event.
        final FileDownloader downloadTask = new FileDownloader(url, file, context, new FileDownloadListener() {
            @Override
            public void onComplete(@NonNull FileDownloader downloadTask, @NonNull File file) {
                logger.info("onDownloadComplete", file);
                handleEvent(UpgradeEvent.download_complete, file);
            }

            @Override
            public void onFailed(@NonNull FileDownloader downloadTask, @NonNull ErrorType errorType) {
                logger.info("onDownloadFailed", errorType);
                switch (errorType) {
                    // Cancellation is only requested by the user_cancel handling in DownloadState
                    // or by gotoReadyState, and both have already reported the failure and left
                    // the download state.
                    case CANCELLED:
                        // action already taken on cancel request
                        break;
                    // Server errors map to code 8 and connection problems to code 7. DownloadState
                    // forwards that code to notifyFirmwareUpgradeFailed and gotoReadyState.
                    case SERVER_ERROR:
                        handleEvent(UpgradeEvent.download_failed, 8);
                        break;
                    case CONNECTION_ERROR:
                    case CONNECTION_TIMEOUT:
                        handleEvent(UpgradeEvent.download_failed, 7);
                        break;
                    default:
                        throw new AssertionError("Unexpected enum constant " + errorType);
                }
            }

            @Override
            public void onProgress(@NonNull FileDownloader downloadTask, int progressPercents) {
                logger.info("onDownloadProgressChanged", progressPercents);
                handleEvent(UpgradeEvent.download_progress, progressPercents);
            }
        });

        // As in prepareFirmware, only one download can be registered at a time. A second request
        // builds a downloader but never starts it, and returns 16.
        final boolean start;
        synchronized (session) {
            start = session.downloadTask == null;
            if (start) {
                session.downloadTask = downloadTask;
            }
        }

        if (start) {
            final int result;
            // The task stays registered in the session even when starting fails. ReadyState then
            // calls gotoReadyState with 8, which clears and cancels it.
            if (downloadTask.start().isSuccess()) {
                result = 0;
            } else {
                logger.error("startDownload the request to start download FAILED");
                result = 8;
            }
            return result;
        } else {
            logger.error("startDownload download already in progress");
            return 16;
        }
    }

    /**
     * Builds an init data transfer request from the current firmware procedure and boot info and sends it.
     */

    private void sendInitTransferRequest() {
        logger.info("sendInitTransferRequest");

        // Both values are copied under the lock and used outside it. firmwareProcedure must
        // already have been set by prepareFirmware, otherwise the call below fails on null.
        final ReadDeviceInfoPacket bootInfoPacket;
        final FirmwareTransfer firmwareProcedure;
        synchronized (session) {
            bootInfoPacket = session.bootInfoPacket;
            firmwareProcedure = session.firmwareProcedure;
        }

        // The request carries the procedure's first address, its encryption flag and the latest
        // boot info. The device's answer arrives as packet type 33 and becomes
        // init_transfer_req_rsp.
        executeWriteCommand(InitDataTransferPacket.buildInitRequest(firmwareProcedure.getFirstAddress(),
                firmwareProcedure.getEncryptedFlag(), bootInfoPacket), 33);
    }

    /**
     * Sends restart equipment command to host device.
     */
    private void sendRebootRequest() {
        logger.info("sendRebootRequest");
        // The reboot command is sent on cancel during confirmation, init and flash, and after
        // every end-transfer response, whether or not it succeeded.
        executeCommand((byte) 8, 105);
    }

    /**
     * Asks flash procedure for next packet to send and then sends it.
     * 
     * @return the flash progress for data packets that carry it, null otherwise
     */
    @Nullable
    private Integer sendDataPacket(@NonNull FirmwareTransfer firmware) {
        // Each frame fits in a 20-byte buffer. nextPacket fills it from position 0 and returns the
        // opcode of the frame it wrote.
        final ByteBuffer buffer = ByteBuffer.allocate(20);
        final byte opcode = firmware.nextPacket(buffer);

        final Integer progress;

        // Only opcodes 4 to 7 are sent. Any other opcode is logged and nothing goes out, which
        // leaves FlashState waiting for a response that will not come.
        switch (opcode) {
            case 4:
            case 5:
            case 6:
            case 7:

                // Only opcode 5 frames report progress. Returning null for the others lets
                // FlashState skip its progress notification for them.
                if (opcode == 5) {
                    progress = firmware.getProgress();
                } else {
                    progress = null;
                }
                
                // The buffer's position after nextPacket is the number of bytes written. For
                // example, a 12-byte frame leaves position 12, so a 12-byte array is copied and
                // sent rather than the full 20.
                int bytesUnread = buffer.position();
                byte[] bytes = new byte[bytesUnread];

                ((Buffer) buffer).position(0);

                // The rewind above goes through Buffer, so the call binds to Buffer.position(int),
                // which exists on runtimes where ByteBuffer does not override it. The loop then
                // reads back exactly the bytes that were written.
                for (int i = 0; i < bytesUnread; i++) {
                    bytes[i] = buffer.get();
                }

                executeWriteCommand(bytes, 106);
                break;
            default:
                logger.error("sendDataPacket unexpected opcode", (int) opcode, opcode);
                progress = null;
                break;
        }

        return progress;
    }

    /**
     * Sets the specified new state.
     */
    private void setState(@NonNull UpgradeState newState) {
        // The whole transition, including the entry event, runs under the session lock, so no
        // other event can observe a half-switched state.
        synchronized (session) {
            final UpgradeState oldState = session.state;
            // States are compared by class. Asking for a state of the current class keeps the
            // installed instance and its fields, such as lastProgress, and does not touch the
            // timer or the log prefix.
            if (!oldState.getClass().equals(newState.getClass())) {
                session.state = newState;
                logger.info("setState", oldState, ">>", newState);
                logger.withPrefix(newState.toString());
                
                // Each move into a timer-using state restarts the timer, so elapsed seconds count
                // from entry into that state; this is what RestartState's 30-second limit relies
                // on.
                if (newState.usesTimer()) {
                    timer.restart();
                } else {
                    timer.stopPolling();
                }
            }
            // entry is delivered to newState even when it was not installed because its class
            // matched the current one. Every state shown returns null for entry and does nothing.
            newState.handleEvent(UpgradeEvent.entry);
        }
    }

    /**
     * Whether an upgrade is in progress, i.e. the current state is not the ready state.
     */
    @Override
    public boolean isUpgrading() {
        synchronized (session) {
            // Only ReadyState returns false from usesTimer, so this is true exactly while some
            // upgrade step is active.
            return session.state.usesTimer();
        }
    }

    /**
     * Callback to notify the listener interface of the arrival of a packet from external source.
     * 
     * @param packet The packet.
     */
    @Override
    public void onPacket(@NonNull Packet packet) {
        // Types 34 and 37 only refresh the cached boot info and revision packets, without raising
        // an event. Types 33, 31 and 23 are responses of the transfer protocol, and all other
        // types are ignored.
        switch (packet.getType()) {
            // The cast assumes packets of type 34 are ReadDeviceInfoPacket instances and packets
            // of type 37 are FirmwareRevisionPacket instances.
            case 34:
                synchronized (session) {
                    session.bootInfoPacket = (ReadDeviceInfoPacket) packet;
                }
                break;
            case 37:
                synchronized (session) {
                    session.revisionPacket = (FirmwareRevisionPacket) packet;
                }
                break;
            // InitFlashState casts the payload of 33 to InitDataTransferPacket, and FlashState
            // casts the payload of 31 to EndTransferPacket. Type 23 carries nothing the states
            // read.
            case 33:
                logger.verbose("processPacket", packet);
                handleEvent(UpgradeEvent.init_transfer_req_rsp, packet);
                break;
            case 31:
                logger.verbose("processPacket", packet);
                handleEvent(UpgradeEvent.end_transfer_req_rsp, packet);
                break;
            case 23:
                logger.verbose("processPacket", packet);
                handleEvent(UpgradeEvent.data_packet_req_rsp, packet);
                break;
            default:
                break;
        }
    }

    /**
     * Administers the event by state object. Logs current state and event.
     * 
     * @return whatever is returned by the state controller of the class. 0 for success, error code otherwise.
     */
    @Nullable
    private Integer handleEvent(@NonNull UpgradeEvent event, @Nullable Object... args) {
        // Taking the lock here serialises events from the timer, the downloader, the packet
        // source, the confirmation helper and user calls. States that lock session again inside
        // re-enter it, because Java monitors are reentrant.
        synchronized (session) {
            // Ticks are left out of the verbose log because they arrive on every poll.
            if (event != UpgradeEvent.timer_tick) {
                logger.verbose("handleEvent", event, "in", session.state);
            }
            // States return a code only for user_upgrade: ReadyState returns the preparation or
            // download result or 1, and every other state returns 16. All other events return
            // null.
            return session.state.handleEvent(event, args);
        }
    }

    /**
     * The unboxing of the result to int holds because every state returns a non-null value for
     * user_upgrade. The return value is 0 only when preparation or the download start succeeded.
     */
    public int upgradeFirmware(@NonNull FirmwareVersion firmwareVersion) {
        return handleEvent(UpgradeEvent.user_upgrade, firmwareVersion);
    }

    /**
     * Cancels the running firmware upgrade.
     */
    @Override
    public void cancelFirmwareUpgrade() {
        logger.info("cancelFirmwareUpgrade");
        // ReadyState ignores a cancel. In the other states it fails the upgrade with code 17, and
        // the init, confirmation and flash states also send a reboot request.
        handleEvent(UpgradeEvent.user_cancel);
    }

    @Override
    protected void onConnected() {
        logger.info("onDeviceConnected");
        // Only RestartState acts on a reconnect; it uses the event to resume the transfer after
        // the device reboots.
        handleEvent(UpgradeEvent.device_connected);
    }

    @Override
    protected void onNotConnected() {
        logger.info("onDeviceNotConnected");
        // Download, confirmation, init and flash states fail with code 2 on disconnect.
        // RestartState expects the disconnect caused by the reboot and ignores it.
        handleEvent(UpgradeEvent.device_disconnected);
    }

    @Override
    protected void clearListeners() {
        // NO OP
    }

    private FirmwareHost getConnection() {
        return getHost();
    }

    private Side getCurrentFirmwareLocation() {
        final FirmwareRevisionPacket revisionPacket;

        synchronized (session) {
            revisionPacket = session.revisionPacket;
            // Returning UNKNOWN instead of failing lets prepareFirmware report a bad target (13)
            // when no revision packet is cached.
            if (revisionPacket == null) {
                logger.error("getCurrentFirmwareLocation FirmwareRevisionPacket not found");
                return Side.UNKNOWN;
            }

            return revisionPacket.getSide();
        }
    }

    /**
     * Requests exclusive mode for the upgrade.
     * 
     * @param assertResult
     *        Whether a failed request throws an AssertionError.
     */
    private boolean requestExclusiveMode(boolean assertResult) {
        final boolean result;

        // Hosts with extended features are asked to reserve a second id along with the first.
        if (getConnection().getQuality().supportsExtendedFeatures()) {
            result = requestExclusiveMode("FCP_HelperGen2", 57346, 57350);
        } else {
            result = requestExclusiveMode("FCP_HelperGen2", 57346);
        }

        logger.infoOrError(result, "requestExclusiveMode assert=", assertResult, "ok=", result);

        // With assertResult set, a refused request throws instead of returning false.
        // ConfirmConnectionState uses this; ReadyState passes false and reports 1 itself.
        if (assertResult && !result) {
            throw new AssertionError();
        }

        return result;
    }

    /**
     * Releases exclusive mode.
     */
    private boolean releaseExclusiveMode(boolean assertResult) {
        final boolean result;
        result = releaseExclusiveMode("FCP_HelperGen2");

        logger.infoOrError(result, "releaseExclusiveMode assert=", assertResult, "ok=", result);

        // RestartState releases with assertion, while gotoReadyState passes false, so releasing
        // twice or releasing mode that was never held does not throw there.
        if (assertResult && !result) {
            throw new AssertionError();
        }

        return result;
    }

    /**
     * Centralised result posting and resource release method.
     */
    private void gotoReadyState(int result) {
        logger.infoOrError(result == 0, "gotoReadyState", result);

        // Ready is installed first, which stops the timer, so that no tick or late event is
        // handled by the finished state while the session is cleared.
        setState(new ReadyState());

        final FileDownloader downloadTask;
        // Resetting retryCount gives the next upgrade the full set of init retries. Taking the
        // download task out under the lock and cancelling it outside the lock stops a download
        // that is still running.
        synchronized (session) {
            session.firmwareProcedure = null;
            downloadTask = session.downloadTask;
            session.downloadTask = null;
            session.lastResult = result;
            session.retryCount = 0;
        }

        if (downloadTask != null) {
            downloadTask.cancel();
        }

        // Each outcome, success (0) included, is broadcast with the host's quality and the textual
        // form of the code.
        CalibrationBroadcaster.reportUpgradeResult(context, getHost().getQuality(), CruxFirmwareUpgradeResult.toString(result));

        // Released without assertion because ReadyState calls this after a failed preparation, and
        // the mode may already have been released by RestartState.
        releaseExclusiveMode(false);
    }

    /**
     * Each value is one kind of input. Every state switches over all of them and throws
     * AssertionError for any value it does not list.
     */
    private enum UpgradeEvent {
        /**
         * Sent by setState to the state being entered; every state shown treats it as a no-op.
         */
        entry,
        download_progress,
        download_complete,
        download_failed,
        timer_tick,
        confirmation_accepted,
        confirmation_failed,
        device_connected,
        device_disconnected,
        init_transfer_req_rsp,
        end_transfer_req_rsp,
        data_packet_req_rsp,
        user_upgrade,
        user_cancel;
    }

    // Base state class; each state handles the events in its handleEvent method.
    private abstract class UpgradeState {

        @Nullable
        abstract Integer handleEvent(@NonNull UpgradeEvent event, @Nullable Object... args);

        /**
         * Timer use doubles as the upgrading flag. Only ReadyState overrides this to false, which
         * both stops the timer and makes isUpgrading report false.
         */
        boolean usesTimer() {
            return true;
        }

        @NonNull
        @Override
        public abstract String toString();
    }

    // Idle state that does not use the timer and waits for the user to start an upgrade.
    private class ReadyState extends UpgradeState {

        @Override
        @Nullable
        Integer handleEvent(@NonNull UpgradeEvent event, @Nullable Object... args) {
            final Integer result;
           
            // Events a user or connection may send at any time are ignored with a debug log.
            // Transfer responses and ticks are logged as errors, since no upgrade is active to
            // receive them.
            switch (event) {
                case entry:
                    result = null;
                    break;
                case user_upgrade:
                    // Exclusive mode is obtained before any download or flash. If it is refused,
                    // the result is 1 and the worker stays ready without calling gotoReadyState.
                    if (requestExclusiveMode(false)) {
                        final FirmwareVersion firmwareVersion = (FirmwareVersion) args[0];
                        final File binFile = firmwareVersion.getFile(context, FirmwareVersion.FileType.WFFIRMWARE);

                        // A firmware file already on disk skips the download: download progress is
                        // reported as finished and the worker goes straight to preparation.
                        if (binFile.isFile()) {
                            final int workerResult = prepareFirmware(binFile);
                            result = workerResult;

                            if (workerResult == 0) {
                                notifyFirmwareDownloadProgress(100, true);
                                
                                // Hosts with extended features start the transfer at once. Other
                                // hosts get an interrupt and move to RestartState, where the init
                                // request is sent only after the device reconnects.
                                if (getHost().getQuality().supportsExtendedFeatures()) {
                                    sendInitTransferRequest();
                                    setState(new InitFlashState());
                                } else {
                                    postInterrupt("FCP_HelperGen2 DOWNLOAD NOT NEEDED");
                                    notifyFirmwareFlashProgress(0, false);
                                    setState(new RestartState());
                                }
                            } else {
                                logger.error("prepareRestart FAILED", workerResult);
                                gotoReadyState(workerResult);
                            }
                        } else {
                            // The file path from getFile is also the download destination, so a
                            // completed download leaves the file in place and a later upgrade of
                            // the same version takes the branch above.
                            final String url = firmwareVersion.getUrl(FirmwareVersion.FileType.WFFIRMWARE);
                            final int workerResult = startDownload(url, binFile);
                            result = workerResult;

                            if (workerResult == 0) {
                                setState(new DownloadState());
                            } else {
                                logger.error("startDownload FAILED", workerResult);
                                gotoReadyState(workerResult);
                            }
                        }
                    } else {
                        // exclusive mode could not be obtained
                        result = 1;
                    }
                    break;
                // These may arrive while idle, for example connection changes or a late
                // confirmation result, so they are ignored quietly.
                case user_cancel:
                case device_connected:
                case device_disconnected:
                case confirmation_accepted:
                    logger.debug("Ignoring event", event, "in state", this);
                    result = null;
                    break;
                // These can only come from an active upgrade step, so receiving one while ready is
                // logged as an error.
                case download_progress:
                case download_complete:
                case download_failed:
                case timer_tick:
                case init_transfer_req_rsp:
                case data_packet_req_rsp:
                case end_transfer_req_rsp:
                case confirmation_failed:
                    logger.error("Unexpected event", event, "in state", this);
                    result = null;
                    break;
                default:
                    throw new AssertionError("Unexpected enum constant " + event);
            }

            return result;
        }

        @NonNull
        @Override
        public String toString() {
            return "READY";
        }

        @Override
        public boolean usesTimer() {
            return false;
        }
    }

    private class DownloadState extends UpgradeState {

        /**
         * Starts at 0 for each new download state, so the first nonzero percentage is always
         * reported.
         */
        private int lastProgress = 0;

        DownloadState() {
        }

        @Override
        @Nullable
        Integer handleEvent(@NonNull UpgradeEvent event, @Nullable Object... args) {
            final Integer result;
            switch (event) {
                case entry:
                    result = null;
                    break;
                case user_upgrade:
                    result = 16;
                    // ignore
                    break;
                // The download task is cleared before preparation so that gotoReadyState on a
                // preparation failure does not cancel a download that has already finished.
                case download_complete:
                    final File binFile = (File) args[0];
                    
                    synchronized (session) {
                        session.downloadTask = null;
                    }

                    // This follows the same two paths as the on-disk case in ReadyState. A
                    // preparation failure here also calls notifyFirmwareUpgradeFailed, which the
                    // ReadyState path does not.
                    final int workerResult = prepareFirmware(binFile);

                    if (workerResult == 0) {
                        lastProgress = 100;
                        notifyFirmwareDownloadProgress(100, true);
                        if (getHost().getQuality().supportsExtendedFeatures()) {
                            sendInitTransferRequest();
                            setState(new InitFlashState());
                        } else {
                            postInterrupt("FCP_HelperGen2 DOWNLOAD COMPLETE");
                            notifyFirmwareFlashProgress(0, false);
                            setState(new RestartState());
                        }
                    } else {
                        logger.error("prepareRestart FAILED", workerResult);
                        notifyFirmwareUpgradeFailed(workerResult);
                        gotoReadyState(workerResult);
                    }
                    result = null;
                    break;
                case download_failed:
                    // The payload is the code chosen in startDownload's listener: 8 for a server
                    // error, 7 for connection problems.
                    final int failureResult = (int) args[0];
                    notifyFirmwareUpgradeFailed(failureResult);
                    gotoReadyState(failureResult);
                    result = null;
                    break;
                case download_progress:
                    // Repeated percentages are dropped. For example, the sequence 10, 10, 15
                    // produces notifications only for 10 and 15.
                    final int percents = (int) args[0];
                    if (percents != lastProgress) {
                        lastProgress = percents;
                        notifyFirmwareDownloadProgress(percents, false);
                    }
                    result = null;
                    break;
                case timer_tick:
                    final long elapsedSeconds = timer.getElapsedSeconds();
                    // With one tick per elapsed second, this logs roughly every fifth second;
                    // elapsed 0, 5, 10 and so on all satisfy the modulo.
                    if (elapsedSeconds % 5 == 0) {
                        logger.info("Still DOWNLOADING...");
                    }
                    result = null;
                    break;
                // The download is cancelled here and reported as code 17. The downloader's
                // resulting CANCELLED failure is ignored by its listener, so the failure is not
                // reported twice.
                case user_cancel:
                    final FileDownloader downloadCancelled;
                    synchronized (session) {
                        downloadCancelled = session.downloadTask;
                    }
                    downloadCancelled.cancel();
                    result = 17;
                    notifyFirmwareUpgradeFailed(17);
                    gotoReadyState(17);
                    break;
                case device_connected:
                    logger.debug("Ignoring event", event, "in state", this);
                    result = null;
                    break;
                // Losing the device during the download aborts with code 2, even though the
                // download itself does not use the device.
                case device_disconnected:
                    notifyFirmwareUpgradeFailed(2);
                    gotoReadyState(2);
                    result = null;
                    break;
                case confirmation_accepted:
                case confirmation_failed:
                case data_packet_req_rsp:
                case end_transfer_req_rsp:
                case init_transfer_req_rsp:
                    logger.error("Unexpected event", event, "in state", this);
                    result = null;
                    break;
                default:    
                    throw new AssertionError("Unexpected enum constant " + event);
            }
            return result;
        }

        @NonNull
        @Override
        public String toString() {
            return "DOWNLOAD";
        }
    }

    // Waits for the connection confirmation procedure to finish.
    private class ConfirmConnectionState extends UpgradeState {

        ConfirmConnectionState() {
        }

        @Override
        @Nullable
        Integer handleEvent(@NonNull UpgradeEvent event, @Nullable Object... args) {
            final Integer result;
            switch (event) {
                case entry:
                    result = null;
                    break;
                case user_upgrade:
                    result = 16;
                    // ignore
                    break;
                // A reboot request is sent so the device is not left waiting for a confirmation
                // that will not finish, and then the worker returns to ready with 17.
                case user_cancel:
                    sendRebootRequest();
                    result = null;
                    notifyFirmwareUpgradeFailed(17);
                    gotoReadyState(17);
                    break;
                case timer_tick:
                    final long elapsedSeconds = timer.getElapsedSeconds();
                    if (elapsedSeconds % 5 == 0) {
                        logger.info("Still RECONFIRMING_CONNECTION...");
                    }
                    result = null;
                    break;
                case device_disconnected:
                    notifyFirmwareUpgradeFailed(2);
                    gotoReadyState(2);
                    result = null;
                    break;
                // Exclusive mode, released in RestartState so the confirmation could run, is taken
                // back before the transfer starts. A refusal throws here because of the true
                // argument.
                case confirmation_accepted:
                    requestExclusiveMode(true);
                    sendInitTransferRequest();
                    setState(new InitFlashState());
                    result = null;
                    break;
                // A failed or rejected confirmation is reported with the same code 2 as a
                // disconnect.
                case confirmation_failed:
                    notifyFirmwareUpgradeFailed(2);
                    gotoReadyState(2);
                    result = null;
                    break;
                case device_connected:
                case download_progress:
                case download_complete:
                case download_failed:
                case data_packet_req_rsp:
                case end_transfer_req_rsp:
                case init_transfer_req_rsp:
                    result = null;
                    logger.error("Unexpected event", event, "in state", this);
                    break;
                default:
                    throw new AssertionError("Unexpected enum constant " + event);
            }
            return result;
        }

        @NonNull
        @Override
        public String toString() {
            return "CONF_CONN";
        }
    }

    // Waits for response from device with Flash Initialization confirmation.
    private class InitFlashState extends UpgradeState {

        InitFlashState() {
        }

        @Override
        @Nullable
        Integer handleEvent(@NonNull UpgradeEvent event, @Nullable Object... args) {
            final Integer result;
            switch (event) {
                case entry:
                    result = null;
                    break;
                case user_upgrade:
                    result = 16;
                    // ignore
                    break;
                case user_cancel:
                    sendRebootRequest();
                    result = null;
                    notifyFirmwareUpgradeFailed(17);
                    gotoReadyState(17);
                    break;
                case init_transfer_req_rsp:

                    // The response carries whether the init succeeded and, when known, the
                    // bootloader command version and encryption support.
                    final InitDataTransferPacket initDataTransfer = (InitDataTransferPacket) args[0];

                    final FirmwareTransfer firmware;

                    synchronized (session) {
                        firmware = session.firmwareProcedure;
                    }

                    // Success configures the prepared transfer from the response and sends the
                    // first data frame before FlashState is installed. Every later frame is sent
                    // only in reply to a data response.
                    if (initDataTransfer.isSuccess()) {

                        logger.info("handleEvent_INITIALIZING_FLASH FCPR_InitDataTansferPacket OK");

                        // The transfer is told the bootloader command version only when the device
                        // reports one; otherwise the transfer keeps its own setting.
                        if (initDataTransfer.isBootloaderCommandVersionKnown()) {
                            logger.info("setBootloadCommandVersion", initDataTransfer.getBootloaderCommandVersion());
                            firmware.setBootloadCommandVersion(initDataTransfer.getBootloaderCommandVersion());
                        }

                        // Only an explicit lack of encryption support aborts the upgrade, with
                        // code 9. An unknown value lets the transfer proceed.
                        if (initDataTransfer.isSupportsEncryptionKnown() && !initDataTransfer.getSupportsEncryption()) {
                            logger.error("device does not support encrypted firmware");
                            postInterrupt("FCP_HelperGen2 ENCRYPTED_NOT_SUPPORTED");
                            notifyFirmwareUpgradeFailed(9);
                            gotoReadyState(9);
                            return null;
                        }

                        sendDataPacket(firmware);
                        setState(new FlashState());
                    } else {
                        // retryCount starts at 0, so the first and second failures resend the init
                        // request (count 1 and 2), and the third failure (count 3) ends the
                        // upgrade with code 4.
                        synchronized (session) {
                            session.retryCount++;
                            if (session.retryCount > 2) {
                                logger.error("handleEvent_INITIALIZING_FLASH FCPR_InitDataTansferPacket FAILED - done");
                                notifyFirmwareUpgradeFailed(4);
                                gotoReadyState(4);
                            } else {
                                logger.warn("handleEvent_INITIALIZING_FLASH FCPR_InitDataTansferPacket FAILED - retry");
                                sendInitTransferRequest();
                                // The timer is restarted together with the resent request, so
                                // elapsed time counts from the retry.
                                timer.restart();
                            }
                        }
                    }
                    result = null;
                    break;
                case timer_tick:
                    final long elapsedSeconds = timer.getElapsedSeconds();
                    if (elapsedSeconds % 5 == 0) {
                        logger.info("Still INITIALIZING FLASH...");
                    }
                    result = null;
                    break;
                case device_disconnected:
                    notifyFirmwareUpgradeFailed(2);
                    gotoReadyState(2);
                    result = null;
                    break;
                case confirmation_accepted:
                case confirmation_failed:
                case device_connected:
                case download_progress:
                case download_complete:
                case download_failed:
                case data_packet_req_rsp:
                case end_transfer_req_rsp:
                    result = null;
                    logger.error("Unexpected event", event, "in state", this);
                    break;
                default:
                    throw new AssertionError("Unexpected enum constant " + event);
            }
            return result;
        }

        @NonNull
        @Override
        public String toString() {
            return "INIT_FLASH";
        }
    }

    // Waits for response from device with Data Frame acknowledgement.
    private class FlashState extends UpgradeState {

        /**
         * Holds the last reported flash percentage so that notifications go out only when it
         * changes. A new FlashState starts from 0.
         */
        private int lastProgress = 0;

        FlashState() {
        }

        @Override
        @Nullable
        Integer handleEvent(@NonNull UpgradeEvent event, @Nullable Object... args) {
            final Integer result;
            switch (event) {
                case entry:
                    result = null;
                    break;
                case user_upgrade:
                    result = 16;
                    // ignore
                    break;
                case user_cancel:
                    sendRebootRequest();
                    result = null;
                    notifyFirmwareUpgradeFailed(17);
                    gotoReadyState(17);
                    break;
                // Each acknowledgement from the device (type 23) triggers exactly one next frame,
                // which keeps a single frame in flight at any time.
                case data_packet_req_rsp:
                    final FirmwareTransfer firmware;

                    synchronized(session) {
                        firmware = session.firmwareProcedure;   
                    }
                    
                    // Once the transfer has no data left, acknowledgements are only logged. The
                    // upgrade completes when the device sends an end-transfer response.
                    if (firmware.hasDataToSend()) {
                        final Integer progress;
                        progress = sendDataPacket(firmware);
                        // Only opcode 5 frames carry progress. For example, progress 42 after a
                        // previous 40 is reported once, and a second 42 is not reported.
                        if ((progress != null) && (progress != lastProgress)) {
                            lastProgress = progress;
                            notifyFirmwareFlashProgress(progress, false);
                        }
                    } else {
                        logger.info("firmware has no more data");
                    }
                    result = null;
                    break;
                case end_transfer_req_rsp:
                    final EndTransferPacket endTransfer = (EndTransferPacket) args[0];
                    // The reboot request goes out before the result is checked, so the device is
                    // restarted after both success and failure.
                    sendRebootRequest();
                    if (endTransfer.isSuccess()) {
                        // The duration is the timer's elapsed time, and setState restarted the
                        // timer on entering this state, so it covers the flash phase only.
                        CalibrationBroadcaster.reportUpgradeDuration(context, getHost().getQuality(), timer.getElapsedMillis());
                        notifyFirmwareFlashProgress(100, true);
                        // The wake lock is taken just before returning to ready with result 0; its
                        // argument is the same value given to the WakeLock constructor.
                        wakeLock.acquire(1000);
                        gotoReadyState(0);
                    } else {
                        logger.error("FCPR_EndTransferPacket failed");
                        notifyFirmwareUpgradeFailed(4);
                        gotoReadyState(4);
                    }
                    result = null;
                    break;
                case timer_tick:
                    final long elapsedSeconds = timer.getElapsedSeconds();
                    if (elapsedSeconds % 5 == 0) {
                        logger.info("Still FLASHING...");
                    }
                    result = null;
                    break;
                case device_disconnected:
                    notifyFirmwareUpgradeFailed(2);
                    gotoReadyState(2);
                    result = null;
                    break;
                case confirmation_accepted:
                case confirmation_failed:
                case device_connected:
                case download_progress:
                case download_complete:
                case download_failed:
                case init_transfer_req_rsp:
                    result = null;
                    logger.error("Unexpected event", event, "in state", this);
                    break;
                default:
                    throw new AssertionError("Unexpected enum constant " + event);
            }
            return result;
        }

        @NonNull
        @Override
        public String toString() {
            return "FLASH";
        }
    }

    // Waits for device to reboot and reconnect.
    private class RestartState extends UpgradeState {

        @Override
        @Nullable
        Integer handleEvent(@NonNull UpgradeEvent event, @Nullable Object... args) {
            final Integer result;
            switch (event) {
                case entry:
                    result = null;
                    break;
                case user_upgrade:
                    result = 16;
                    // ignore
                    break;
                case user_cancel:
                    notifyFirmwareUpgradeFailed(17);
                    gotoReadyState(17);
                    result = null;
                    break;
                // A host that provides a ConfirmConnection helper must confirm the connection
                // before flashing; otherwise the init request is sent at once.
                case device_connected:
                    final DeviceConnector confirmationHandler = (DeviceConnector) getHost().getHelperFor(
                            MessageType.ConfirmConnection);
                    if (confirmationHandler != null) {
                       
                        // Exclusive mode is released, and must release successfully or an
                        // AssertionError is thrown, while the confirmation runs.
                        // ConfirmConnectionState takes it back on acceptance.
                        releaseExclusiveMode(true);
                        
                        confirmationHandler.addListener(confirmationListener);
                        confirmationHandler.isConnected();
                        setState(new ConfirmConnectionState());
                    } else {
                        // Without a confirmation helper, exclusive mode is still held from
                        // ReadyState, so the transfer starts directly.
                        sendInitTransferRequest();
                        setState(new InitFlashState());
                    }
                    result = null;
                    break;
                // The disconnect is expected here because the device is rebooting, so it is
                // ignored until it reconnects or the timeout expires.
                case device_disconnected:
                    logger.debug("Ignoring event", event, "in state", this);
                    result = null;
                    break;
                case timer_tick:
                    final long elapsedSeconds = timer.getElapsedSeconds();
                    if (elapsedSeconds % 5 == 0) {
                        logger.info("Still RESTARTING...");
                    }
                    // If no reconnect arrives within 30 elapsed seconds after entering this state,
                    // the upgrade fails with code 2, the same code as a disconnect.
                    if (elapsedSeconds >= 30) {
                        logger.error("TIMEOUT");
                        notifyFirmwareUpgradeFailed(2);
                        gotoReadyState(2);
                    }
                    result = null;
                    break;
                case confirmation_accepted:
                case confirmation_failed:
                case download_progress:
                case download_complete:
                case download_failed:
                case data_packet_req_rsp:
                case end_transfer_req_rsp:
                case init_transfer_req_rsp:
                    result = null;
                    logger.error("Unexpected event", event, "in state", this);
                    break;
                default:
                    throw new AssertionError("Unexpected enum constant " + event);
            }
            return result;
        }

        @NonNull
        @Override
        public String toString() {
            return "RESTART";
        }
    }

    /**
     * Shared upgrade data, read and written only under its own monitor. gotoReadyState resets the
     * per-upgrade fields, while the cached boot info and revision packets persist across upgrades.
     */
    private class UpgradeSession {
        /**
         * Counts failed init responses for the current upgrade. It is incremented in
         * InitFlashState and reset to 0 only by gotoReadyState.
         */
        int retryCount;
        FirmwareTransfer firmwareProcedure;
        ReadDeviceInfoPacket bootInfoPacket;
        FirmwareRevisionPacket revisionPacket;
        FileDownloader downloadTask;

        /**
         * A non-null starting state, so setState and handleEvent can use state before any
         * transition has happened.
         */
        UpgradeState state = new ReadyState();

        /**
         * The code passed to the most recent gotoReadyState, with 0 for success; it stays null
         * until the first upgrade ends.
         */
        Integer lastResult;
    }
}
