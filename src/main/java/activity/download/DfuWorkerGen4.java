/*
 * Runs a firmware upgrade of a connected device as a state machine, from battery check and image
 * download through the DFU command exchange, chunked data transfer, validation and a final reset.
 * Every input (one-second timer ticks, selected response packets, connection changes, download
 * callbacks and user upgrade or cancel calls) becomes an UpgradeEvent that dispatchEvent hands to
 * the current UpgradeState while holding the sharedState lock. Each state reacts by sending
 * commands and swapping in the next state with setState, and each new state restarts the shared
 * timer, so timeouts count from state entry. An UpgradeSession carries the image, downloader and
 * retry count from state to state until a ReadyState with a result opens a fresh one. The
 * singleBank flag picks the path: single-bank starts DFU directly, while dual-bank first asks the
 * device to enter DFU mode, waits for it to reboot and waits for its DFU characteristics.
 */
package activity.download;

import android.content.Context;

import app.bike.BikeModel;
import app.calibration.CalibrationBroadcaster;
import app.capability.ConfigSource;
import app.capability.SensorMessages;
import app.config.ConfigFiles;
import app.download.FileDownloader;
import app.download.UrlDownloader;
import app.firmware.FirmwareVersion;
import app.log.LogHelper;
import app.log.TagLogger;
import app.log2.TaskPoller;
import app.util.HexUtils;
import com.ralrevio.connector.packets.Packet;
import fcpr.codes.DfuCodes;
import fcpr.packet.GoToDfuModePacket;
import fcpr.packet.InitDfuParamsPacket;
import fcpr.packet.ReceiveImagePacket;
import fcpr.packet.ReportSizePacket;
import fcpr.packet.StartDfuPacket;
import fcpr.packet.ValidateFirmwarePacket;
import fcpr.packet.ValidateResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Drives the DFU firmware upgrade of a device as a state machine. Events (timer ticks, packets,
 * connection changes, download callbacks and user requests) are dispatched to the current state.
 */
class DfuWorkerGen4 extends FirmwareControlHelper {

    private static final TagLogger LOG = new TagLogger("FCP_HelperGen4");

    /**
     * Ticks once a second by default and turns each tick into a timer_tick event; every
     * UpgradeState constructor restarts it and resets the interval to 1000 ms, FlashingState then
     * drops it to 8 ms, and ReadyState stops it.
     */
    private final TaskPoller timer = TaskPoller.create(1000, "FCP_HelperGen4", new Runnable() {
        @Override
        public void run() {
            dispatchEvent(UpgradeEvent.timer_tick);
        }
    });

    /**
     * Lock object for every state read and write; dispatchEvent, setState and the state
     * constructors all synchronize on it, and the lock is reentrant, so handlers that call
     * setState while dispatching do not block themselves.
     */
    private final SharedState sharedState;

    private final Context context;

    /**
     * Chooses the upgrade path used throughout the states; it also decides whether ReadyState
     * clears charsDelivered and whether WaitDfuCharsState or a go-to-DFU timeout is expected at
     * all.
     */
    private final boolean singleBank;

    /**
     * Numbers each data packet sent by sendDfuDataPacket, starting at 1; nothing here resets it,
     * so the numbering carries on across upgrades run by the same worker.
     */
    private final AtomicInteger packetCounter = new AtomicInteger(0);

    public DfuWorkerGen4(Context context, boolean singleBank,
                             FirmwareHost connection) {
        // The base class receives a different value depending on singleBank; the same two values
        // are passed as the first argument of the command helpers further down.
        super(connection, singleBank ? 57392 : 57346);
        this.context = context;
        this.singleBank = singleBank;
        sharedState = new SharedState();
    }

    /**
     * We receive packets from the underlying connection.
     */
    @Override
    public void onPacket(Packet packet) {
        // only command response packets are passed on to the state machine
        switch (packet.getType()) {
            // These are the packet types the states compare against; WaitCommandState matches them
            // to the command it waits for and FlashingState checks 18 and 20, while every other
            // type is dropped here without reaching the state machine.
            case 16:
            case 18:
            case 19:
            case 20:
            case 21:
            case 32:
                LOG.info("processPacket", packet);
                dispatchEvent(UpgradeEvent.command_response_received, packet);
                break;
            default:
        }

    }

    @Override
    protected void onConnected() {
        dispatchEvent(UpgradeEvent.device_connected);
    }

    @Override
    protected void onNotConnected() {
        LOG.info("onDeviceNotConnected");
        dispatchEvent(UpgradeEvent.device_disconnected);
    }

    /**
     * Entry point for the host to report that the device's DFU characteristics are available;
     * WaitDfuCharsState records it in sharedState, while most other states log it and some send an
     * exit-DFU command.
     */
    public void onDfuCharacteristicsReceived() {
        LOG.info("setDfuCharacteristicsRcvd");
        dispatchEvent(UpgradeEvent.dfu_characteristics_received);
    }

    @Override
    protected void clearListeners() {
    }

    /**
     * Returns whatever the current state returns for user_upgrade: 0 when the upgrade started, a
     * result code when it failed at once, or 16 when a non-ready state is active; every state
     * returns a non-null value here, which the unboxing to int requires.
     */
    public int upgradeFirmware(FirmwareVersion firmware) {
        return dispatchEvent(UpgradeEvent.user_upgrade, firmware);
    }

    @Override
    public void cancelFirmwareUpgrade() {
        LOG.info("cancelFirmwareUpgrade");
        dispatchEvent(UpgradeEvent.user_cancel);
    }

    @Override
    public boolean isUpgrading() {
        // Every state but ReadyState inherits isBusy() returning true, so any upgrade step,
        // including recovery, counts as upgrading.
        synchronized (sharedState) {
            return sharedState.state.isBusy();
        }
    }

    /**
     * Events handled by the current state.
     */
    private enum UpgradeEvent {
        /**
         * Every state switch has a case for each of these constants and falls through to
         * assertFailed otherwise, so adding a constant means adding a case to every handleEvent.
         */
        command_response_received,
        device_connected,
        device_disconnected,
        download_complete,
        download_failed,
        download_progress,
        dfu_characteristics_received,
        timer_tick,
        user_cancel,
        user_upgrade
    }

    /**
     * Error codes reported to the user interface.
     */
    private enum UpgradeResult {
        /**
         * Several constants share one code, such as every CANCEL_ value mapping to 17, so the code
         * alone cannot tell them apart; ReadyState also broadcasts name(), which does.
         */
        CANCEL_DOWNLOADING(17),
        CANCEL_FLASHING(17),
        CANCEL_RESTARTING(17),
        CANCEL_WAITING_DFU(17),
        CANCEL_WAITING_RSP(17),
        CMD_GOTODFU_FAILED(4),
        CMD_GOTODFU_TIMEOUT(6),
        CMD_INITDFU_FAILED(4),
        CMD_INITDFU_TIMEOUT(6),
        CMD_RECFWIMG_FAILED(4),
        CMD_RECFWIMG_FAILED_FLASH(4),
        CMD_RECFWIMG_TIMEOUT(6),
        CMD_REPORTSIZE_TIMEOUT(6),
        CMD_STARTDFU_FAILED(4),
        CMD_STARTDFU_FAILED_FLASH(4),
        CMD_STARTDFU_TIMEOUT(6),
        CMD_VALIDATE_CRC_FAILED(4),
        CMD_VALIDATE_FAILED(4),
        CMD_VALIDATE_TIMEOUT(6),
        DFU_MODE_FAILED(5),
        DFU_MODE_TIMEOUT(5),
        DISCON_DOWNLOADING(2),
        DISCON_FLASHING(2),
        DISCON_WAITING_RSP(2),
        DOWNLOAD_CONNECTION_ERR(7),
        DOWNLOAD_SERVER_ERR(8),
        DOWNLOAD_START_FAILED(7),
        FW_FILE_ERROR(11),
        SUCCESS(0),
        INSUFFICIENT_BATTERY(19);

        /**
         * Value passed to notifyFirmwareUpgradeFailed, stored in sharedState.resultCode and
         * returned from upgradeFirmware.
         */
        private final int code;

        UpgradeResult(int code) {
            this.code = code;
        }

        int getCode() {
            return code;
        }

        boolean isSuccess() {
            return this == SUCCESS;
        }
    }

    /**
     * Holds the current state and the data shared between states; accessed from more
     * than one thread and therefore synchronized on.
     */
    private class SharedState {
        /**
         * Replaced only through setState; starts as a ReadyState built with the session-only
         * constructor, so no result is reported at startup.
         */
        UpgradeState state;
        Integer resultCode;
        /**
         * Set to true by WaitDfuCharsState when characteristics arrive, read by WaitDfuCharsState
         * and RecoveringState to decide the next command, and cleared by ReadyState on the
         * dual-bank path only.
         */
        boolean charsDelivered;

        SharedState() {
            this.state = new ReadyState(new UpgradeSession());
            this.charsDelivered = false;
        }
    }

    /**
     * Brings the device back to normal operation after a success, failure or cancel, then waits
     * for the connection to change before reporting the stored reason through ReadyState.
     */
    private class RecoveringState extends UpgradeState {
        final UpgradeResult reason;

        public RecoveringState(UpgradeResult reason, UpgradeSession session) {
            super(session, "RECOVERING-" + reason);
            this.reason = reason;

            // On success the new image is activated and the device reset; each of the three
            // branches first marks a characteristic change as imminent on the connection before
            // sending its command.
            if (reason.isSuccess()) {
                LOG.info("State6_RECOVERING setCharChangeImminent");
                getHost().getConnection().setCharChangeImminent("FWU COMPLETE");
                LOG.info("State6_RECOVERING", reason, "sendActivateAndReset");
                sendActivateAndReset();
                return;
            }

            final boolean charsDelivered;

            synchronized (sharedState) {
                charsDelivered = sharedState.charsDelivered;
            }

            // If the device already showed its DFU characteristics it is told to exit DFU;
            // otherwise it only gets a reboot request.
            if (charsDelivered) {
                LOG.info("State6_RECOVERING setCharChangeImminent");
                getHost().getConnection().setCharChangeImminent("FWU COMPLETE");
                LOG.warn("State6_RECOVERING", reason, "DFU chars rcvd, sendExitDfu");
                sendExitDfu();
                return;
            }

            LOG.info("State6_RECOVERING setCharChangeImminent");
            getHost().getConnection().setCharChangeImminent("FWU COMPLETE");
            LOG.warn("State6_RECOVERING", reason, "no DFU chars, sendRebootRequest");
            sendRebootRequest();
        }

        @Override
        Integer handleEvent(UpgradeEvent event, Object[] args) {
            switch (event) {
                case user_cancel:
                    ignoreEvent(event);
                    return null;

                case download_progress:
                case download_complete:
                case download_failed:
                case command_response_received:
                    reportUnexpectedEvent(event);
                    return null;

                // Characteristics appearing during recovery mean the device is still in DFU mode,
                // so an exit-DFU command is sent again.
                case dfu_characteristics_received:
                    reportUnexpectedEvent(event);
                    sendExitDfu();
                    return null;

                // Disconnect and connect both end recovery; the reason given to this state,
                // SUCCESS included, becomes the result ReadyState reports.
                case device_disconnected:
                    setState(new ReadyState(reason, session));
                    return null;

                case device_connected:
                    setState(new ReadyState(reason, session));
                    return null;

                case user_upgrade:
                    return 16;

                case timer_tick:
                    // The constructor restarted the timer, so elapsed counts seconds since
                    // recovery began: the tick reading exactly 20 interrupts the connection, the
                    // tick reading exactly 60 gives up and goes to ready with the reason, and
                    // other multiples of 5 only log.
                    long elapsed = timer.getElapsedSeconds();

                    if (elapsed == 60) {
                        LOG.error("TIMEOUT, recovering");
                        setState(new ReadyState(reason, session));
                    }
                    else if (elapsed == 20) {
                        LOG.error("TIMEOUT waiting for disconnect, interrupt", elapsed);
                        getHost().getConnection().interrupt("FWU RECOVERY TIMEOUT");
                    } else if (elapsed % 5 == 0) {
                        LOG.verbose("still waiting for disconnect");
                    }

                    return null;
            }

            LogHelper.assertFailed("Unexpected enum constant " + event);
            return null;
        }
    }

    /**
     * The idle state; it is the only state that reports not busy and the only one that starts an
     * upgrade.
     */
    private class ReadyState extends UpgradeState {

        /**
         * The base constructor has just restarted the timer, so it is stopped again here; an idle
         * worker receives no ticks.
         */
        public ReadyState(UpgradeSession session) {
            super(session, "READY");
            timer.stopPolling();
        }

        /**
         * Finishes an upgrade attempt: stores the result, cancels any download still held by the
         * finished session, broadcasts the outcome and notifies listeners. The state itself gets a
         * fresh UpgradeSession, so the image and retry count of the old one are dropped while the
         * parameter session is still read here.
         */
        public ReadyState(UpgradeResult result, UpgradeSession session) {
            super(new UpgradeSession(), "READY");
            LOG.infoOrError(result.isSuccess(), "goto READY", result);
            synchronized (sharedState) {
                sharedState.resultCode = result.getCode();
                // Single-bank upgrades keep charsDelivered as it was; only the dual-bank path
                // resets it for the next attempt.
                if (!singleBank) {
                    sharedState.charsDelivered = false;
                }
            }

            // stop a download in progress.
            if (session.downloader != null) {
                session.downloader.cancel();
            }

            final String resultString = result.name();
            LOG.info("goto READY dfuMisses=", session.retryCount);
            // The broadcast carries the result name, the model quality and the retry count of the
            // session that just ended.
            CalibrationBroadcaster.broadcastUpgradeState(context, getHost().getQuality(), resultString, session.retryCount,0);

            timer.stopPolling();

            // Success is reported as 100% flash progress; any other result reports its numeric
            // code as a failure.
            if (result.isSuccess()) {
                notifyFirmwareFlashProgress(100, true);
            } else {
                notifyFirmwareUpgradeFailed(result.getCode());
            }
        }

        @Override
        public boolean isBusy() {
            return false;
        }

        /**
         * Starts a user initiated firmware upgrade, either from the file on disk or by downloading it first.
         */
        @Override
        Integer handleEvent(UpgradeEvent event, Object[] args) {
            switch (event) {

                // Checks battery first, then uses the image file on disk if it exists and
                // downloads it otherwise; the return value goes back to upgradeFirmware.
                case user_upgrade: {

                    BikeModel model = getConnection().getQuality();

                    if (!hasEnoughBattery(model)) {
                        LOG.warn("upgradeFirmware insufficient battery", model);
                        setState(new ReadyState(UpgradeResult.INSUFFICIENT_BATTERY, session));
                        return UpgradeResult.INSUFFICIENT_BATTERY.getCode();
                    }

                    // args[0] is the FirmwareVersion passed to upgradeFirmware; the same File is
                    // used as read source and as download target.
                    final FirmwareVersion availableFirmware = (FirmwareVersion) args[0];

                    final File file = availableFirmware.getFile(context, FirmwareVersion.FileType.BIN);
                    if (file.isFile()) {
                        // readFirmwareFile returns null for unreadable files or files of two bytes
                        // or less, which lands in the FW_FILE_ERROR branch.
                        FirmwareImage flashHelper = readFirmwareFile(file);
                        if (flashHelper != null) {
                            session.image = flashHelper;
                            // notify progress of 100% for download
                            notifyFirmwareDownloadProgress(100, true);
                            // notify the initial flash with progress = 0%
                            notifyFirmwareFlashProgress(0, false);

                            // Single-bank sends start DFU and the image size back to back and
                            // waits for response 20; dual-bank asks the device to enter DFU mode
                            // and waits for response 32, after which it reboots through
                            // RestartingState.
                            if (singleBank) {
                                long pending;
                                synchronized (sharedState) {
                                    pending = flashHelper.data.length;
                                }
                                sendStartDfu( );
                                // Peer and speed fields are sent as zero; only the image length,
                                // without the two checksum bytes, is reported.
                                sendImageSize(pending, 0, 0);
                                setState(new WaitCommandState(20, session));
                            } else {
                                sendGoToDfuMode();
                                setState(new WaitCommandState(32, session));
                            }
                            return UpgradeResult.SUCCESS.getCode();
                        } else {
                            LOG.error("failed to read bytes from", file);
                            setState(new ReadyState(UpgradeResult.FW_FILE_ERROR, session));
                            return 18;
                        }
                    } else {
                        // A missing file triggers a download into the same location; on success
                        // the flow resumes in DownloadingState when download_complete arrives.
                        final String fileRemoteLocation = availableFirmware.getUrl(FirmwareVersion.FileType.BIN);
                        final UpgradeResult result = startDownload(fileRemoteLocation, file, session);
                        if (result.isSuccess()) {
                            setState(new DownloadingState(session));
                        } else {
                            LOG.error("startDownload FAILED", result);
                            setState(new ReadyState(result, session));
                        }
                        return result.getCode();
                    }
                }

                case user_cancel:
                    ignoreEvent(event);
                    return null;

                case device_disconnected:
                    ignoreEvent(event);
                    return null;

                case device_connected:
                    ignoreEvent(event);
                    return null;

                // On the dual-bank path characteristics seen while idle mean the device is sitting
                // in DFU mode, so it is told to exit; single-bank ignores them.
                case dfu_characteristics_received:
                    if (singleBank) {
                        LOG.verbose("handleEvent", event, "recovery mode, ignore");

                    } else {
                        reportUnexpectedEvent(event);
                        sendExitDfu();
                    }
                    return null;

                case download_progress:
                case download_complete:
                case download_failed:
                case command_response_received:
                    reportUnexpectedEvent(event);
                    return null;


                case timer_tick:
                    reportUnexpectedEvent(event);
                    return null;

            }

            LogHelper.assertFailed("Unexpected enum constant " + event);
            return null;
        }
    }

    /**
     * Waits for the FileDownloader callbacks started by ReadyState and, once the file is read,
     * starts the same command sequence as the on-disk path.
     */
    private class DownloadingState extends UpgradeState {

        /**
         * Remembers the last percent forwarded so repeated progress callbacks with the same value
         * cause no extra notifications.
         */
        private int lastDownloadPercent = 0;

        public DownloadingState(UpgradeSession session) {
            super(session, "DOWNLOADING");
        }

        @Override
        Integer handleEvent(UpgradeEvent event, Object[] args) {
            switch (event) {
                case device_connected:
                    reportUnexpectedEvent(event);
                    return null;

                // Losing the connection during the download ends the attempt; ReadyState also
                // cancels the download held by the session.
                case device_disconnected:
                    setState(new ReadyState(UpgradeResult.DISCON_DOWNLOADING, session));
                    return null;

                case command_response_received:
                    reportUnexpectedEvent(event);
                    return null;

                case dfu_characteristics_received:
                    reportUnexpectedEvent(event);
                    sendExitDfu();
                    return null;

                case download_progress: {
                    int percent = (Integer) args[0];
                    if (percent != lastDownloadPercent) {
                        lastDownloadPercent = percent;
                        notifyFirmwareDownloadProgress(percent, false);
                    }
                    return null;
                }

                case download_complete: {
                    final File file1 = (File) args[0];
                    final FirmwareImage flasher = readFirmwareFile(file1);
                    if (flasher != null) {
                        // Clearing the downloader before any later ReadyState means a finished
                        // download is not cancelled again.
                        session.downloader = null;
                        session.image = flasher;
                        // notify progress of 100% for download
                        notifyFirmwareDownloadProgress(100, true);
                        // notify the initial flash with progress = 0%
                        notifyFirmwareFlashProgress(0, false);

                        // Mirrors the branch in ReadyState's user_upgrade: single-bank waits for
                        // response 20, dual-bank for response 32.
                        if (singleBank) {
                            long pending;
                            synchronized (sharedState) {
                                pending = session.image.data.length;
                            }
                            sendStartDfu();
                            sendImageSize(pending, 0, 0);
                            setState(new WaitCommandState(20, session));
                        } else {
                            // enter dfu mode
                            sendGoToDfuMode();
                            // goto next state
                            setState(new WaitCommandState(32, session));
                        }
                    } else {
                        LOG.error("failed to read bytes from", file1);
                        setState(new ReadyState(UpgradeResult.FW_FILE_ERROR, session));
                    }
                    return null;
                }

                case download_failed: {
                    // args[0] is the UpgradeResult chosen by the download listener in
                    // startDownload from the downloader's error type.
                    final UpgradeResult result = (UpgradeResult) args[0];

                    notifyFirmwareUpgradeFailed(result.getCode());

                    setState(new ReadyState(result, session));
                    return null;
                }

                // ReadyState cancels session.downloader; the listener then ignores the CANCELLED
                // failure it may report.
                case user_cancel:
                    // cancel the download
                    setState(new ReadyState(UpgradeResult.CANCEL_DOWNLOADING, session));
                    return null;

                case user_upgrade:
                    return 16;

                case timer_tick:
                    long elapsed = timer.getElapsedSeconds();
                    if (elapsed % 5 == 0) {
                        LOG.info("Still DOWNLOADING...");
                    }
                    return null;

            }

            LogHelper.assertFailed("Unexpected enum constant " + event);
            return null;
        }

    }

    /**
     * Entered after the device accepted the go-to-DFU-mode request; sends a reboot request at once
     * and waits for the resulting disconnect.
     */
    private class RestartingState extends UpgradeState {
        public RestartingState(UpgradeSession session) {
            super(session, "RESTARTING");
            LOG.info("State3_RESTARTING setCharChangeImminent");
            getHost().getConnection().setCharChangeImminent("FWU STARTING");
            LOG.info("State3_RESTARTING sendRebootRequest");
            sendRebootRequest();
        }

        @Override
        Integer handleEvent(UpgradeEvent event, Object[] args) {
            switch (event) {
                case user_upgrade:
                    return 16;

                case device_connected:
                    ignoreEvent(event);
                    return null;

                // The disconnect is the expected outcome of the reboot; the next state waits for
                // the device to come back with DFU characteristics.
                case device_disconnected: {
                    setState(new WaitDfuCharsState(session));
                    return null;
                }

                case command_response_received:
                    reportUnexpectedEvent(event);
                    return null;

                case dfu_characteristics_received:
                    reportUnexpectedEvent(event);
                    return null;

                case download_progress:
                case download_complete:
                case download_failed:
                    reportUnexpectedEvent(event);
                    return null;

                case user_cancel:
                    // A second reboot request is sent on cancel before going idle with
                    // CANCEL_RESTARTING.
                    sendRebootRequest();
                    setState(new ReadyState(UpgradeResult.CANCEL_RESTARTING, session));
                    return null;

                case timer_tick:
                    // Counts from entry: at exactly 20 seconds without a disconnect the connection
                    // is interrupted, and at exactly 60 seconds recovery starts with
                    // DFU_MODE_FAILED.
                    long elapsed = timer.getElapsedSeconds();

                    if (elapsed == 60) {
                        LOG.error("TIMEOUT, recovering");
                        setState(new RecoveringState(UpgradeResult.DFU_MODE_FAILED, session));
                    }
                    else if (elapsed == 20) {
                        LOG.error("TIMEOUT waiting for disconnect, interrupt", elapsed);
                        getHost().getConnection().interrupt("FWU RESTART TIMEOUT");
                    } else if (elapsed % 5 == 0) {
                        LOG.verbose("still waiting for disconnect");
                    }
                    return null;

            }

            LogHelper.assertFailed("Unexpected enum constant " + event);
            return null;
        }
    }

    /**
     * Waits for the rebooted device to reconnect on the dual-bank path and checks whether it came
     * back with DFU characteristics.
     */
    private class WaitDfuCharsState extends UpgradeState {

        public WaitDfuCharsState(UpgradeSession session) {
            super(session, "WAIT_DFU_CHARS");
            if (singleBank) LogHelper.assertFailed("Unexpected wait wahoo char state");
        }

        @Override
        Integer handleEvent(UpgradeEvent event, Object[] args) {
            switch (event) {
                case user_upgrade:
                    return 16;

                case download_progress:
                case download_complete:
                case download_failed:
                case command_response_received:
                    reportUnexpectedEvent(event);
                    return null;

                case device_disconnected:
                    ignoreEvent(event);
                    return null;

                case user_cancel:
                    setState(new RecoveringState(UpgradeResult.CANCEL_WAITING_DFU, session));
                    return null;

                // Characteristics can arrive before the connect event, so they are only recorded
                // here; the decision is made on device_connected.
                case dfu_characteristics_received:
                    synchronized (sharedState) {
                        sharedState.charsDelivered = true;
                    }
                    LOG.info("handleEvent", event, "wait for device_connected");
                    return null;

                // session.image was set before any path reaches this state, so its length is
                // available for the size command.
                case device_connected: {
                    final boolean charsDelivered;
                    final long flashSize;
                    synchronized (sharedState) {
                        charsDelivered = sharedState.charsDelivered;
                        flashSize = session.image.data.length;
                    }
                    LOG.infoOrError(charsDelivered, "dfuCharsDelivered", charsDelivered);
                    // With characteristics present the single-bank start sequence follows;
                    // otherwise the go-to-DFU-mode request is repeated. The counter is incremented
                    // before the test, so retries run for counts 1 to 5 and the sixth miss ends
                    // with DFU_MODE_FAILED.
                    if (charsDelivered) {
                        sendStartDfu( );
                        sendImageSize(flashSize, 0, 0);
                        // goto next state
                        setState(new WaitCommandState(20, session));
                    } else if (++session.retryCount <= 5) {
                        LOG.error("not in DFU mode, restart procedure", session.retryCount);
                        sendGoToDfuMode();
                        setState(new WaitCommandState(32, session));
                    } else {
                        LOG.error("not in DFU mode, max retries reached", session.retryCount);
                        setState(new ReadyState(UpgradeResult.DFU_MODE_FAILED, session));
                    }
                    return null;
                }

                case timer_tick:
                    long elapsed = timer.getElapsedSeconds();
                    if (elapsed % 5 == 0) {
                        LOG.info("Still waiting...");
                    }
                    // Unlike the other states this uses >=, so recovery with DFU_MODE_TIMEOUT
                    // starts on the first tick at or past 60 seconds.
                    if (elapsed >= 60) {
                        LOG.error("TIMEOUT");
                        setState(new RecoveringState(UpgradeResult.DFU_MODE_TIMEOUT, session));
                    }
                    return null;
            }

            LogHelper.assertFailed("Unexpected enum constant " + event);
            return null;
        }

    }

    /**
     * Waits for the response to a command. Command codes: 16 init DFU params, 17 intermediate
     * state after the init packet, 18 receive firmware image, 19 report size, 20 start DFU,
     * 21 validate firmware, 32 go to DFU mode.
     */
    private class WaitCommandState extends UpgradeState {
        /**
         * The response type this state waits for; 17 is never forwarded by onPacket, so that state
         * is left only through a timer tick.
         */
        final int commandCode;

        public WaitCommandState(int commandCode, UpgradeSession session) {
            super(session, "WAIT_COMMAND_RSP-" + commandCode);
            this.commandCode = commandCode;
        }

        @Override
        Integer handleEvent(UpgradeEvent event, Object[] args) {
            switch (event) {
                case user_upgrade:
                    return 16;

                case device_connected:
                    reportUnexpectedEvent(event);
                    return null;

                case dfu_characteristics_received:
                    reportUnexpectedEvent(event);
                    return null;

                case download_progress:
                case download_complete:
                case download_failed:
                    reportUnexpectedEvent(event);
                    return null;

                // Every real command code maps to DISCON_WAITING_RSP; 17 falls into the default
                // branch and only asserts.
                case device_disconnected:
                    switch (commandCode) {
                        case 32:
                        case 20:
                        case 18:
                        case 16:
                        case 19:
                        case 21:
                            setState(new ReadyState(UpgradeResult.DISCON_WAITING_RSP, session));
                            break;
                        default:
                            LogHelper.assertFailed("Unexpected command response");
                            break;
                    }
                    return null;

                // Cancelling while waiting goes through recovery, so the device is reset or
                // rebooted before the worker becomes idle.
                case user_cancel:
                    switch (commandCode) {
                        case 32:
                        case 20:
                        case 18:
                        case 16:
                        case 19:
                        case 21:
                            setState(new RecoveringState(UpgradeResult.CANCEL_WAITING_RSP, session));
                            break;
                        default:
                            LogHelper.assertFailed("Unexpected command response");
                            break;
                    }
                    return null;

                case command_response_received: {
                    final Packet packet = (Packet) args[0];

                    // only the response to the command being waited for is handled
                    if (packet.isType(commandCode)) {

                        switch (commandCode) {
                            case 32:
                                // args[0] is the same object as packet; a positive answer leads to
                                // the reboot in RestartingState, a negative one ends the attempt
                                // without recovery.
                                if (((GoToDfuModePacket) args[0]).isSuccess()) {
                                    setState(new RestartingState(session));
                                } else {
                                    // a NACK has been received, cannot proceed
                                    setState(new ReadyState(UpgradeResult.CMD_GOTODFU_FAILED, session));
                                }
                                break;

                            case 20:
                                final StartDfuPacket response0 = (StartDfuPacket) args[0];
                                if (response0.isSuccess()) {
                                    // After the start-DFU response, sends the init-params start
                                    // command, then one data packet built from fixed byte groups
                                    // and the image checksum, then waits in the intermediate state
                                    // 17.
                                    sendStartInitDfuParams();

                                    final ByteArrayOutputStream b = new ByteArrayOutputStream();
                                    final byte[] mDeadCafe = new byte[]{(byte) 0xFF, (byte) 0xFF};
                                    final byte[] mFinished = new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
                                    final byte[] mInternal = new byte[]{(byte) 0x01, (byte) 0x00};
                                    final byte[] mPadFffe = new byte[]{(byte) 0xFE, (byte) 0xFF};
                                    // Two bytes long, as cut from the end of the file by
                                    // readFirmwareFile, which makes the assembled packet
                                    // 2+2+4+2+2+2 = 14 bytes.
                                    final byte[] mCheckSum = session.image.checksum;

                                    // ByteArrayOutputStream.write(byte[]) is inherited from
                                    // OutputStream and declares IOException, which is why each
                                    // write sits in its own try block.
                                    try {
                                        b.write(mDeadCafe);
                                    } catch (IOException ignore) {
                                    }
                                    try {
                                        b.write(mDeadCafe);
                                    } catch (IOException ignore) {
                                    }
                                    try {
                                        b.write(mFinished);
                                    } catch (IOException ignore) {
                                    }
                                    try {
                                        b.write(mInternal);
                                    } catch (IOException ignore) {
                                    }
                                    try {
                                        b.write(mPadFffe);
                                    } catch (IOException ignore) {
                                    }
                                    try {
                                        b.write(mCheckSum);
                                    } catch (IOException ignore) {
                                    }
                                    final byte[] bytes = b.toByteArray();

                                    sendDfuDataPacket(bytes);
                                    setState(new WaitCommandState(17, session));
                                } else {
                                    // a NACK has been received, cannot proceed
                                    LOG.error("startDfuPacket failed");
                                    setState(new RecoveringState(UpgradeResult.CMD_STARTDFU_FAILED, session));
                                }
                                break;

                            case 18:
                                // A positive answer to the receive-image command after flashing
                                // leads to validation, waited for as response 21.
                                ReceiveImagePacket rxfwPacket = (ReceiveImagePacket) packet;
                                if (rxfwPacket.isSuccess()) {
                                    LOG.info("receiveFirmwarePacket OK");
                                    sendValidateFirmware();
                                    setState(new WaitCommandState(21, session));
                                } else {
                                    LOG.error("receiveFirmwarePacket failed");
                                    setState(new RecoveringState(UpgradeResult.CMD_RECFWIMG_FAILED, session));
                                }
                                break;

                            // Validation success is the only path that reaches RecoveringState
                            // with SUCCESS and so the activate-and-reset command; a CRC error is
                            // reported separately from other validation failures.
                            case 21:
                                ValidateResponse response = (ValidateFirmwarePacket) packet;
                                if (response.isSuccess()) {
                                    setState(new RecoveringState(UpgradeResult.SUCCESS, session));
                                } else {
                                    LOG.error(response);
                                    if (response.getStatus() == ValidateResponse.ValidateStatus.CRC_ERROR) {
                                        setState(new RecoveringState(UpgradeResult.CMD_VALIDATE_CRC_FAILED, session));
                                    } else {
                                        setState(new RecoveringState(UpgradeResult.CMD_VALIDATE_FAILED, session));
                                    }
                                }
                                break;

                            // Acceptance of the init parameters starts the image transfer: the
                            // receive-image command is sent and FlashingState streams the data.
                            case 16:
                                InitDfuParamsPacket response1 = (InitDfuParamsPacket) packet;
                                if (response1.isSuccess()) {
                                    sendReceiveFirmwareImage();
                                    setState(new FlashingState(session));
                                } else {
                                    LOG.error("initDfuParamsPacket failed");
                                    setState(new RecoveringState(UpgradeResult.CMD_INITDFU_FAILED, session));
                                }
                                break;

                            // A size response is only logged; the state is left unchanged until
                            // another event or the timeout.
                            case 19:
                                final ReportSizePacket packet1 = (ReportSizePacket) packet;
                                LOG.error("Unexpected", packet1);
                                break;

                            default:
                                LogHelper.assertFailed("Unexpected command response");
                                break;
                        }

                    } else {
                        reportUnexpectedPacket(packet);
                    }
                    return null;
                }

                case timer_tick:
                    long elapsed = timer.getElapsedSeconds();

                    // The intermediate state has no response to wait for; the first tick whose
                    // elapsed seconds are even sends the init-params end command and switches to
                    // waiting for response 16. The checks below still use this object's code 17,
                    // so they send nothing extra on that tick.
                    if (commandCode == 17) {
                        LOG.info("Waiting in intermediate state");
                        if (elapsed % 2 == 0) {
                            LOG.info("Transitioned from intermediate state");
                            sendEndInitDfuParams();
                            setState(new WaitCommandState(16, session));
                        }
                    }

                    if (elapsed % 5 == 0) {
                        LOG.info("Still WAIT_COMMAND_RSP", commandCode, "...");
                        // While waiting for the receive-image response, the command is resent
                        // every 5 seconds.
                        if (commandCode == 18)
                            sendReceiveFirmwareImage();
                    }

                    // Each real command code turns into its own timeout result through recovery
                    // once 30 seconds have passed since this state was entered.
                    if (elapsed >= 30) {
                        LOG.error("TIMEOUT");
                        switch (commandCode) {
                            case 32:
                                if (!singleBank)
                                    setState(new RecoveringState(UpgradeResult.CMD_GOTODFU_TIMEOUT, session));
                                else LogHelper.assertFailed("FCPR not valid in single bank");
                                break;
                            case 20:
                                setState(new RecoveringState(UpgradeResult.CMD_STARTDFU_TIMEOUT, session));
                                break;
                            case 18:
                                setState(new RecoveringState(UpgradeResult.CMD_RECFWIMG_TIMEOUT, session));
                                break;
                            case 16:
                                setState(new RecoveringState(UpgradeResult.CMD_INITDFU_TIMEOUT, session));
                                break;
                            case 19:
                                setState(new RecoveringState(UpgradeResult.CMD_REPORTSIZE_TIMEOUT, session));
                                break;
                            case 21:
                                setState(new RecoveringState(UpgradeResult.CMD_VALIDATE_TIMEOUT, session));
                                break;
                            default:
                                LogHelper.assertFailed("Unexpected command response");
                                break;
                        }

                    }

                    return null;

            }

            LogHelper.assertFailed("Unexpected enum constant " + event);
            return null;
        }

    }

    /**
     * Streams the image to the device in chunks of at most 20 bytes, one per timer tick, then
     * waits for the receive-image response.
     */
    private class FlashingState extends UpgradeState {

        private int lastPercent;

        public FlashingState(UpgradeSession session) {
            super(session, "FLASHING");

            // need to poll at 8 ms intervals in this state
            LOG.info("setPollTimeMs", 8);
            // The base constructor set 1000 ms just before; this state overrides it to 8 ms until
            // the next state resets it.
            timer.setInterval(8);
        }

        @Override
        Integer handleEvent(UpgradeEvent event, Object[] args) {
            switch (event) {
                case user_upgrade:
                    return 16;

                case device_connected:
                    reportUnexpectedEvent(event);
                    return null;

                case download_progress:
                case download_complete:
                case download_failed:
                    reportUnexpectedEvent(event);
                    return null;

                case device_disconnected:
                    setState(new RecoveringState(UpgradeResult.DISCON_FLASHING, session));
                    return null;

                case user_cancel:
                    setState(new RecoveringState(UpgradeResult.CANCEL_FLASHING, session));
                    return null;

                case dfu_characteristics_received:
                    reportUnexpectedEvent(event);
                    return null;

                case timer_tick:
                    FirmwareImage flashHelper = session.image;

                    if (flashHelper == null) {
                        LOG.error("handleEvent", event, "no flashHelper");
                    } else if (getHost().getConnection().hasPendingCommand(109)) {
                        LOG.verbose("handleEvent wait for DFU_DataPacket send");
                    } else {
                        int remaining = flashHelper.remaining;
                        if (remaining > 0) {
                            // Example: a 45-byte image is sent as 20, 20 and 5 bytes over three
                            // ticks, with offset moving 0 to 20 to 40 to 45 and remaining falling
                            // 45 to 25 to 5 to 0.
                            int sendSize = remaining > 20 ? 20 : remaining;

                            byte[] send_data = Arrays.copyOfRange(flashHelper.data, flashHelper.offset, flashHelper.offset + sendSize);

                            flashHelper.offset += sendSize;
                            flashHelper.remaining -= sendSize;

                            sendDfuDataPacket(send_data);

                            // With the 45-byte image this gives 44, 88 and 100; data holds at
                            // least one byte, so the division is defined.
                            final int percent = flashHelper.offset * 100 / flashHelper.data.length;
                            if (percent != lastPercent) {
                                lastPercent = percent;
                                notifyFirmwareFlashProgress(percent, false);
                            }
                        }

                        // Tested in the same tick as the last send, so the state switches right
                        // after the final chunk without waiting for its completion.
                        if (flashHelper.remaining == 0) {
                            setState(new WaitCommandState(18, session));
                        }
                    }

                    return null;

                case command_response_received: {
                    final Packet packet = (Packet) args[0];
                    // Only negative responses matter while flashing; a failed receive-image or
                    // start-DFU response aborts into recovery with a flash-specific result.
                    switch (packet.getType()) {
                        case 18:
                            if (!((ReceiveImagePacket) packet).isSuccess()) {
                                LOG.error("recieveFirmwareImage failed");
                                setState(new RecoveringState(UpgradeResult.CMD_RECFWIMG_FAILED_FLASH, session));
                            } else {
                                reportUnexpectedPacket(packet);
                            }
                            break;
                        case 20:
                            if (!((StartDfuPacket) packet).isSuccess()) {
                                LOG.error("startDfuPacket failed");
                                setState(new RecoveringState(UpgradeResult.CMD_STARTDFU_FAILED_FLASH, session));
                            } else {
                                reportUnexpectedPacket(packet);
                            }
                            break;
                        default:
                            reportUnexpectedPacket(packet);
                            break;
                    }
                    return null;
                }
            }

            LogHelper.assertFailed("Unexpected enum constant " + event);
            return null;
        }

    }

    /**
     * Base of all states; constructing one logs the state name, sets it as the log prefix and
     * restarts the timer at 1000 ms, so every elapsed-seconds check counts from the moment its
     * state was created.
     */
    private abstract class UpgradeState {
        final UpgradeSession session;

        public UpgradeState(UpgradeSession session, String name) {
            LOG.info("goto", name);
            LOG.withPrefix(name);

            this.session = session;

            timer.restart();
            // and make sure we're polling at a sensible interval
            timer.setInterval(1000);
        }

        abstract Integer handleEvent(UpgradeEvent event, Object[] args);

        /**
         * Overridden only by ReadyState, so isUpgrading is true in every other state.
         */
        public boolean isBusy() {
            return true;
        }

    }

    /**
     * Data carried from state to state for one attempt; the same instance is passed on by every
     * transition except ReadyState with a result, which starts a new one.
     */
    private static class UpgradeSession {
        FileDownloader downloader;
        FirmwareImage image;
        /**
         * Counts go-to-DFU-mode retries in WaitDfuCharsState and is broadcast when the attempt
         * ends.
         */
        int retryCount = 0;
    }

    /*
       The model. To hold the flash image contents.
    */
    private static class FirmwareImage {
        /**
         * Advanced together with remaining by FlashingState, so offset plus remaining stays equal
         * to data.length.
         */
        int offset = 0;

        byte[] data;
        byte[] checksum;
        int remaining;

        FirmwareImage(byte[] data, byte[] checksum) {
            this.data = data;
            this.remaining = data.length;
            this.checksum = checksum;
        }
    }

    private void reportUnexpectedEvent(UpgradeEvent event) {
        LOG.error("Unexpected event", event);
    }

    private void reportUnexpectedPacket(Packet packet) {
        LOG.error("Unexpected packet", packet);
    }

    private FirmwareHost getConnection() {
        return getHost();
    }

    /**
     * All events funnel through here, so only one handler runs at a time; state constructors
     * called inside handlers also run under this lock. Timer ticks are not logged to keep the 8 ms
     * flashing ticks out of the log.
     */
    private Integer dispatchEvent(UpgradeEvent event, Object... args) {
        if (event != UpgradeEvent.timer_tick)
            LOG.verbose("handleEvent", event);

        synchronized (sharedState) {
            return sharedState.state.handleEvent(event, args);
        }
    }

    private void ignoreEvent(UpgradeEvent event) {
        LOG.debug("Ignoring event", event);
    }

    /**
     * @param percentBattery the battery percentage required to proceed with a firmware upgrade.
     *
     * @return true if the firmware upgrade can proceed.
     */
    private boolean isBatteryPercentAbove(int percentBattery) {
        // Missing battery helper or missing value counts as not enough battery, which blocks the
        // upgrade for models that need the check.
        final ConfigSource ambrBatteryStatus = (ConfigSource) getConnection().getHelperFor(SensorMessages.MessageType.BatteryPercent);
        if (ambrBatteryStatus == null) {
            LOG.verbose("isBatteryPercentAbove no cap");
            return false;
        }

        final ConfigSource.ConfigValue data = ambrBatteryStatus.getConfig();
        if (data == null) {
            LOG.verbose("isBatteryPercentAbove no data");
            return false;
        }

        int batteryPercent = data.getValue();

        LOG.verbose("isBatteryPercentAbove actual=" + batteryPercent, "required=" + percentBattery);

        return batteryPercent >= percentBattery;
    }

    /**
     * Checks to see if the battery percentage level is sufficient to proceed with a firmware upgrade of the device.
     *
     * @param model the type of device you want to perform the battery level check.
     *
     * @return true if the device battery percentage is high enough to proceed with a firmware upgrade; other models return true.
     */
    private boolean hasEnoughBattery(BikeModel model) {
        // Only one model needs at least 20% battery; every other model passes without a reading.
        switch (model) {
            case WAHOO_TICKR_FIT:
                return isBatteryPercentAbove(20);

            default:
                return true;
        }
    }

    /*
       Reads the firmware file from disk and splits it into the image data and the trailing
       two checksum bytes.
    */
    private static FirmwareImage readFirmwareFile(File file) {

        LOG.info("readFirmwareData", file);

        byte[] rawdata = ConfigFiles.readBytes(file);

        // Files of two bytes or less are rejected, so an image always has at least one data byte
        // besides the checksum.
        if (rawdata == null || rawdata.length <= 2) {
            LOG.error("readFirmwareData file read failed or file empty");
            return null;
        }

        // Example: a 10-byte file gives checksum bytes from indexes 8 and 9 and an 8-byte image
        // from indexes 0 to 7.
        final int indexChkHi = rawdata.length - 2;
        final int indexChkLo = rawdata.length - 1;

        final byte[] fileChecksum = new byte[]{rawdata[indexChkHi], rawdata[indexChkLo]};
        LOG.info("readFirmwareData CRC", HexUtils.toHex(fileChecksum));

        final byte[] imageData = Arrays.copyOfRange(rawdata, 0, rawdata.length - 2);

        final FirmwareImage flashHelper = new FirmwareImage(imageData, fileChecksum);
        return flashHelper;
    }

    private boolean sendActivateAndReset() {
        LOG.info("sendActivateAndReset");

        // Sent only from RecoveringState after a successful validation.
        var result = executeCommand(57392, DfuCodes.ResetCode.ACTIVATE_AND_RESET.getValue(), 111);
        boolean success = result.isSuccess();
        LOG.verboseOrError(success, "sendActivateAndReset", result);
        return success;
    }

    /**
     * This command is sent multiple times until all FW data is written.
     */
    private boolean sendDfuDataPacket(byte[] bytes) {
        // Each chunk gets the next counter value as an extra command parameter.
        int fcsParam = packetCounter.incrementAndGet();
        var result = executeWriteCommand(57391, bytes, 109, fcsParam);
        boolean success = result.isSuccess();
        LOG.verboseOrError(success, "sendDfuDataPacket", result);
        return success;
    }

    private boolean sendEndInitDfuParams() {
        LOG.info("sendEndInitDfuParams");

        // Same packet builder as sendStartInitDfuParams with argument 1 instead of 0; sent when
        // leaving the intermediate state 17.
        var result = executeWriteCommand(57392, InitDfuParamsPacket.create((byte) 1), 16);
        boolean success = result.isSuccess();
        LOG.verboseOrError(success, "sendEndInitDfuParams", result);
        return success;
    }

    private boolean sendExitDfu() {
        LOG.info("sendExitDfu");

        var result = executeCommand(57392, DfuCodes.ResetCode.RESET_SYSTEM.getValue(), 110);
        boolean success = result.isSuccess();
        LOG.verboseOrError(success, "sendExitDfu", result);
        return success;
    }

    /**
     * This command is sent towards peer to signal to Bootloader to enter DFU
     * process.
     */
    private boolean sendGoToDfuMode() {
        LOG.info("sendGoToDfuModeRequest");

        // Unlike the other senders this one logs no result; callers ignore the returned flag and
        // rely on the response packet or the timeout.
        var result = executeCommand((byte) 0x80, 113);

        return result.isSuccess();
    }

    /**
     * This command is sent towards device, containing the size of the image.
     */
    private boolean sendImageSize(long pending, long peers, long speed) {

        LOG.info("sendImageSize", pending);
        // Packs three 32-bit little-endian fields (peers, speed, pending); the byte casts keep
        // only the low 32 bits. Example: pending 70000 (0x11170) becomes 0x70, 0x11, 0x01, 0x00 in
        // bytes 8 to 11.
        byte[] bytes = new byte[]{

                /* 00: */ (byte) (peers >> 0),
                /* 01: */ (byte) (peers >> 8),
                /* 02: */ (byte) (peers >> 16),
                /* 03: */ (byte) (peers >> 24),

                /* 04: */ (byte) (speed >> 0),
                /* 05: */ (byte) (speed >> 8),
                /* 06: */ (byte) (speed >> 16),
                /* 07: */ (byte) (speed >> 24),

                /* 08: */ (byte) (pending >> 0),
                /* 09: */ (byte) (pending >> 8),
                /* 10: */ (byte) (pending >> 16),
                /* 11: */ (byte) (pending >> 24),

        };

        var result = executeWriteCommand(57391, bytes, 140);
        return result.isSuccess();
    }

    private boolean sendRebootRequest() {
        LOG.info("sendRebootRequest");

        var result = executeCommand((byte) 0x08, 105);
        boolean success = result.isSuccess();
        LOG.verboseOrError(success, "sendRebootRequest", result);
        return success;
    }

    private boolean sendReceiveFirmwareImage() {
        LOG.info("sendReceiveFirmwareImage");

        var result = executeCommand(57392, ReceiveImagePacket.create(), 18);

        boolean success = result.isSuccess();
        LOG.verboseOrError(success, "sendReceiveFirmwareImage", result);
        return success;
    }

    private boolean sendStartDfu() {
        LOG.info("sendStartDFU");

        byte[] payload = StartDfuPacket.create(DfuCodes.RequestOpCode.REQ_OP_CODE_APP);
        var result = executeWriteCommand(57392, payload, 20);

        boolean success = result.isSuccess();
        LOG.verboseOrError(success, "sendStartDFU", result);
        return success;
    }

    private boolean sendStartInitDfuParams() {
        LOG.info("sendStartInitDfuParams");

        final byte[] payload = InitDfuParamsPacket.create((byte) 0);
        var result = executeWriteCommand(57392, payload, 16);
        boolean success = result.isSuccess();
        LOG.verboseOrError(success, "sendStartInitDfuParams", result);
        return success;
    }

    private boolean sendValidateFirmware() {
        LOG.info("sendValidateFirmware");

        var result = executeCommand(57392, ValidateFirmwarePacket.create(), 21);
        boolean success = result.isSuccess();
        LOG.verboseOrError(success, "sendValidateFirmware", result);
        return success;
    }

    private void setState(UpgradeState state) {
        synchronized (sharedState) {
            // Takes the same lock as dispatchEvent, so isUpgrading never sees a state while
            // another thread is replacing it.
            sharedState.state = state;
        }
    }

    private UpgradeResult startDownload(String httpsURL, File downloadFile, final UpgradeSession session) {
        LOG.info("startDownload", httpsURL, downloadFile);

        // The listener turns downloader callbacks into download events dispatched like any other,
        // so they reach whatever state is current when they arrive.
        FileDownloader downloader = new FileDownloader(httpsURL, downloadFile, context, new FileDownloader.FileDownloadListener() {
            @Override
            public void onComplete(FileDownloader downloader, File file) {
                LOG.info("onDownloadComplete", file);
                dispatchEvent(UpgradeEvent.download_complete, file);
            }

            @Override
            public void onProgress(FileDownloader downloader, int i) {
                LOG.info("onDownloadProgressChanged", i);
                dispatchEvent(UpgradeEvent.download_progress, i);
            }

            @Override
            public void onFailed(FileDownloader downloader, UrlDownloader.ErrorType errorType) {
                LOG.info("onDownloadFailed", errorType);
                switch (errorType) {
                    // Cancellation comes from ReadyState cancelling the download, so no event is
                    // dispatched for it.
                    case CANCELLED:
                        break;

                    case CONNECTION_ERROR:
                    case CONNECTION_TIMEOUT:
                        dispatchEvent(UpgradeEvent.download_failed, UpgradeResult.DOWNLOAD_CONNECTION_ERR);
                        break;

                    case SERVER_ERROR:
                        dispatchEvent(UpgradeEvent.download_failed, UpgradeResult.DOWNLOAD_SERVER_ERR);
                        break;

                    default:
                        LogHelper.assertFailed("Unexpected enum constant " + errorType);
                        break;
                }

            }
        });

        // The downloader is stored only if the session holds none, so ReadyState can cancel it
        // later.
        if (session.downloader == null) {
            session.downloader = downloader;
        }

        // Only a failure to start is reported here; later failures arrive through onFailed as
        // download_failed events.
        if (downloader.start().isSuccess()) {
            return UpgradeResult.SUCCESS;
        } else {
            LOG.error("startDownload the request to start download FAILED");
            return UpgradeResult.DOWNLOAD_START_FAILED;
        }
    }

}
