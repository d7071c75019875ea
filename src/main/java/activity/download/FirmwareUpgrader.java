/*
 * Runs a firmware upgrade of a connected device as a state machine. A user request, the
 * downloader's callbacks, the host's connection callbacks, incoming reply packets and a poll timer
 * each become an UpgradeEvent, which is passed to the current UpgradeState while holding one lock
 * on the shared state. A full run goes from READY through an optional DOWNLOADING step and a wait
 * for the go-to-DFU reply, then RESTARTING and WAIT_DFU_CHARS. It then waits for the start and
 * init replies, passes through FLASHING, waits for the receive-image and validate replies, and
 * ends in RECOVERING before returning to READY. Each state's constructor restarts the timer, so
 * elapsed seconds count from entry into that state. Each failure, cancel or timeout becomes an
 * UpgradeResult, and READY reports it.
 */
package activity.download;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.download.FileDownloader;
import app.download.UrlDownloader;
import app.dfu.DfuInitParamsPacket;
import app.dfu.DfuPacket;
import app.dfu.DfuReceiveFirmwarePacket;
import app.dfu.DfuReportReceivedSizePacket;
import app.dfu.DfuStartPacket;
import app.dfu.DfuValidateFirmwarePacket;
import app.firmware.FirmwareVersion;
import app.log.LogHelper;
import app.log.TagLogger;
import app.log2.TaskPoller;
import ble.gatt.CommandResult;
import com.ralrevio.connector.packets.Packet;
import fcpr.packet.GoToDfuModePacket;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import app.calibration.CalibrationBroadcaster;
import app.config.ConfigFiles;
import app.util.HexUtils;

/**
 * Every state below uses the command helpers, host access and notify callbacks inherited from
 * FirmwareControlHelper.
 */
class FirmwareUpgrader extends FirmwareControlHelper {

    private static final TagLogger LOG = new TagLogger("FCP_HelperGen3");

    /**
     * Ticks every 1000 ms by default and only turns each tick into a timer_tick event; the current
     * state decides what the elapsed time means. FlashingState shortens the interval to pace data
     * packets, and each later state's constructor sets it back to 1000 ms.
     */
    private final TaskPoller pollTimer = TaskPoller.create(1000, "FCP_HelperGen4", new Runnable() {
        @Override
        public void run() {
            handleEvent(UpgradeEvent.timer_tick);
        }
    });

    /**
     * Must stay declared after pollTimer. Java runs field initialisers in textual order, and
     * building SharedState constructs the first ReadyState, whose UpgradeState constructor calls
     * pollTimer.restart(); swapping the two fields would hit a null timer.
     */
    private final SharedState shared = new SharedState();
    /**
     * Counts DFU data packets. Each sendDfuDataPacket increments it before the write and passes
     * the new value, so the first packet carries 1. Nothing here resets it, so the numbering
     * continues across upgrades.
     */
    private final AtomicInteger packetCounter = new AtomicInteger(0);
    private final Context context;

    /**
     * the control class for the firmware upgrade process, handles device responses to commands and determines actions to perform any necessary recovery steps
     */
    public FirmwareUpgrader(@NonNull Context ctx, @NonNull FirmwareHost host) {
        // The initial ReadyState already exists once the field initialisers have run, so only the
        // context needs storing here.
        super(host, 57346);
        context = ctx;
    }

    private void unexpectedEvent(@NonNull UpgradeEvent event) {
        LOG.error("Unexpected event", event);
    }

    private void unexpectedPacket(Packet packet) {
        LOG.error("Unexpected packet", packet);
    }


    /**
     * Single entry point for every event. The whole dispatch, including any setState calls and the
     * constructors of new states, runs while holding the monitor on shared. This serialises
     * callers on different threads, and a replaced state never receives another event. The return
     * value is non-null only for user_upgrade. Timer ticks are not logged because they arrive
     * every second, or every few milliseconds while flashing.
     */
    private Integer handleEvent(@NonNull UpgradeEvent event, Object... args) {

        if (event != UpgradeEvent.timer_tick) {
            LOG.verbose("handleEvent", event);
        }
        synchronized (shared) {
            return shared.state.handleEvent(event, args);
        }
    }

    private void ignoreEvent(UpgradeEvent event) {
        LOG.debug("Ignoring event", event);
    }

    // session specific data carried from state to state during one upgrade
    private static class UpgradeSession {
        FirmwareImage image; // the image to be flashed to the device
        int dfuMisses; //the number of times we have been unable to enter DFU mode
        FileDownloader download;

        /**
         * A fresh session is created for the initial READY state and by every result-carrying
         * ReadyState. It then passes unchanged through the other states of one attempt, so the
         * image and dfuMisses survive state changes but not a return to READY.
         */
        UpgradeSession() {
            this.dfuMisses = 0;
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    // the following 3 resources require a thread lock since they can be touched
    // during different phases of the firmware upgrade process
    private class SharedState {
        /**
         * The monitor for the whole machine. handleEvent, setState, isUpgrading and the reads of
         * dfuCharsDelivered all lock it. Java monitors are reentrant, so locking again from inside
         * a handler does not block.
         */
        UpgradeState state;
        Integer resultCode; // resultant error/success code
        /**
         * Set only by WaitDfuCharsState on dfu_characteristics_received, and cleared again by the
         * result-carrying ReadyState constructor. RecoveringState reads it to choose between
         * exiting DFU and a plain reboot.
         */
        boolean dfuCharsDelivered; // a flag for whether or not dfu characteristics have been delivered to this device yet

        SharedState() {
            this.dfuCharsDelivered = false;
            state = new ReadyState(new UpgradeSession());
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    // FirmwareUpgrader Helper methods
    ////////////////////////////////////////////////////////////////////////////////////////
    private static FirmwareImage readFirmwareImage(@NonNull File file) {
        // Splits a firmware file into a payload and the two bytes at its end. The file must hold
        // more than two bytes, so at least one payload byte remains. A null read or a file of 0 to
        // 2 bytes returns null, which callers turn into FW_FILE_ERROR. For example, a 10-byte file
        // gives an 8-byte payload of bytes 0 to 7 and a crc of bytes 8 and 9, kept in file order.
        LOG.info("readFirmwareData", file);
        byte[] data = ConfigFiles.readBytes(file);
        if ((data != null) && (data.length > 2)) {
            // the last two bytes are the crc; however, the fcp is expecting it to be sent first so
            // parse it here and have a separate member to hold it so we can swap the order when
            // sending out the packet
            int image_len = data.length;
            byte[] crc = {data[image_len - 2], data[image_len - 1]};
            LOG.info("readFirmwareData CRC", HexUtils.toHexString(crc));
            data = Arrays.copyOfRange(data, 0, (data.length - 2));

            return new FirmwareImage(data, crc);
        } else {
            LOG.error("readFirmwareData file read failed or file empty");
            return null;
        }
    }

////////////////////////////////////////////////////////////////////////////////////////
    // Firmware Upgrade specific commands - only send if we are in the correct state to do so
////////////////////////////////////////////////////////////////////////////////////////
    private boolean sendActivateAndReset() {
        // Sent only from RecoveringState when the result is SUCCESS. The boolean only reports
        // whether the command was issued; replies to DFU commands arrive later through onPacket.
        LOG.info("sendActivateAndReset");
        CommandResult commandResult = executeCommand(5425, (byte) 5, 108);
        boolean b = commandResult.isSuccess();
        LOG.verboseOrError(b, "sendActivateAndReset", commandResult);
        return b;
    }

    /**
     * Used for the two crc bytes right after the start reply succeeds, and for each chunk of up to
     * 20 bytes while flashing. FlashingState checks hasPendingCommand with the same 109 passed
     * here, so during flashing only one data write is outstanding at a time.
     */
    private boolean sendDfuDataPacket(byte[] payload) {
        int index = packetCounter.incrementAndGet();
        CommandResult commandResult = executeWriteCommand(5426, payload, 109, index);
        boolean b = commandResult.isSuccess();
        LOG.verboseOrError(b, "sendDfuDataPacket", commandResult);
        return b;
    }

    /**
     * Called during recovery when DFU characteristics were delivered, and by READY, DOWNLOADING
     * and RECOVERING when such characteristics arrive outside WAIT_DFU_CHARS.
     */
    private boolean sendExitDfu() {
        LOG.info("sendExitDfu");
        return executeCommand(5425, (byte) 49, 107).isSuccess();
    }

    /**
     * The reply is a type 32 GoToDfuModePacket, which is why every caller moves to
     * WaitCommandState(32) right after this.
     */
    private boolean sendGoToDfuModeRequest() {
        LOG.info("sendGoToDfuModeRequest");
        return executeCommand((byte) -128, 113).isSuccess();
    }

    /**
     * Encodes the low 32 bits of length little-endian, least significant byte first; higher bits
     * are dropped. For example, 74565 (0x012345) becomes the bytes 45 23 01 00. It is sent
     * straight after sendStartDfu, so the start command and the size go out back to back before
     * the type 11 reply is awaited.
     */
    private boolean sendImageSize(long length) {
        LOG.info("sendImageSize", length);
        byte[] buf = new byte[4];
        int pos = 0;
        buf[pos++] = (byte) length;
        length >>= 8;
        buf[pos++] = (byte) length;
        length >>= 8;
        buf[pos++] = (byte) length;
        length >>= 8;
        buf[pos] = (byte) length;

        return executeWriteCommand(5426, buf, 140).isSuccess();
    }

    /**
     * The reply is type 8. The caller follows this with the crc data packet and then waits in
     * WaitCommandState(8).
     */
    private boolean sendInitDfuParams() {
        LOG.info("sendInitDfuParams");
        CommandResult commandResult = executeCommand(5425,
                DfuInitParamsPacket.getOpCode(), 8);
        boolean b = commandResult.isSuccess();
        LOG.verboseOrError(b, "sendEndInitDfuParams", commandResult);
        return b;
    }

    /**
     * Used on entry to RESTARTING, on cancel from RESTARTING, and in RecoveringState when no DFU
     * characteristics were delivered.
     */
    private boolean sendRebootRequest() {
        LOG.info("sendRebootRequest");
        CommandResult commandResult = executeCommand((byte) 8, 105);

        boolean b = commandResult.isSuccess();
        LOG.verboseOrError(b, "sendRebootRequest", commandResult);
        return b;
    }

    /**
     * Sent once when the init params reply succeeds. It is sent again on each tick whose elapsed
     * seconds is a multiple of five while WaitCommandState(9) waits after flashing.
     */
    private boolean sendReceiveFirmwareImage() {
        LOG.info("sendReceiveFirmwareImage");
        CommandResult commandResult = executeCommand(5425,
                DfuReceiveFirmwarePacket.getOpCode(), 9);

        boolean b = commandResult.isSuccess();
        LOG.verboseOrError(b, "sendReceiveFirmwareImage", commandResult);
        return b;
    }

    /**
     * Sent when the device reconnects after DFU characteristics were delivered;
     * WaitCommandState(11) handles its reply.
     */
    private boolean sendStartDfu() {
        LOG.info("sendStartDFU");
        CommandResult commandResult = executeCommand(5425,
                DfuStartPacket.getOpCode(), 11);

        boolean b = commandResult.isSuccess();
        LOG.verboseOrError(b, "sendStartDFU", commandResult);
        return b;
    }

    /**
     * Sent after a successful receive-image reply. WaitCommandState(12) turns its reply into
     * SUCCESS, a CRC failure or a general validation failure.
     */
    private boolean sendValidateFirmware() {
        LOG.info("sendValidateFirmware");
        CommandResult commandResult = executeCommand(5425,
                DfuValidateFirmwarePacket.getOpCode(), 12);

        boolean b = commandResult.isSuccess();
        LOG.verboseOrError(b, "sendValidateFirmware", commandResult);
        return b;
    }

    /**
     * Takes the same monitor as handleEvent, which a handler already holds, so the new state
     * receives the next event. The new state's constructor, including any command it sends, has
     * already run before the swap.
     */
    private void setState(@NonNull UpgradeState newState) {
        synchronized (shared) {
            shared.state = newState;
        }
    }

    /**
     * Registers listener callbacks that feed download_progress, download_complete and
     * download_failed back through handleEvent, where the state current at that moment handles
     * them. Returns SUCCESS only when start() succeeds; otherwise it returns
     * DOWNLOAD_START_FAILED, which ReadyState reports at once.
     */
    private UpgradeResult startDownload(String url, File file, UpgradeSession session) {
        LOG.info("startDownload", url, file);
        FileDownloader download = new FileDownloader(url, file, context, new FileDownloader.FileDownloadListener() {
            @Override
            public void onComplete(FileDownloader downloader, File downloaded) {
                LOG.info("onDownloadComplete", downloaded);
                handleEvent(UpgradeEvent.download_complete, downloaded);
            }

            @Override
            public void onFailed(FileDownloader downloader, UrlDownloader.ErrorType reason) {
                LOG.info("onDownloadFailed", reason);
                // Connection errors and timeouts both map to DOWNLOAD_CONNECTION_ERR. A CANCELLED
                // download raises no event, so the cancel issued on a ReadyState transition does
                // not come back as download_failed.
                switch (reason) {
                    case CONNECTION_ERROR:
                    case CONNECTION_TIMEOUT:
                        handleEvent(UpgradeEvent.download_failed, UpgradeResult.DOWNLOAD_CONNECTION_ERR);
                        return;
                    case SERVER_ERROR:
                        handleEvent(UpgradeEvent.download_failed, UpgradeResult.DOWNLOAD_SERVER_ERR);
                        return;
                    case CANCELLED:
                        break;
                    default:
                        LogHelper.assertFailed("Unexpected enum constant " + reason);
                        break;
                }
            }

            @Override
            public void onProgress(FileDownloader downloader, int percent) {
                LOG.info("onDownloadProgressChanged", percent);
                handleEvent(UpgradeEvent.download_progress, percent);
            }
        });
        // Keeps any downloader already stored; the new one is stored only when the session has
        // none.
        if (session.download == null) {
            session.download = download;
        }
        if (download.start().isSuccess()) {
            return UpgradeResult.SUCCESS;
        }
        LOG.error("startDownload the request to start download FAILED");
        return UpgradeResult.DOWNLOAD_START_FAILED;
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    // State Classes
    ////////////////////////////////////////////////////////////////////////////////////////
    private abstract class UpgradeState {
        /**
         * Base of every state. Each state holds the session of its attempt, and its handleEvent
         * returns a code for user_upgrade and null for every other event.
         */
        final UpgradeSession session;

        /**
         * Tags the log with the state id, then restarts the poll timer and sets it to 1000 ms.
         * Elapsed seconds in every handler therefore count from the creation of this state, and
         * any faster interval left by the previous state is undone.
         */
        public UpgradeState(UpgradeSession session, String id) {
            LOG.info("goto", id);
            LOG.withPrefix(id);

            this.session = session;
            pollTimer.restart();
            pollTimer.setInterval(1000);
        }

        // returns a result code for user_upgrade, null for the other events
        abstract Integer handleEvent(@NonNull UpgradeEvent event, Object[] args);

        /**
         * Every state except ReadyState reports that an upgrade is in progress; isUpgrading reads
         * this under the lock.
         */
        public boolean isInProgress() {
            return true;
        }
    }

    //////////////////////////////////////////////////////////////////////////////
    private class FlashingState extends UpgradeState {
        /**
         * Sends the payload from the tick handler rather than a loop, so other events can be
         * handled between chunks. lastPercent starts at 0, and notifyFirmwareFlashProgress fires
         * only when the whole-number percentage changes.
         */
        private int lastPercent;

        public FlashingState(UpgradeSession session) {
            super(session, "FLASHING");

            LOG.info("setPollTimeMs", POLL_MS_FLASH);
            // With an 8 ms interval and at most one 20-byte chunk per tick, the send rate is
            // capped near 125 chunks, or 2500 bytes, per second.
            pollTimer.setInterval(POLL_MS_FLASH);
        }

        @Override
        @Nullable Integer handleEvent(UpgradeEvent event, Object[] args) {
            switch (event) {
                case timer_tick:
                    FirmwareImage image = session.image;
                    if (image != null) {
                        // A data write still pending under 109 skips the whole tick, so chunks
                        // never queue behind each other.
                        if (getHost().getConnection().hasPendingCommand(109)) {
                            LOG.verbose("handleEvent wait for DFU_DataPacket send");
                        } else {
                            int dataLength = image.remaining;
                            if (dataLength > 0) {
                                // at most 20 bytes per data packet
                                if (dataLength > 20) {
                                    dataLength = 20;
                                }

                                // For example, a 50-byte payload goes out as chunks of 20, 20 and
                                // 10 bytes from offsets 0, 20 and 40; after each send the
                                // percentage is 40, 80 and 100.
                                byte[] buf = Arrays.copyOfRange(image.data, image.offset, image.offset + dataLength);
                                image.offset += dataLength;
                                image.remaining -= dataLength;
                                sendDfuDataPacket(buf);
                                // Integer division rounds down, so 100 is reported only when
                                // offset reaches the payload length.
                                int percent = 100 * image.offset / image.data.length;
                                if (percent != lastPercent) {
                                    lastPercent = percent;
                                    notifyFirmwareFlashProgress(percent, false);
                                }
                            }
                            // Checked on the same tick as the last chunk, so the wait for the type
                            // 9 reply begins at once. The payload is never empty here because
                            // readFirmwareImage always leaves at least one byte.
                            if (image.remaining == 0) {
                                setState(new WaitCommandState(9, session));
                            }
                        }
                    } else {
                        LOG.error("handleEvent", event, "no flashHelper");
                    }
                    return null;

                case command_response_received:
                    Packet rspPacket = (Packet) args[0];
                    switch (rspPacket.getType()) {
                        // Only failed receive-image or start replies change state here; both go to
                        // RECOVERING with the flash-specific results. Any other reply, successful
                        // ones included, is only logged.
                        case 9:
                            DfuReceiveFirmwarePacket receiveFirmwarePacket = (DfuReceiveFirmwarePacket) rspPacket;
                            if (!receiveFirmwarePacket.isSuccess()) {
                                LOG.error("recieveFirmwareImage failed");
                                setState(new RecoveringState(UpgradeResult.CMD_RECFWIMG_FAILED_FLASH, session));
                            } else {
                                unexpectedPacket(rspPacket);
                            }
                            break;
                        case 11:
                            DfuStartPacket startDfuPacket = (DfuStartPacket) rspPacket;
                            if (!startDfuPacket.isSuccess()) {
                                LOG.error("startDfuPacket failed");
                                setState(new RecoveringState(UpgradeResult.CMD_STARTDFU_FAILED_FLASH, session));
                            } else {
                                unexpectedPacket(rspPacket);
                            }
                            break;
                        default:
                            unexpectedPacket(rspPacket);
                            break;
                    }
                    return null;

                case dfu_characteristics_received:
                    unexpectedEvent(event);
                    return null;

                case download_progress:
                case download_complete:
                case download_failed:
                    unexpectedEvent(event);
                    return null;

                case device_connected:
                    unexpectedEvent(event);
                    return null;

                // A dropped link mid-flash goes through RECOVERING rather than straight to READY,
                // so the device first gets an exit-DFU or reboot command.
                case device_disconnected:
                    setState(new RecoveringState(UpgradeResult.DISCON_FLASHING, session));
                    return null;

                case user_cancel:
                    setState(new RecoveringState(UpgradeResult.CANCEL_FLASHING, session));
                    return null;

                // Every state except READY returns 16 for a second upgrade request; only
                // ReadyState starts an upgrade.
                case user_upgrade:
                    return 16;

                default:
                    LogHelper.assertFailed("Unexpected enum constant " + event);
            }

            return null;
        }
    }

    //////////////////////////////////////////////////////////////////////////////
    private class RecoveringState extends UpgradeState {
        /**
         * On entry this state sends one closing command, then waits for the link to drop or come
         * back, or for its timer to run out, before handing the stored result to ReadyState.
         */
        final UpgradeResult result;

        public RecoveringState(UpgradeResult result, UpgradeSession session) {
            super(session, "RECOVERING-" + result);
            this.result = result;

            // if the upgrade was successful, we need to pass a command to activate and then reset
            LOG.info("State6_RECOVERING setCharChangeImminent");
            // Warns the connection that the characteristics are about to change before the closing
            // command is sent, on success and failure alike.
            getHost().getConnection().setCharChangeImminent("FWU COMPLETE");

            if (result.isSuccess()) {
                LOG.info("State6_RECOVERING", result, "sendActivateAndReset");
                sendActivateAndReset();
            } else {
                final boolean b;
                synchronized (shared) {
                    b = shared.dfuCharsDelivered;
                }

                if (b) {
                    LOG.warn("State6_RECOVERING", result, "DFU chars rcvd, sendExitDfu");
                    sendExitDfu();
                } else {
                    LOG.warn("State6_RECOVERING", result, "no DFU chars, sendRebootRequest");
                    sendRebootRequest();
                }
            }
        }

        @Override
        @Nullable Integer handleEvent(UpgradeEvent event, Object[] args) {
            switch (event) {
                case command_response_received:
                    unexpectedEvent(event);
                    return null;

                // A connect or a disconnect both end recovery and report the stored result.
                case device_connected:
                    setState(new ReadyState(result, session));
                    return null;

                // DFU characteristics arriving here trigger another exit-DFU command.
                case dfu_characteristics_received:
                    unexpectedEvent(event);
                    sendExitDfu();
                    return null;

                case device_disconnected:
                    setState(new ReadyState(result, session));
                    return null;

                case download_progress:
                case download_complete:
                case download_failed:
                    unexpectedEvent(event);
                    return null;

                case user_cancel:
                    ignoreEvent(event);
                    return null;

                case timer_tick:
                    final long elapsed = pollTimer.getElapsedSeconds();
                    // These tests use exact equality, so each one acts only on the tick whose
                    // elapsed seconds matches. At 20 s the connection is interrupted, and at 60 s
                    // the state moves to READY with the stored result.
                    if (elapsed == RECOVERING_TIMEOUT_SEC) {
                        LOG.error("TIMEOUT, recovering");
                        setState(new ReadyState(result, session));
                    } else if (elapsed == RECOVERING_INTERRUPT_SEC) {
                        LOG.error("TIMEOUT waiting for disconnect, interrupt", elapsed);
                        getHost().getConnection().interrupt("FWU RECOVERY TIMEOUT");
                    } else if (elapsed % 5 == 0) {
                        LOG.verbose("still waiting for disconnect");
                    }
                    return null;

                case user_upgrade:
                    return 16;

                default:
                    LogHelper.assertFailed("Unexpected enum constant " + event);
            }

            return null;
        }
    }

    //////////////////////////////////////////////////////////////////////////////
    private class ReadyState extends UpgradeState {
        /**
         * The idle state and the only one that starts an upgrade. This constructor ends an
         * attempt: it stores the result code and clears dfuCharsDelivered, cancels the old
         * session's downloader, and broadcasts the result with that session's dfuMisses. It then
         * stops the timer that super just restarted and reports either 100% done or the failure
         * code. The fresh UpgradeSession goes to super, so the inherited field and the parameter
         * differ.
         */
        public ReadyState(UpgradeResult result, UpgradeSession session) {
            // any flash from a previous state is over, report the result and start with a fresh session
            super(new UpgradeSession(), "READY");
            LOG.infoOrError(result.isSuccess(), "goto READY", result);

            synchronized (shared) {
                shared.resultCode = result.getCode();
                shared.dfuCharsDelivered = false;
            }

            // The parameter shadows the inherited field, so this cancels the downloader of the
            // attempt that just ended.
            final FileDownloader download = session.download;
            if (download != null) {
                download.cancel();
            }

            final String reason = result.name();
            LOG.info("goto READY dfuMisses=", session.dfuMisses);
            CalibrationBroadcaster.sendFirmwareUpgradeResult(context, getHost().getQuality(), reason, session.dfuMisses, 0);
            // Stopped after the base constructor restarted it, so READY normally gets no
            // timer_tick; any tick that does arrive is logged as unexpected.
            pollTimer.stopPolling();

            if (result.isSuccess()) {
                notifyFirmwareFlashProgress(100, true);
            } else {
                notifyFirmwareUpgradeFailed(result.getCode());
            }
        }

        /**
         * Used only for the first state built by SharedState, so no result is reported and no
         * notifications go out.
         */
        public ReadyState(UpgradeSession session) {
            super(session, "READY");
            pollTimer.stopPolling();
        }

        @Override
        @Nullable Integer handleEvent(UpgradeEvent event, Object[] args) {
            switch (event) {
                case timer_tick:
                    unexpectedEvent(event);
                    return null;

                case download_progress:
                case download_complete:
                case download_failed:
                    unexpectedEvent(event);
                    return null;

                case device_disconnected:
                    ignoreEvent(event);
                    return null;

                case device_connected:
                    ignoreEvent(event);
                    return null;

                case dfu_characteristics_received:
                    unexpectedEvent(event);
                    sendExitDfu();
                    return null;

                case user_cancel:
                    ignoreEvent(event);
                    return null;

                case command_response_received:
                    unexpectedEvent(event);
                    return null;

                // args[0] must be a FirmwareVersion. A BIN file already on disk is used straight
                // away; otherwise it is downloaded first.
                case user_upgrade: // only this state starts an upgrade
                    FirmwareVersion vcFirmware = (FirmwareVersion) args[0];

                    File file = vcFirmware.getFile(context, FirmwareVersion.FileType.BIN);
                    // An existing file skips DOWNLOADING. It is parsed, download progress is
                    // reported as complete, the go-to-DFU request is sent and the type 32 reply is
                    // awaited. This path returns 0, or 18 when the file cannot be parsed.
                    if (file.isFile()) {
                        FirmwareImage image = readFirmwareImage(file);

                        if (image != null) {
                            session.image = image;
                            notifyFirmwareDownloadProgress(100, true);
                            notifyFirmwareFlashProgress(0, false);
                            sendGoToDfuModeRequest();
                            setState(new WaitCommandState(32, session));
                        } else {
                            LOG.error("failed to read bytes from", file);
                            setState(new ReadyState(UpgradeResult.FW_FILE_ERROR, session));
                            return 18;
                        }
                    } else {
                        final String url = vcFirmware.getUrl(FirmwareVersion.FileType.BIN);

                        // Returns the UpgradeResult code, which is 0 when the download started;
                        // the image is read later in DownloadingState.
                        UpgradeResult result = startDownload(url, file, session);
                        if (result.isSuccess()) {
                            setState(new DownloadingState(session));
                        } else {
                            LOG.error("startDownload FAILED", result);
                            setState(new ReadyState(result, session));
                        }

                        return result.getCode();
                    }
                    return 0;

                default:
                    LogHelper.assertFailed("Unexpected enum constant " + event);
            }

            return null;
        }

        @Override
        public boolean isInProgress() {
            return false;
        }
    }

    /**
     * Waits for the downloader's callbacks; timer ticks here only produce a log line every five
     * seconds.
     */
    private class DownloadingState extends UpgradeState {
        private int downloadPercent = 0;

        public DownloadingState(UpgradeSession session) {
            super(session, "DOWNLOADING");
        }

        @Override
        @Nullable Integer handleEvent(UpgradeEvent event, Object[] args) {
            switch (event) {
                case timer_tick:
                    long elapsed = pollTimer.getElapsedSeconds();
                    if (elapsed % 5 == 0) {
                        LOG.info("Still DOWNLOADING...");
                    }
                    return null;

                case download_progress:
                    final Integer percent = (Integer) args[0];
                    // The Integer is unboxed for the comparison, and progress is reported only
                    // when the value changes.
                    if (percent != downloadPercent) {
                        downloadPercent = percent;
                        notifyFirmwareDownloadProgress(downloadPercent, false);
                    }
                    return null;

                // Follows the same steps as ReadyState's on-disk case. It also clears
                // session.download, so the later READY transition does not cancel a finished
                // download.
                case download_complete:
                    final File file = (File) args[0];
                    final FirmwareImage image = readFirmwareImage(file);
                    if (image != null) {
                        session.download = null;
                        session.image = image;
                        notifyFirmwareDownloadProgress(100, true);
                        notifyFirmwareFlashProgress(0, false);
                        sendGoToDfuModeRequest();
                        setState(new WaitCommandState(32, session));
                    } else {
                        LOG.error("failed to read bytes from", file);
                        setState(new ReadyState(UpgradeResult.FW_FILE_ERROR, session));
                    }
                    return null;

                // args[0] is the UpgradeResult chosen in the download listener.
                case download_failed:
                    final UpgradeResult result = (UpgradeResult) args[0];
                    setState(new ReadyState(result, session));
                    return null;

                case command_response_received:
                    unexpectedEvent(event);
                    return null;

                case dfu_characteristics_received:
                    unexpectedEvent(event);
                    sendExitDfu();
                    return null;

                // A disconnect or cancel here skips RECOVERING, because no DFU command has been
                // sent to the device in this state.
                case device_disconnected:
                    setState(new ReadyState(UpgradeResult.DISCON_DOWNLOADING, session));
                    return null;

                case device_connected:
                    unexpectedEvent(event);
                    return null;

                case user_cancel:
                    setState(new ReadyState(UpgradeResult.CANCEL_DOWNLOADING, session));
                    return null;

                case user_upgrade:
                    return 16;

                default:
                    LogHelper.assertFailed("Unexpected enum constant " + event);
            }

            return null;
        }
    }

    ///////////////////////////////////////////////////////////////////////
    private class RestartingState extends UpgradeState {
        /**
         * Entered after the device accepts go-to-DFU. On entry it warns the connection of a
         * characteristics change and sends a reboot request, then waits for the resulting
         * disconnect.
         */
        public RestartingState(UpgradeSession session) {
            super(session, "RESTARTING");
            LOG.info("State3_RESTARTING setCharChangeImminent");
            getHost().getConnection().setCharChangeImminent("FWU STARTING");

            LOG.info("State3_RESTARTING sendRebootRequest");
            sendRebootRequest();
        }

        @Override
        @Nullable Integer handleEvent(UpgradeEvent event, Object[] args) {
            switch (event) {
                case timer_tick:
                    final long elapsed = pollTimer.getElapsedSeconds();
                    // Uses the same exact-second checks as RECOVERING: an interrupt at 20 s, and
                    // RecoveringState with DFU_MODE_FAILED at 60 s.
                    if (elapsed == RESTARTING_TIMEOUT_SEC) {
                        LOG.error("TIMEOUT, recovering");
                        setState(new RecoveringState(UpgradeResult.DFU_MODE_FAILED, session));
                    } else if (elapsed == RESTARTING_INTERRUPT_SEC) {
                        LOG.error("TIMEOUT waiting for disconnect, interrupt", elapsed);
                        getHost().getConnection().interrupt("FWU RESTART TIMEOUT");
                    } else if (elapsed % 5 == 0) {
                        LOG.verbose("still waiting for disconnect");
                    }
                    return null;

                case command_response_received:
                    unexpectedEvent(event);
                    return null;

                case dfu_characteristics_received:
                    unexpectedEvent(event);
                    return null;

                // The disconnect is the expected outcome of the reboot request; WaitDfuCharsState
                // then waits for the device to come back.
                case device_disconnected:
                    setState(new WaitDfuCharsState(session));
                    return null;

                case device_connected:
                    ignoreEvent(event);
                    return null;

                case download_progress:
                case download_complete:
                case download_failed:
                    unexpectedEvent(event);
                    return null;

                // Cancel sends another reboot and goes straight to READY instead of through
                // RECOVERING.
                case user_cancel:
                    sendRebootRequest();
                    setState(new ReadyState(UpgradeResult.CANCEL_RESTARTING, session));
                    return null;

                case user_upgrade:
                    return 16;

                default:
                    LogHelper.assertFailed("Unexpected enum constant " + event);
            }

            return null;
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////
    private class WaitDfuCharsState extends UpgradeState {
        /**
         * dfu_characteristics_received only sets the shared flag; the decision is made on
         * device_connected. The characteristics must therefore be delivered before the connection
         * is reported, or the reconnect counts as a miss.
         */
        public WaitDfuCharsState(UpgradeSession session) {
            super(session, "WAIT_DFU_CHARS");
        }

        @Override
        @Nullable Integer handleEvent(UpgradeEvent event, Object[] args) {
            switch (event) {
                case timer_tick:
                    long elapsed = pollTimer.getElapsedSeconds();
                    if (elapsed % 5 == 0) {
                        LOG.info("Still waiting...");
                    }
                    // Uses >=, so the timeout fires on the first tick at or beyond
                    // WAIT_FOR_DFU_CHARS_SEC.
                    if (elapsed >= WAIT_FOR_DFU_CHARS_SEC) {
                        LOG.error("TIMEOUT");
                        setState(new RecoveringState(UpgradeResult.DFU_MODE_TIMEOUT, session));
                    }

                    return null;

                case command_response_received:
                    unexpectedEvent(event);
                    return null;

                case dfu_characteristics_received:
                    synchronized (shared) {
                        shared.dfuCharsDelivered = true;
                    }

                    LOG.info("handleEvent", event, "wait for device_connected");
                    return null;

                case device_disconnected:
                    ignoreEvent(event);
                    return null;

                case device_connected:
                    final boolean b;
                    // session.image is set on every path that leads here, since READY and
                    // DOWNLOADING store it before sending go-to-DFU.
                    final long imageSize;
                    synchronized (shared) {
                        b = shared.dfuCharsDelivered;
                        imageSize = session.image.data.length;
                    }

                    LOG.infoOrError(b, "dfuCharsDelivered", b);

                    // With the flag set, the start command and the image size are sent back to
                    // back, and the type 11 reply is awaited.
                    if (b) {
                        sendStartDfu();
                        sendImageSize(imageSize);
                        setState(new WaitCommandState(
                                11, session));
                    } else {
                        // Without the flag, the go-to-DFU cycle is retried. Misses 1 to 5 each
                        // resend the request and wait again in WaitCommandState(32). The sixth
                        // miss, being greater than DFU_MAX_MISSES, ends in READY with
                        // DFU_MODE_FAILED without passing through RECOVERING.
                        session.dfuMisses += 1;
                        if (session.dfuMisses <= DFU_MAX_MISSES) {
                            LOG.error("not in DFU mode, restart procedure", session.dfuMisses);
                            sendGoToDfuModeRequest();
                            setState(new WaitCommandState(
                                    32, session));
                        } else {
                            LOG.error("not in DFU mode, max retries reached", session.dfuMisses);
                            setState(new ReadyState(UpgradeResult.DFU_MODE_FAILED, session));
                        }
                    }
                    return null;

                case download_progress:
                case download_complete:
                case download_failed:
                    unexpectedEvent(event);
                    return null;

                case user_cancel:
                    setState(new RecoveringState(UpgradeResult.CANCEL_WAITING_DFU, session));
                    return null;

                case user_upgrade:
                    return 16;

                default:
                    LogHelper.assertFailed("Unexpected enum constant " + event);
            }

            return null;
        }
    }

    ////////////////////////////////////////////////////////////////////////////////
    private class WaitCommandState extends UpgradeState {
        /**
         * One class waits for all six command replies. packetIndex is the expected packet type,
         * and it selects the next step, the timeout result and the handling of disconnects and
         * cancels.
         */
        final int packetIndex;

        public WaitCommandState(int packetIndex, UpgradeSession session) {
            super(session, "WAIT_COMMAND_RSP-" + packetIndex);
            this.packetIndex = packetIndex;

        }

        @Override
        @Nullable Integer handleEvent(UpgradeEvent event, Object[] args) {
            switch (event) {
                case timer_tick:
                    long elapsed = pollTimer.getElapsedSeconds();

                    // For type 9, the receive-image command is resent whenever elapsed seconds is
                    // a multiple of five, until the device replies or the time limit is reached.
                    if (elapsed % 5 == 0) {
                        LOG.info("Still WAIT_COMMAND_RSP", packetIndex, "...");
                        if (packetIndex == 9) {
                            sendReceiveFirmwareImage();
                        }
                    }
                    // After WAIT_COMMAND_RESPONSE_SEC, each expected type maps to its own timeout
                    // result in RECOVERING. The new state's constructor restarts the timer, so
                    // this fires only once per wait.
                    if (elapsed >= WAIT_COMMAND_RESPONSE_SEC) {
                        LOG.error("TIMEOUT");
                        switch (packetIndex) {
                            case 32:
                                setState(new RecoveringState(UpgradeResult.CMD_GOTODFU_TIMEOUT, session));
                                break;

                            case 10:
                                setState(new RecoveringState(UpgradeResult.CMD_REPORTSIZE_TIMEOUT, session));
                                break;

                            case 8:
                                setState(new RecoveringState(UpgradeResult.CMD_INITDFU_TIMEOUT, session));
                                break;

                            case 9:
                                setState(new RecoveringState(UpgradeResult.CMD_RECFWIMG_TIMEOUT, session));
                                break;

                            case 11:
                                setState(new RecoveringState(UpgradeResult.CMD_STARTDFU_TIMEOUT, session));
                                break;

                            case 12:
                                setState(new RecoveringState(UpgradeResult.CMD_VALIDATE_TIMEOUT, session));
                                break;

                            default:
                                LogHelper.assertFailed("Unexpected command response");
                                break;
                        }
                    }

                    return null;

                case command_response_received:
                    Packet rspPacket = (Packet) args[0];

                    // A reply of any other type is only logged, so a late reply to an earlier
                    // command cannot move the machine on.
                    if (rspPacket.isType(packetIndex)) {
                        switch (packetIndex) {
                            // A refused go-to-DFU request goes straight to READY without any
                            // recovery command.
                            case 32:
                                GoToDfuModePacket goToDfuResponsePacket = (GoToDfuModePacket) rspPacket;

                                if (goToDfuResponsePacket.isSuccess()) {
                                    setState(new RestartingState(session));
                                } else {
                                    setState(new ReadyState(UpgradeResult.CMD_GOTODFU_FAILED, session));
                                }
                                break;

                            case 8:
                                DfuInitParamsPacket initDfuResponsePacket = (DfuInitParamsPacket) rspPacket;

                                // After the init params reply succeeds, the receive-image command
                                // is sent and flashing begins on the next tick, at the interval
                                // set by FlashingState.
                                if (initDfuResponsePacket.isSuccess()) {
                                    sendReceiveFirmwareImage();
                                    setState(new FlashingState(session));
                                } else {
                                    LOG.error("initDfuParamsPacket failed");
                                    setState(new RecoveringState(UpgradeResult.CMD_INITDFU_FAILED, session));
                                }
                                break;

                            case 9:
                                DfuReceiveFirmwarePacket receiveFirmwarePacket = (DfuReceiveFirmwarePacket) rspPacket;
                                if (receiveFirmwarePacket.isSuccess()) {
                                    LOG.info("receiveFirmwarePacket OK");
                                    sendValidateFirmware();
                                    setState(new WaitCommandState(12, session));
                                } else {
                                    LOG.error("receiveFirmwarePacket failed");
                                    setState(new RecoveringState(UpgradeResult.CMD_RECFWIMG_FAILED, session));
                                }
                                break;

                            case 10:
                                DfuReportReceivedSizePacket reportSizePacket = (DfuReportReceivedSizePacket) rspPacket;
                                LOG.info(reportSizePacket);
                                break;

                            // On a successful start reply the init params command goes out first,
                            // then the two crc bytes as the first data packet, and then the type 8
                            // reply is awaited.
                            case 11:
                                DfuStartPacket startPacket = (DfuStartPacket) args[0];
                                if (startPacket.isSuccess()) {
                                    sendInitDfuParams();
                                    byte[] buf = session.image.crc;
                                    sendDfuDataPacket(buf);
                                    setState(new WaitCommandState(8, session));
                                } else {
                                    LOG.error("startDfuPacket failed");
                                    setState(new RecoveringState(UpgradeResult.CMD_STARTDFU_FAILED, session));
                                }
                                break;

                            // A CRC_ERROR response code gets its own result; any other validation
                            // failure becomes CMD_VALIDATE_FAILED.
                            case 12:
                                DfuPacket validateFirmwarePacket = (DfuValidateFirmwarePacket) rspPacket;
                                if (validateFirmwarePacket.isSuccess()) {
                                    // the recovering state sends activate and reset
                                    setState(new RecoveringState(UpgradeResult.SUCCESS, session));
                                } else {
                                    LOG.error(validateFirmwarePacket);
                                    if (validateFirmwarePacket.getRspCode() == DfuPacket.RspCode.CRC_ERROR) {
                                        setState(new RecoveringState(UpgradeResult.CMD_VALIDATE_CRC_FAILED, session));
                                    } else {
                                        setState(new RecoveringState(UpgradeResult.CMD_VALIDATE_FAILED, session));
                                    }
                                }
                                break;

                            default:
                                LogHelper.assertFailed("Unexpected command response");
                                break;
                        }
                    } else {
                        unexpectedPacket(rspPacket);
                    }

                    return null;

                case dfu_characteristics_received:
                    unexpectedEvent(event);
                    return null;

                case download_progress:
                case download_complete:
                case download_failed:
                    unexpectedEvent(event);
                    return null;

                case device_connected:
                    unexpectedEvent(event);
                    return null;

                // A disconnect during any wait goes straight to READY with DISCON_WAITING_RSP,
                // whereas a user cancel during the same wait goes through RECOVERING.
                case device_disconnected:
                    switch (packetIndex) {
                        case 32:
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                            setState(new ReadyState(UpgradeResult.DISCON_WAITING_RSP, session));
                            break;

                        default:
                            LogHelper.assertFailed("Unexpected command response");
                            break;
                    }
                    return null;

                case user_cancel:
                    switch (packetIndex) {
                        case 32:
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                            setState(new RecoveringState(UpgradeResult.CANCEL_WAITING_RSP, session));
                            break;

                        default:
                            LogHelper.assertFailed("Unexpected command response");
                            break;
                    }

                    return null;

                case user_upgrade:
                    return 16;

                default:
                    LogHelper.assertFailed("Unexpected enum constant " + event);
            }

            return null;
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    // Event Handler Methods
    /////////////////////////////////////////////////////////////////////////////////////////
    @Override
    protected void onConnected() {
        // Connection changes from the base helper become events, and each state decides what a
        // connect or disconnect means at that point.
        handleEvent(UpgradeEvent.device_connected);
    }

    @Override
    protected void onNotConnected() {
        LOG.info("onDeviceNotConnected");
        handleEvent(UpgradeEvent.device_disconnected);
    }

    /**
     * Only the six DFU reply types reach the state machine; every other packet type is dropped
     * here.
     */
    @Override
    public void onPacket(Packet packet) {
        switch (packet.getType()) {
            case 8:  // DfuInitParamsPacket
            case 9:  // DfuReceiveFirmwarePacket
            case 10: // DfuReportReceivedSizePacket
            case 11: // DfuStartPacket
            case 12: // DfuValidateFirmwarePacket
            case 32: // GoToDfuModePacket
                LOG.info("processPacket", packet);
                handleEvent(UpgradeEvent.command_response_received, packet);
                break;

            default:
                break;
        }
    }

    /**
     * Only WaitDfuCharsState records this event. READY, DOWNLOADING and RECOVERING answer it with
     * exit-DFU, and the other states just log it.
     */
    public void setDfuCharacteristicsReceived() {
        LOG.info("setDfuCharacteristicsRcvd");
        handleEvent(UpgradeEvent.dfu_characteristics_received);
    }

    /**
     * Returns the current state's code: a start result from READY, or 16 from any other state. The
     * Integer is unboxed, and every state returns a non-null value for user_upgrade.
     */
    public int upgradeFirmware(@NonNull FirmwareVersion firmware) {
        return handleEvent(UpgradeEvent.user_upgrade, firmware);
    }

    /**
     * The effect depends on the state: ignored in READY and RECOVERING, straight to READY from
     * DOWNLOADING and RESTARTING, and through RECOVERING from the other states.
     */
    @Override
    public void cancelFirmwareUpgrade() {
        LOG.info("cancelFirmwareUpgrade");
        handleEvent(UpgradeEvent.user_cancel);
    }

    @Override
    public boolean isUpgrading() {
        synchronized (shared) {
            return shared.state.isInProgress();
        }
    }

    @Override
    protected void clearListeners() {
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    // Private Enums & Constants
    /////////////////////////////////////////////////////////////////////////////////////////

    private static final int DFU_MAX_MISSES = 5;
    /**
     * All limits are in seconds and are compared against the poll timer, which restarts on every
     * state change. Each INTERRUPT value must stay below its TIMEOUT partner, because those states
     * test both with exact equality and the timeout leaves the state first.
     */
    private static final int RESTARTING_TIMEOUT_SEC = 60;
    private static final int RECOVERING_TIMEOUT_SEC = 60;
    private static final int RECOVERING_INTERRUPT_SEC = 20;
    private static final int RESTARTING_INTERRUPT_SEC = 20;
    private static final int WAIT_COMMAND_RESPONSE_SEC = 30;
    private static final int WAIT_FOR_DFU_CHARS_SEC = 60;

    /**
     * In milliseconds, and used only while flashing; every other state runs at 1000 ms.
     */
    private static final int POLL_MS_FLASH = 8;

    /**
     * Callers receive only the code, so several results share one: 2 for disconnects, 17 for
     * cancels, 4 for failed replies and 6 for reply timeouts. The name goes into the log and the
     * broadcast. isSuccess is true only for SUCCESS.
     */
    private enum UpgradeResult {
        SUCCESS(0),
        DISCON_WAITING_RSP(2),
        DISCON_FLASHING(2),
        DISCON_DOWNLOADING(2),
        CANCEL_WAITING_DFU(17),
        CANCEL_WAITING_RSP(17),
        CANCEL_FLASHING(17),
        CANCEL_RESTARTING(17),
        CANCEL_DOWNLOADING(17),
        CMD_GOTODFU_FAILED(4),
        CMD_INITDFU_FAILED(4),
        CMD_STARTDFU_FAILED(4),
        CMD_STARTDFU_FAILED_FLASH(4),
        CMD_VALIDATE_FAILED(4),
        CMD_VALIDATE_CRC_FAILED(4),
        CMD_REPORTSIZE_TIMEOUT(6),
        CMD_RECFWIMG_FAILED(4),
        CMD_RECFWIMG_FAILED_FLASH(4),
        CMD_GOTODFU_TIMEOUT(6),
        CMD_INITDFU_TIMEOUT(6),
        CMD_STARTDFU_TIMEOUT(6),
        CMD_VALIDATE_TIMEOUT(6),
        CMD_RECFWIMG_TIMEOUT(6),
        DFU_MODE_FAILED(5),
        DFU_MODE_TIMEOUT(5),
        FW_FILE_ERROR(11),
        DOWNLOAD_CONNECTION_ERR(7),
        DOWNLOAD_SERVER_ERR(8),
        DOWNLOAD_START_FAILED(7);

        private final int code;

        UpgradeResult(int code) {
            this.code = code;
        }

        int getCode() {
            return code;
        }

        boolean isSuccess() {
            return (this == SUCCESS);
        }
    }

    /**
     * Payloads travel in args: user_upgrade carries a FirmwareVersion, command_response_received a
     * Packet, download_progress an Integer percent, download_complete a File and download_failed
     * an UpgradeResult. The other events carry nothing.
     */
    private enum UpgradeEvent {
        user_upgrade,
        timer_tick,
        command_response_received,
        device_connected,
        device_disconnected,
        download_complete,
        download_progress,
        download_failed,
        dfu_characteristics_received,
        user_cancel
    }

    /**
     * A cursor over the payload. offset plus remaining always equals data.length, because
     * FlashingState moves both by the same amount for each chunk; crc is kept separate and is sent
     * before the payload.
     */
    private static class FirmwareImage {
        byte[] data;
        byte[] crc;
        int offset = 0;
        int remaining;

        FirmwareImage(byte[] data, byte[] crc) {
            this.data = data;
            remaining = data.length;
            this.crc = crc;
        }
    }
}
