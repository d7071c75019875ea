/*
 * Loads a display configuration onto a connected device and keeps the device's page and button
 * state in step with the app. Incoming packets go to onPacket, which caches device settings in a
 * single SharedState under its lock. onPacket also turns transfer responses into events for a
 * small state machine: READY, SENDING_HASH, WAIT_INIT_TRANSFER_RSP, SENDING_DATA,
 * WAIT_END_TRANSFER_RSP. Three pollers drive the timed work: a one-second state timer that raises
 * timeouts, a 200 ms poller that pushes page updates, and an auto-scroll poller. Per-button
 * handlers tell single, double and long presses apart from the raw pressed bits in page-state
 * packets.
 */
package activity.download;

import android.content.Context;

import app.bike.BikeModel;
import app.calibration.CalibrationBroadcaster;
import app.capability.LoadResult;
import app.capability.SensorMessages;
import app.capability.SpeedUnit;
import app.device.DeviceModelPacket;
import app.melraren.AutoPageScrollPacket;
import app.melraren.BacklightPacket;
import app.melraren.ConfigVersionsPacket;
import app.melraren.DateDisplayOptionsPacket;
import app.melraren.DatePacket;
import app.melraren.DcprResponsePacket;
import app.melraren.InvertedPacket;
import app.melraren.NotificationDisplayPacket;
import app.melraren.PageIndexPacket;
import app.melraren.PlaySoundPacket;
import app.melraren.SleepOnDisconnectPacket;
import app.log.LogHelper;
import app.log.TagLogger;
import app.log2.TaskPoller;
import app.packet.PageStatePacket;
import app.page.Page;
import app.transfer.ConfigHashPacket;
import app.transfer.EndTransferPacket;
import app.transfer.InitTransferPacket;
import com.ralrevio.connector.packets.Packet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Every field that more than one thread touches lives in sharedState and is read or written only
 * inside synchronized (sharedState). The state handlers and returnToReady call one another while
 * already holding that monitor, which works because Java monitors are reentrant.
 */
public class RflktHelper extends ControlPointHelper implements SensorMessages {

    /**
     * One tagged logger, shared by the outer class and by ButtonHandler instances.
     */
    private static final TagLogger LOG = new TagLogger("RFLKT_Helper");

    /**
     * Transfer states; READY is the only state in which the state timer is stopped (see setState).
     */
    private enum HelperState {
        READY, SENDING_DATA, SENDING_HASH, WAIT_END_TRANSFER_RSP, WAIT_INIT_TRANSFER_RSP
    }

    /**
     * Inputs to handleEvent: user requests, the one-second timer tick, and one event for each
     * transfer response type that onPacket maps from packet types 84 to 87.
     */
    private enum HelperEvent {
        user_delete_config, user_load_config, timer_tick, config_hash_rsp_rcvd, init_transfer_rsp_rcvd, data_packet_rsp_rcvd, end_transfer_rsp_rcvd
    }

    /**
     * A copy-on-write set, so the main-thread runnables can iterate it while other threads add to
     * it or clear it through clearListeners.
     */
    private final CopyOnWriteArraySet listeners = new CopyOnWriteArraySet();
    /**
     * Holds the cached device settings, the page lists, the transfer progress and the current
     * HelperState; its monitor is the lock for all of them.
     */
    private final SharedState sharedState = new SharedState();
    /**
     * Fires every 1000 ms while the helper is outside READY. Its elapsed time, restarted on each
     * state change and on each data packet, is what the handlers compare against the 10 s timeout.
     */
    private final TaskPoller stateTimer = TaskPoller.create(1000, "RFLKT_Helper.SM", new Runnable() {
        @Override
        public void run() {
            handleEvent(HelperEvent.timer_tick, new Object[0]);
        }
    });
    /**
     * Every 200 ms it first tries the page queue and then the pending updates, and it stops itself
     * as soon as a tick finds nothing to send. The next push therefore needs the poller to be
     * started again.
     */
    private final TaskPoller updateTimer = TaskPoller.create(200, "RFLKT_Helper.UpdateElement", new Runnable() {
        @Override
        public void run() {
            boolean result = sendNextPacketForPageQueue();
            if (!result) {
                result = sendPendingPageUpdates();
            }
            if (!result) {
                RflktHelper.LOG.verbose("onPoll no more element updates. Stop polling");
                RflktHelper.this.updateTimer.stopPolling();
            }
        }
    });
    /**
     * Advances pages from the app side for models that cannot auto-scroll by themselves;
     * setAutoPageScrollDelay sets its interval.
     */
    private final TaskPoller autoScrollTimer = TaskPoller.create(1000, "RFLKT_Helper.AutoScroll", new Runnable() {
        @Override
        public void run() {
            showNextPage();
        }
    });
    /**
     * Used only to pass to CalibrationBroadcaster.sendLoadComplete.
     */
    private final Context context;

    /**
     * Buttons are set up from the host's model at construction; a later device-model packet cannot
     * replace them because initButtons only fills an empty map.
     */
    public RflktHelper(ControlPointHost host, Context context) {
        super(host, 57350);
        this.context = context;
        this.initButtons(host.getQuality());
        this.setState(HelperState.READY);
    }

    /**
     * Each notify method logs first, then posts work to the main thread only when at least one
     * listener is registered, so with no listeners nothing is posted.
     */
    private void notifyAutoPageScrollReceived() {
        LOG.verbose("notifyAutoPageScrollRecieved");
        if (!this.listeners.isEmpty()) {
            MainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Iterator iterator = RflktHelper.this.listeners.iterator();
                    if (iterator.hasNext()) {
                        android.support.v4.media.session.UnimplementedTypeCast.cast(iterator.next());
                        throw null;
                    }
                }
            });
        }

    }

    /**
     * Called from onPacket after the backlight value has been stored in sharedState.
     */
    private void notifyBacklightPercentReceived(final int backlightPercent) {
        LOG.verbose("notifyBacklightPercentReceived", Integer.valueOf(backlightPercent));
        if (!this.listeners.isEmpty()) {
            MainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Iterator iterator = RflktHelper.this.listeners.iterator();
                    if (iterator.hasNext()) {
                        android.support.v4.media.session.UnimplementedTypeCast.cast(iterator.next());
                        throw null;
                    }
                }
            });
        }

    }

    /**
     * Called from ButtonHandler with the button's bit index and a SpeedUnit of SINGLE, DOUBLE or
     * LONG.
     */
    private void notifyButtonPressed(final int index, final SpeedUnit pressType) {
        LOG.verbose("notifyButtonPressed", Integer.valueOf(index), pressType);
        if (!this.listeners.isEmpty()) {
            MainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Iterator iterator = RflktHelper.this.listeners.iterator();
                    if (iterator.hasNext()) {
                        android.support.v4.media.session.UnimplementedTypeCast.cast(iterator.next());
                        throw null;
                    }
                }
            });
        }

    }

    private void notifyColorInvertedReceived(final boolean colorInverted) {
        LOG.verbose("notifyColorInvertedReceived", Boolean.valueOf(colorInverted));
        if (!this.listeners.isEmpty()) {
            MainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Iterator iterator = RflktHelper.this.listeners.iterator();
                    if (iterator.hasNext()) {
                        android.support.v4.media.session.UnimplementedTypeCast.cast(iterator.next());
                        throw null;
                    }
                }
            });
        }

    }

    /**
     * The logged array is the same one stored in sharedState.configVersions by onPacket.
     */
    private void notifyConfigVersionsReceived(final int[] configVersions) {
        LOG.verbose("notifyConfigVersionsReceived", Arrays.toString(configVersions));
        if (!this.listeners.isEmpty()) {
            MainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Iterator iterator = RflktHelper.this.listeners.iterator();
                    if (iterator.hasNext()) {
                        android.support.v4.media.session.UnimplementedTypeCast.cast(iterator.next());
                        Arrays.copyOf(configVersions, configVersions.length);
                        throw null;
                    }
                }
            });
        }

    }

    /**
     * The four values arrive together from one packet and are reported together.
     */
    private void notifyDisplayOptionsReceived(final DateDisplayOptionsPacket.DateFormat dateFormat, final DateDisplayOptionsPacket.TimeFormat timeFormat, final DateDisplayOptionsPacket.DayOfWeek startDayOfWeek, final DateDisplayOptionsPacket.WatchfaceStyle watchfaceStyle) {
        LOG.verbose("notifyDisplayOptionsReceived", dateFormat, timeFormat, startDayOfWeek, watchfaceStyle);
        if (!this.listeners.isEmpty()) {
            MainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Iterator iterator = RflktHelper.this.listeners.iterator();
                    if (iterator.hasNext()) {
                        android.support.v4.media.session.UnimplementedTypeCast.cast(iterator.next());
                        throw null;
                    }
                }
            });
        }

    }

    /**
     * The result is recorded under the lock even when nobody listens, so the last load outcome is
     * always kept. The broadcast through CalibrationBroadcaster is sent only when listeners exist.
     */
    private void notifyLoadComplete(final LoadResult result) {
        LOG.info("notifyLoadComplete", result);
        synchronized (this.sharedState) {
            this.sharedState.loadResult = result;
        }

        if (!this.listeners.isEmpty()) {
            CalibrationBroadcaster.sendLoadComplete(this.context, this.getHost().getQuality(), result);
            MainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (result.isSuccess()) {
                        Iterator iterator = RflktHelper.this.listeners.iterator();
                        if (iterator.hasNext()) {
                            android.support.v4.media.session.UnimplementedTypeCast.cast(iterator.next());
                            throw null;
                        }
                    } else {
                        Iterator iterator = RflktHelper.this.listeners.iterator();
                        if (iterator.hasNext()) {
                            android.support.v4.media.session.UnimplementedTypeCast.cast(iterator.next());
                            throw null;
                        }
                    }
                }
            });
        }

    }

    /**
     * Receives the clamped 0 to 100 value worked out in sendNextDataPacket.
     */
    private void notifyLoadProgressChanged(final int percent) {
        LOG.info("notifyLoadProgressChanged", Integer.valueOf(percent));
        if (!this.listeners.isEmpty()) {
            MainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Iterator iterator = RflktHelper.this.listeners.iterator();
                    if (iterator.hasNext()) {
                        android.support.v4.media.session.UnimplementedTypeCast.cast(iterator.next());
                        throw null;
                    }
                }
            });
        }

    }

    private void notifyNotificationDisplayReceived(final boolean enabled) {
        LOG.verbose("notifyNotificationDisplayReceived", Boolean.valueOf(enabled));
        if (!this.listeners.isEmpty()) {
            MainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Iterator iterator = RflktHelper.this.listeners.iterator();
                    if (iterator.hasNext()) {
                        android.support.v4.media.session.UnimplementedTypeCast.cast(iterator.next());
                        throw null;
                    }
                }
            });
        }

    }

    /**
     * onPacket reaches this from two packet types: type 74 only when the index changes, type 78 on
     * every successful reply.
     */
    private void notifyPageIndexReceived(final int index) {
        LOG.verbose("notifyPageIndexReceived", Integer.valueOf(index));
        if (!this.listeners.isEmpty()) {
            MainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Iterator iterator = RflktHelper.this.listeners.iterator();
                    if (iterator.hasNext()) {
                        android.support.v4.media.session.UnimplementedTypeCast.cast(iterator.next());
                        throw null;
                    }
                }
            });
        }

    }

    // TRUE if a data packet was sent, FALSE if the end transfer packet was sent, null if sending failed
    private Boolean sendNextDataPacket() {
        // Precondition: sharedState.transfer must be set, because encodeDataPacket reads its data
        // and hash arrays.
        LOG.debug("sendNextDataPacket");
        // Twenty bytes matches the size of the scratch buffer in encodeDataPacket, so a full frame
        // always fits.
        ByteBuffer buffer = ByteBuffer.allocate(20);
        // encodeDataPacket fills buffer and reports which kind of frame it built; the same code is
        // passed on to executeWriteCommand.
        int cmd = encodeDataPacket(buffer);
        LOG.debug("sendNextDataPacket sending", cmd);
        switch (cmd) {
            // Code 86 means the data ran out and the end-transfer frame was written; FALSE tells
            // the caller to wait for the end-transfer response.
            case 86:
                if (this.executeWriteCommand(57351, buffer.array(), cmd).isSuccess()) {
                    return Boolean.FALSE;
                }

                LOG.error("sendNextDataPacket failed to send DTCPR_EndTransferPacket");
                return null;
            // Code 116 is a data frame; any other code cannot come from encodeDataPacket, hence
            // the AssertionError.
            case 116:
                if (this.executeWriteCommand(57351, buffer.array(), cmd).isSuccess()) {
                    int percent;
                    synchronized (this.sharedState) {
                        // buffer.position() is the number of bytes encodeDataPacket copied into
                        // this frame, header bytes included.
                        this.sharedState.transfer.bytesSent += buffer.position();
                        // Progress comes from the transfer's own getLength, not from a division
                        // here. It is capped so listeners never see more than 100; for example 104
                        // is reported as 100.
                        percent = this.sharedState.transfer.getLength();
                        if (percent > 100) {
                            percent = 100;
                        }
                    }

                    this.notifyLoadProgressChanged(percent);
                    return Boolean.TRUE;
                }

                LOG.error("sendNextDataPacket failed to send DTCPR_DataPacket");
                return null;
            default:
                throw new AssertionError();
        }
    }

    private boolean sendNextHashPacket() {
        LOG.debug("sendNextHashPacket");
        synchronized (this.sharedState) {
            LogHelper.assertFailed("sendNextHashPacket displayConfiguration null");
            return false;
        }
    }

    // Searches outwards from the current page for the nearest page with a pending update
    private boolean sendNextPacketForPageQueue() {
        // Stays null when no page is ready, or when the page list is empty so that the loop never
        // runs.
        PageUpdate pageForUpdate = null;
        synchronized (this.sharedState) {
            // A negative pageIndex means the device has not yet reported a page; SharedState
            // starts it at -1.
            int currentIndex = this.sharedState.pageIndex;
            int count = this.sharedState.pages.size();
            if (currentIndex < 0) {
                LOG.info("pageIndex unknown using index 0");
                currentIndex = 0;
            } else if (currentIndex >= count) {
                LOG.error("sendNextPacketForPageQueue IndexOutOfBounds pageIndex=", currentIndex, "pageCount=", count);
                currentIndex = count - 1;
            }

            // index holds the backward position from the previous pass, so each pass first
            // rechecks the page last reached going backwards.
            int index = currentIndex;
            // Trace with 5 pages and current index 2. Pass 0 checks 2. Pass 1 checks 3 then 1.
            // Pass 2 checks 4 then 0. Pass 3 checks 0 (forward wraps to 0) then 4 (backward wraps
            // from -1). Pass 4 checks 1 then 3. Every page is therefore reached, nearest first,
            // within count passes.
            for (int i = 0; i < count; ++i) {
                PageUpdate pageUpdate = (PageUpdate) this.sharedState.pages.get(index);
                if (pageUpdate.isReady()) {
                    pageForUpdate = pageUpdate;
                    break;
                }

                // The modulo wraps the forward step past the end; for example (2 + 3) % 5 gives 0.
                pageUpdate = (PageUpdate) this.sharedState.pages.get((currentIndex + i) % count);
                if (pageUpdate.isReady()) {
                    pageForUpdate = pageUpdate;
                    break;
                }

                // Backward step; adding count below wraps negatives, so -1 becomes 4 when count is
                // 5.
                index = currentIndex - i;
                if (index < 0) {
                    index += count;
                }

                pageUpdate = (PageUpdate) this.sharedState.pages.get(index);
                if (pageUpdate.isReady()) {
                    pageForUpdate = pageUpdate;
                    break;
                }
            }
        }

        return this.sendPage(pageForUpdate);
    }

    private boolean sendPage(PageUpdate target) {
        return false;
    }

    /**
     * Frame layout: a leading byte 13, one count byte, then each queued stream's bytes back to
     * back. The count is cast to a byte, so 256 streams would be written as 0.
     */
    private boolean sendPageUpdates(List<ByteArrayOutputStream> packetList) {
        LOG.verbose("sendPageUpdates ", Integer.valueOf(packetList.size()));
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(13);
        stream.write((byte) packetList.size());
        Iterator iterator = packetList.iterator();

        while (iterator.hasNext()) {
            ByteArrayOutputStream s = (ByteArrayOutputStream) iterator.next();

            // If any stream cannot be copied, the whole frame is dropped and nothing is written to
            // the device.
            try {
                stream.write(s.toByteArray());
            } catch (IOException e) {
                LOG.error("sendPageUpdates", e.getMessage());
                return false;
            }
        }

        byte[] packet = stream.toByteArray();
        return this.executeWriteCommand(57351, packet, 87).isSuccess();
    }

    /**
     * Logged with a stack trace so that every caller of this send shows up in the log.
     */
    private boolean sendSetSleepOnDisconnect(boolean sleep) {
        LOG.logStackTrace("sendSetSleepOnDisconnect", Boolean.valueOf(sleep));
        return this.executeWriteCommand(57350, SleepOnDisconnectPacket.buildSetSleepOnDisconnect(sleep), 82).isSuccess();
    }

    /**
     * The compare and set happen under the lock, while logging and timer control happen outside
     * it. Setting the state it already has does nothing, so the state timer is not restarted.
     */
    private void setState(HelperState newState) {
        HelperState oldState = null;
        boolean changed = false;
        synchronized (this.sharedState) {
            oldState = this.sharedState.state;
            if (this.sharedState.state != newState) {
                this.sharedState.state = newState;
                changed = true;
            }
        }

        if (changed) {
            LOG.info("setState", oldState, ">>", newState);
            LOG.withPrefix(newState.toString());
            // Leaving READY restarts the state timer, so each state's 10 s timeout counts from the
            // moment it was entered.
            if (newState == HelperState.READY) {
                this.stateTimer.stopPolling();
            } else {
                this.stateTimer.restart();
            }
        }

    }

    /**
     * Returns true only when at least one packet was collected and handed to sendPageUpdates; the
     * update poller stops on false.
     */
    private boolean sendPendingPageUpdates() {
        List packetList = new ArrayList();
        synchronized (this.sharedState) {
            if (!this.sharedState.pendingUpdates.isEmpty()) {
                android.support.v4.media.session.UnimplementedTypeCast.cast(this.sharedState.pendingUpdates.peek());
                throw null;
            }
        }

        if (packetList.size() > 0) {
            LOG.verbose("SendPageUpdates sending", Integer.valueOf(packetList.size()));
            this.sendPageUpdates(packetList);
            return true;
        } else {
            LOG.warn("SendPageUpdates nothing to send");
            return false;
        }
    }

    // Writes the next transfer packet into the given buffer and returns its command code
    private int encodeDataPacket(ByteBuffer packet) {
        // Precondition: sharedState.transfer is non-null; the whole encode runs under the lock, so
        // both offsets advance together.
        int cmd;
        synchronized (this.sharedState) {
            // Frames send the whole hash first and the data after it; hashOffset and dataOffset
            // record how far each has gone.
            byte[] data = this.sharedState.transfer.data;
            byte[] hash = this.sharedState.transfer.hash;
            // A local 20-byte scratch buffer. Data frames are built here and only copied into the
            // caller's buffer at the end, while the end-transfer frame is written straight into
            // packet.
            ByteBuffer buffer = ByteBuffer.allocate(20);
            // Zero or fewer bytes left means the data is finished, and the end-transfer frame is
            // built instead.
            int bytesLeft = data.length - this.sharedState.transfer.dataOffset;
            if (bytesLeft > 0) {
                LOG.debug("encodeDataPacket. bytesLeft=" + bytesLeft);
                // With both offsets at zero this is the first frame of a transfer, so the sequence
                // number starts again from 0.
                if (this.sharedState.transfer.dataOffset == 0 && this.sharedState.transfer.hashOffset == 0) {
                    this.sharedState.transfer.packetSeq = 0;
                }

                // Two header bytes, a constant 5 and the sequence number, leave 18 bytes of
                // payload. The sequence is cast to a byte, so it wraps after 255.
                buffer.put((byte) 5);
                buffer.put((byte) this.sharedState.transfer.packetSeq++);
                // Hash bytes go first. With a 20-byte hash and 100 data bytes, frame 1 carries 18
                // hash bytes, frame 2 carries 2 hash and 16 data bytes, and later frames carry 18
                // data bytes each.
                if (this.sharedState.transfer.hashOffset < hash.length) {
                    LOG.debug("encode hash packet");
                    int hashLength = Math.min(18, hash.length - this.sharedState.transfer.hashOffset);

                    for (int i = 0; i < hashLength; ++i) {
                        buffer.put(hash[this.sharedState.transfer.hashOffset + i]);
                    }

                    this.sharedState.transfer.hashOffset += hashLength;
                }

                // Whatever room the hash did not use in this frame is filled with data, up to the
                // bytes left.
                int remaining = buffer.remaining();
                if (remaining > 0) {
                    int dataLength = Math.min(remaining, bytesLeft);

                    for (int j = 0; j < dataLength; ++j) {
                        buffer.put(data[this.sharedState.transfer.dataOffset + j]);
                    }

                    this.sharedState.transfer.dataOffset += dataLength;
                }

                // 116 marks a data frame for sendNextDataPacket and executeWriteCommand.
                cmd = 116;
            } else {
                LOG.debug("encodeDataPacket no bytes left");
                // The end frame is built from the transfer's configId and written directly into
                // packet, so the scratch buffer stays empty.
                byte[] endTransfer = EndTransferPacket.buildEndTransfer(this.sharedState.transfer.configId);

                for (byte b : endTransfer) {
                    packet.put(b);
                }

                // 86 matches the packet type that onPacket later turns into end_transfer_rsp_rcvd.
                cmd = 86;
            }

            // ByteBuffer.allocate always gives a backing array, so this copies the scratch bytes
            // up to their position. After an end frame the position is 0 and nothing is added.
            if (buffer.hasArray()) {
                int position = buffer.position();
                for (int i = 0; i < position; ++i) {
                    packet.put(buffer.get(i));
                }
            }
        }

        return cmd;
    }

    /**
     * Used by handleEvent to pick a handler and by the handlers' log lines.
     */
    private HelperState getState() {
        synchronized (this.sharedState) {
            return this.sharedState.state;
        }
    }

    /**
     * Ends any load. It drops the transfer, reports the result, and switches to READY, which stops
     * the state timer. Then it gives up exclusive mode under the tag "RFLKT_Helper". Listeners
     * hear the result before the state changes.
     */
    private void returnToReady(final LoadResult result, String message) {
        LOG.debugOrError(Boolean.valueOf(result.isSuccess()), "goto_READY", result, message);
        synchronized (this.sharedState) {
            this.sharedState.transfer = null;
        }

        this.notifyLoadComplete(result);
        this.setState(HelperState.READY);
        LOG.info("releaseExclusiveMode");
        this.releaseExclusiveMode("RFLKT_Helper");
    }

    /**
     * Reads the state once and sends the event to that state's handler. Only READY answering a
     * delete, or a busy state answering a user request, return a non-null LoadResult; every other
     * path returns null.
     */
    private LoadResult handleEvent(HelperEvent event, Object... payload) {
        LoadResult result = null;
        HelperState state = this.getState();
        // Timer ticks come every second while a transfer is running, so they are left out of the
        // verbose log.
        if (event != HelperEvent.timer_tick) {
            LOG.verbose("handleEvent", event, "in", state);
        }

        switch (state) {
            case READY:
                result = this.handleReadyEvent(event, payload);
                break;
            case SENDING_HASH:
                result = this.handleSendingHashEvent(event, payload);
                break;
            case WAIT_INIT_TRANSFER_RSP:
                result = this.handleWaitInitTransferEvent(event, payload);
                break;
            case SENDING_DATA:
                result = this.handleSendingDataEvent(event);
                break;
            case WAIT_END_TRANSFER_RSP:
                result = this.handleWaitEndTransferEvent(event);
                break;
            default:
                throw new AssertionError("Unexpected enum constant " + state);
        }

        return result;
    }

    /**
     * In READY only the user events do anything; response or timer events here are logged as
     * errors and ignored.
     */
    private LoadResult handleReadyEvent(HelperEvent event, Object[] payload) {
        synchronized (this.sharedState) {
            switch (event) {
                // Deleting clears the cached pages and the transfer before the command goes out.
                // The result is SUCCESS or CONNECTION_ERROR, depending only on whether the write
                // succeeded.
                case user_delete_config:
                    this.sharedState.pages.clear();
                    this.sharedState.transfer = null;
                    return this.executeCommand(57351, (byte) 12, 114).isSuccess() ? LoadResult.SUCCESS : LoadResult.CONNECTION_ERROR;
                case user_load_config:
                    android.support.v4.media.session.UnimplementedTypeCast.cast(payload[0]);
                    throw new AssertionError();
                // The state timer is stopped in READY, so a tick here means one was already queued
                // when the state changed.
                case timer_tick:
                case config_hash_rsp_rcvd:
                case init_transfer_rsp_rcvd:
                case data_packet_rsp_rcvd:
                case end_transfer_rsp_rcvd:
                    LOG.error("Unexpected event", event, "in state", this.getState());
                    return null;
                default:
                    throw new AssertionError("Unexpected enum constant " + event);
            }
        }
    }

    /**
     * Each data-packet acknowledgement (packet type 87) triggers the next frame, so only one frame
     * is in flight at a time.
     */
    private LoadResult handleSendingDataEvent(HelperEvent event) {
        synchronized (this.sharedState) {
            switch (event) {
                case user_delete_config:
                    // Requests made during a transfer are refused and leave the transfer running.
                    return LoadResult.LOAD_ALREADY_IN_PROGRESS;
                case user_load_config:
                    return LoadResult.LOAD_ALREADY_IN_PROGRESS;
                case timer_tick:
                    // Elapsed time since the last restart. Because a restart happens on every
                    // acknowledged frame, the 10 s limit applies to each single response and not
                    // to the whole load.
                    long timeoutS = this.stateTimer.getElapsedMillis();
                    // Logs only when the elapsed millis is an exact multiple of 5000.
                    if (timeoutS % 5000L == 0L) {
                        LOG.info("Still ", this.getState());
                    }

                    // At 10000 ms or more without a response the load ends with TIMEOUT, and the
                    // helper goes back to READY.
                    if (timeoutS >= 10000L) {
                        this.returnToReady(LoadResult.TIMEOUT, "data packet response timout");
                    }

                    return null;
                case config_hash_rsp_rcvd:
                case init_transfer_rsp_rcvd:
                case end_transfer_rsp_rcvd:
                    LOG.error("Unexpected event", event, "in state", this.getState());
                    return null;
                // TRUE means another data frame went out; FALSE means the end frame went out and
                // the helper now waits for its reply; null means the write failed and the load
                // ends with CONNECTION_ERROR.
                case data_packet_rsp_rcvd:
                    Boolean hasMore = this.sendNextDataPacket();
                    if (hasMore != null) {
                        if (hasMore) {
                            this.stateTimer.restart();
                        } else {
                            this.setState(HelperState.WAIT_END_TRANSFER_RSP);
                        }
                    } else {
                        this.returnToReady(LoadResult.CONNECTION_ERROR, "sendNextDataPacket FAILED");
                    }

                    return null;
                default:
                    throw new AssertionError("Unexpected enum constant " + event);
            }
        }
    }

    /**
     * Handles replies to hash frames: a match ends the load early with SUCCESS, and a mismatch
     * starts a full data transfer.
     */
    private LoadResult handleSendingHashEvent(HelperEvent event, Object[] payload) {
        synchronized (this.sharedState) {
            switch (event) {
                case user_delete_config:
                    return LoadResult.LOAD_ALREADY_IN_PROGRESS;
                case user_load_config:
                    return LoadResult.LOAD_ALREADY_IN_PROGRESS;
                case timer_tick:
                    long timeoutS = this.stateTimer.getElapsedMillis();
                    if (timeoutS % 5000L == 0L) {
                        LOG.info("Still ", this.getState());
                    }

                    if (timeoutS >= 10000L) {
                        this.returnToReady(LoadResult.TIMEOUT, "hash packet response timout");
                    }

                    return null;
                // payload[0] must be the ConfigHashPacket that onPacket passes with this event.
                case config_hash_rsp_rcvd:
                    ConfigHashPacket packet = (ConfigHashPacket) payload[0];
                    if (packet.isSuccess()) {
                        LOG.debug("DTCPR_ConfigHashPacket OK");
                        // The device has accepted every hash byte, so it already holds this
                        // configuration. The load finishes with SUCCESS, and then the page index
                        // is asked for again and sleep-on-disconnect is turned off.
                        if (this.sharedState.transfer.hashOffset == this.sharedState.transfer.hash.length) {
                            this.returnToReady(LoadResult.SUCCESS, "Hash check match");
                            this.requestPageIndex();
                            this.sendSetSleepOnDisconnect(false);
                        } else {
                            this.sendNextHashPacket();
                        }
                    } else {
                        // On a mismatch both offsets go back to zero, so the next encode restarts
                        // the sequence and sends the hash again in front of the data.
                        LOG.debug("DTCPR_ConfigHashPacket NOK");
                        this.sharedState.transfer.dataOffset = 0;
                        this.sharedState.transfer.hashOffset = 0;
                        // The result of this write is not checked. If no init response arrives,
                        // the 10 s timeout in the next state ends the load.
                        this.executeWriteCommand(57351, InitTransferPacket.buildInitTransfer(this.sharedState.transfer.data), 85);
                        this.setState(HelperState.WAIT_INIT_TRANSFER_RSP);
                    }

                    return null;
                case init_transfer_rsp_rcvd:
                case data_packet_rsp_rcvd:
                case end_transfer_rsp_rcvd:
                    LOG.error("Unexpected event", event, "in state", this.getState());
                    return null;
                default:
                    throw new AssertionError("Unexpected enum constant " + event);
            }
        }
    }

    /**
     * The last step: the end-transfer reply (packet type 86) completes the load.
     */
    private LoadResult handleWaitEndTransferEvent(HelperEvent event) {
        synchronized (this.sharedState) {
            switch (event) {
                case user_delete_config:
                    return LoadResult.LOAD_ALREADY_IN_PROGRESS;
                case user_load_config:
                    return LoadResult.LOAD_ALREADY_IN_PROGRESS;
                case timer_tick:
                    long timeoutS = this.stateTimer.getElapsedMillis();
                    if (timeoutS % 5000L == 0L) {
                        LOG.info("Still ", this.getState());
                    }

                    if (timeoutS >= 10000L) {
                        this.returnToReady(LoadResult.TIMEOUT, "end transfer response timout");
                    }

                    return null;
                case config_hash_rsp_rcvd:
                case init_transfer_rsp_rcvd:
                case data_packet_rsp_rcvd:
                    LOG.error("Unexpected event", event, "in state", this.getState());
                    return null;
                // Follow-up requests are sent only after returnToReady, so they go out once
                // exclusive mode has been released.
                case end_transfer_rsp_rcvd:
                    this.returnToReady(LoadResult.SUCCESS, "Transfer complete");
                    this.requestPageIndex();
                    this.sendSetSleepOnDisconnect(false);
                    return null;
                default:
                    throw new AssertionError("Unexpected enum constant " + event);
            }
        }
    }

    /**
     * Waits for the device to accept the start of a transfer before any data frame is sent.
     */
    private LoadResult handleWaitInitTransferEvent(HelperEvent event, Object[] payload) {
        synchronized (this.sharedState) {
            switch (event) {
                case user_delete_config:
                    return LoadResult.LOAD_ALREADY_IN_PROGRESS;
                case user_load_config:
                    return LoadResult.LOAD_ALREADY_IN_PROGRESS;
                case timer_tick:
                    long timeoutS = this.stateTimer.getElapsedMillis();
                    if (timeoutS % 5000L == 0L) {
                        LOG.info("Still ", this.getState());
                    }

                    if (timeoutS >= 10000L) {
                        this.returnToReady(LoadResult.TIMEOUT, "init transfer response timout");
                    }

                    return null;
                case config_hash_rsp_rcvd:
                case data_packet_rsp_rcvd:
                case end_transfer_rsp_rcvd:
                    LOG.error("Unexpected event", event, "in state", this.getState());
                    return null;
                // payload[0] must be the InitTransferPacket passed by onPacket.
                case init_transfer_rsp_rcvd:
                    InitTransferPacket initRsp = (InitTransferPacket) payload[0];
                    if (initRsp.isSuccess()) {
                        // The offsets were reset before the init request, so the first encode must
                        // produce a data frame. The transfer data therefore has to be non-empty,
                        // or the AssertionError below is thrown.
                        Boolean hasMore = this.sendNextDataPacket();
                        if (hasMore != null) {
                            if (!hasMore) {
                                throw new AssertionError("Only data packet should have been sent");
                            }

                            this.setState(HelperState.SENDING_DATA);
                        } else {
                            this.returnToReady(LoadResult.CONNECTION_ERROR, "sendNextDataPacket FAILED");
                        }
                    } else {
                        // The device refused the transfer, so the load ends with DEVICE_ERROR and
                        // no data is sent.
                        this.returnToReady(LoadResult.DEVICE_ERROR, "DTCPR_InitDataTransferPacket FAILED");
                    }

                    return null;
                default:
                    throw new AssertionError("Unexpected enum constant " + event);
            }
        }
    }

    /**
     * Fills the button map only while it is empty, so the first model seen decides the buttons.
     * Keys are the bit values 1, 2, 4, 8 (and 16), which are also the indexes passed to
     * isButtonPressed.
     */
    private void initButtons(BikeModel model) {
        synchronized (this.sharedState) {
            if (this.sharedState.buttons.size() == 0) {
                // This pair of models gets four buttons whose raw bit is inverted (activeHigh
                // false), and auto-scroll is marked as unsupported.
                if (model == BikeModel.WAHOO_RFLKT || model == BikeModel.WAHOO_RFLKT_PLUS) {
                    LOG.info("initButtons", model);
                    this.sharedState.buttons.put(Integer.valueOf(1), new ButtonHandler(1, false));
                    this.sharedState.buttons.put(Integer.valueOf(2), new ButtonHandler(2, false));
                    this.sharedState.buttons.put(Integer.valueOf(4), new ButtonHandler(4, false));
                    this.sharedState.buttons.put(Integer.valueOf(8), new ButtonHandler(8, false));
                    this.sharedState.autoScrollSupported = false;
                } else if (model != BikeModel.MAGELLAN_ECHO && model != BikeModel.MAGELLAN_BOISE) {
                    // This model gets four buttons whose raw bit is used as it is (activeHigh
                    // true), and auto-scroll is marked as supported.
                    if (model == BikeModel.TIMEX_M054) {
                        LOG.info("initButtons", model);
                        this.sharedState.buttons.put(Integer.valueOf(1), new ButtonHandler(1, true));
                        this.sharedState.buttons.put(Integer.valueOf(2), new ButtonHandler(2, true));
                        this.sharedState.buttons.put(Integer.valueOf(4), new ButtonHandler(4, true));
                        this.sharedState.buttons.put(Integer.valueOf(8), new ButtonHandler(8, true));
                        this.sharedState.autoScrollSupported = true;
                    } else {
                        // An unknown model gets no buttons, so later page-state packets update
                        // nothing until initButtons runs with a known model.
                        LOG.error("initButtons unexpected display device", model);
                    }
                } else {
                    // The remaining two models get a fifth button (16), and auto-scroll is marked
                    // as supported.
                    LOG.info("initButtons", model);
                    this.sharedState.buttons.put(Integer.valueOf(1), new ButtonHandler(1, false));
                    this.sharedState.buttons.put(Integer.valueOf(2), new ButtonHandler(2, false));
                    this.sharedState.buttons.put(Integer.valueOf(4), new ButtonHandler(4, false));
                    this.sharedState.buttons.put(Integer.valueOf(8), new ButtonHandler(8, false));
                    this.sharedState.buttons.put(Integer.valueOf(16), new ButtonHandler(16, false));
                    this.sharedState.autoScrollSupported = true;
                }
            }

        }
    }

    /**
     * The delay must be 0 to 65535 ms, or IllegalArgumentException is thrown before anything is
     * stored.
     */
    public boolean setAutoPageScrollDelay(int delayMs) {
        if (delayMs >= 0 && delayMs <= '\uffff') {
            boolean autoScrollSupported;
            // Support is decided from the host's model here, separately from the
            // autoScrollSupported flag that initButtons sets.
            switch (this.getHost().getQuality()) {
                case MAGELLAN_BOISE:
                case MAGELLAN_ECHO:
                case TIMEX_M054:
                    autoScrollSupported = true;
                    break;
                default:
                    autoScrollSupported = false;
            }

            // Stored before sending, so onConnected can apply the same delay again after a
            // reconnect.
            synchronized (this.sharedState) {
                this.sharedState.autoScrollDelay = delayMs;
            }

            LOG.info("sendSetAutoPageScrollDelay autoScrollSupported", autoScrollSupported, delayMs);
            // Supported models scroll by themselves; the result is whether the write succeeded.
            if (autoScrollSupported) {
                return this.executeWriteCommand(57350, AutoPageScrollPacket.buildSetAutoPageScroll(delayMs), 81).isSuccess();
            } else if (delayMs == 0) {
                this.autoScrollTimer.stopPolling();
                return true;
            } else {
                // The device cannot scroll by itself, so pages are advanced from here
                this.autoScrollTimer.setInterval(delayMs);
                // With a delay of 3000, for example, showNextPage runs every 3000 ms until the
                // delay is set to 0 or the device disconnects.
                this.autoScrollTimer.restart(false);
                return true;
            }
        } else {
            throw new IllegalArgumentException("delayMs must be between 0 and 0xFFFF");
        }
    }

    /**
     * Sends the given calendar's date to the device; onConnected passes the current time.
     */
    public boolean setDate(Calendar cal) {
        LOG.debug("sendSetDate", cal);
        return this.executeWriteCommand(57350, DatePacket.buildSetDate(cal), 77).isSuccess();
    }

    public boolean showNextPage() {
        this.getPage();
        LOG.error("sendShowNextPage getPage() returned null");
        return false;
    }

    /**
     * Stops the update poller before resetting the pages, so no tick runs in the middle of the
     * reset; each PageUpdate decides for itself what reset clears.
     */
    public void clearUpdateQueue() {
        LOG.info("clearUpdateQueue");
        this.updateTimer.stopPolling();
        synchronized (this.sharedState) {
            Iterator iterator = this.sharedState.pages.iterator();

            while (iterator.hasNext()) {
                PageUpdate page = (PageUpdate) iterator.next();
                page.reset();
            }

        }
    }

    /**
     * Returns the last value given to setAutoPageScrollDelay, or 0 if none was given.
     */
    public int getAutoPageScrollDelay() {
        synchronized (this.sharedState) {
            return this.sharedState.autoScrollDelay;
        }
    }

    public Page getPage() {
        synchronized (this.sharedState) {
            return null;
        }
    }

    /**
     * On every connection it registers the capability, asks for the config versions, sets the
     * clock, asks for the current page, and sets up scrolling again with the stored delay.
     */
    @Override
    protected void onConnected() {
        super.onConnected();
        this.registerCapability(MessageType.Rflkt);
        this.requestConfigVersions();
        this.setDate(Calendar.getInstance());
        this.requestPageIndex();
        this.setAutoPageScrollDelay(this.getAutoPageScrollDelay());
    }

    /**
     * The reply arrives as packet type 80 and is stored in sharedState.configVersions.
     */
    public boolean requestConfigVersions() {
        LOG.debug("sendGetConfigVersions");
        return this.executeWriteCommand(57350, ConfigVersionsPacket.buildGetConfigVersions(), 80).isSuccess();
    }

    /**
     * The reply arrives as packet type 78, which updates sharedState.pageIndex and always notifies
     * listeners.
     */
    public boolean requestPageIndex() {
        LOG.debug("sendGetPageIndex");
        return this.executeWriteCommand(57350, PageIndexPacket.buildGetPage(), 78).isSuccess();
    }

    /**
     * Local auto-scroll stops on disconnect; the stored delay is kept, so onConnected starts it
     * again.
     */
    @Override
    protected void onNotConnected() {
        super.onNotConnected();
        LOG.info("onDeviceNotConnected stopping autoscroll");
        this.autoScrollTimer.stopPolling();
    }

    /**
     * Works in two passes. The first updates cached settings under the lock. The second passes
     * transfer responses to handleEvent, whose handlers take the lock themselves.
     */
    @Override
    public void onPacket(Packet packet) {
        synchronized (this.sharedState) {
            int pageIndex;
            switch (packet.getType()) {
                // A device-model packet can set up buttons only if the constructor's model gave
                // none.
                case 5:
                    DeviceModelPacket deviceModelPacket = (DeviceModelPacket) packet;
                    this.initButtons(BikeModel.fromValue(deviceModelPacket.getDeviceType()));
                    break;
                // Page-state packets carry the current page and the raw button bits. Listeners
                // hear only when the page actually changes, but every button is updated on each
                // packet.
                case 74:
                    PageStatePacket pageStatePacket = (PageStatePacket) packet;
                    pageIndex = pageStatePacket.getPageIndex();
                    if (this.sharedState.pageIndex != pageIndex) {
                        this.sharedState.pageIndex = pageIndex;
                        this.notifyPageIndexReceived(pageIndex);
                    }

                    // Each handler inverts the bit for active-low models and then turns edges into
                    // press or release events.
                    for (ButtonHandler buttonHandler : (Collection<ButtonHandler>) this.sharedState.buttons.values()) {
                        buttonHandler.updatePressed(pageStatePacket.isButtonPressed(buttonHandler.getIndex()));
                    }
                    break;
                // Settings replies from 75 to 80 and 192 follow one pattern: on success, store the
                // value and notify listeners; on failure, only log.
                case 75:
                    BacklightPacket backlightPacket = (BacklightPacket) packet;
                    if (backlightPacket.isSuccess()) {
                        int backlightPercent = backlightPacket.getBacklightPercent();
                        this.sharedState.backlightPercent = backlightPercent;
                        this.notifyBacklightPercentReceived(backlightPercent);
                    } else {
                        LOG.error("processPacket invalid packet", packet);
                    }
                    break;
                case 76:
                    DateDisplayOptionsPacket optionsPacket = (DateDisplayOptionsPacket) packet;
                    if (optionsPacket.isSuccess()) {
                        DateDisplayOptionsPacket.DateFormat dateFormat = optionsPacket.getDateFormat();
                        this.sharedState.displayOption1 = dateFormat;
                        DateDisplayOptionsPacket.TimeFormat timeFormat = optionsPacket.getTimeFormat();
                        this.sharedState.displayOption3 = timeFormat;
                        DateDisplayOptionsPacket.DayOfWeek startDayOfWeek = optionsPacket.getStartDayOfWeek();
                        this.sharedState.displayOption2 = startDayOfWeek;
                        DateDisplayOptionsPacket.WatchfaceStyle watchfaceStyle = optionsPacket.getWatchfaceStyle();
                        this.sharedState.displayOption4 = watchfaceStyle;
                        this.notifyDisplayOptionsReceived(dateFormat, timeFormat, startDayOfWeek, watchfaceStyle);
                    } else {
                        LOG.error("processPacket invalid packet", packet);
                    }
                    break;
                case 78:
                    PageIndexPacket pageIndexPacket = (PageIndexPacket) packet;
                    if (pageIndexPacket.isSuccess()) {
                        pageIndex = pageIndexPacket.getPageIndex();
                        this.sharedState.pageIndex = pageIndex;
                        this.notifyPageIndexReceived(pageIndex);
                    } else {
                        LOG.error("processPacket invalid packet", packet);
                    }
                    break;
                case 79:
                    InvertedPacket invertedPacket = (InvertedPacket) packet;
                    if (invertedPacket.isSuccess()) {
                        boolean inverted = invertedPacket.isInverted();
                        this.sharedState.colorInverted = inverted;
                        this.notifyColorInvertedReceived(inverted);
                    } else {
                        LOG.error("processPacket invalid packet", packet);
                    }
                    break;
                case 80:
                    ConfigVersionsPacket versionsPacket = (ConfigVersionsPacket) packet;
                    if (versionsPacket.isSuccess()) {
                        int[] versions = versionsPacket.getVersions();
                        this.sharedState.configVersions = versions;
                        this.notifyConfigVersionsReceived(versions);
                    } else {
                        LOG.error("processPacket invalid packet", packet);
                    }
                    break;
                case 81:
                    if (((AutoPageScrollPacket) packet).isSuccess()) {
                        this.notifyAutoPageScrollReceived();
                    } else {
                        LOG.error("processPacket invalid packet", packet);
                    }
                    break;
                case 82:
                    if (((SleepOnDisconnectPacket) packet).isSuccess()) {
                        LOG.info("processPacket OK", packet);
                    } else {
                        LOG.error("processPacket invalid packet", packet);
                    }
                    break;
                // The play-sound reply is only logged, at info or error level depending on
                // success.
                case 83:
                    DcprResponsePacket response = (PlaySoundPacket) packet;
                    LOG.infoOrError(response.isSuccess(), packet);
                    break;
                case 192:
                    NotificationDisplayPacket notificationPacket = (NotificationDisplayPacket) packet;
                    if (notificationPacket.isSuccess()) {
                        this.notifyNotificationDisplayReceived(notificationPacket.isEnabled());
                    } else {
                        LOG.error("processPacket invalid packet", packet);
                    }
                    break;
                default:
                    break;
            }
        }

        // Packet types 84 to 87 are the transfer responses. Type 87 carries no payload, and the
        // others pass the typed packet as payload[0].
        switch (packet.getType()) {
            case 84:
                ConfigHashPacket hashRsp = (ConfigHashPacket) packet;
                this.handleEvent(HelperEvent.config_hash_rsp_rcvd, new Object[]{hashRsp});
                break;
            case 85:
                InitTransferPacket initRsp = (InitTransferPacket) packet;
                this.handleEvent(HelperEvent.init_transfer_rsp_rcvd, new Object[]{initRsp});
                break;
            case 86:
                EndTransferPacket endRsp = (EndTransferPacket) packet;
                this.handleEvent(HelperEvent.end_transfer_rsp_rcvd, new Object[]{endRsp});
                break;
            case 87:
                this.handleEvent(HelperEvent.data_packet_rsp_rcvd, new Object[0]);
                break;
            default:
                break;
        }
    }

    /**
     * Called by the base class; after this the notify methods find the set empty and post nothing.
     */
    @Override
    protected void clearListeners() {
        this.listeners.clear();
    }

    /**
     * A page's pending content. isReady tells sendNextPacketForPageQueue whether the page has
     * something to send, and reset is what clearUpdateQueue calls.
     */
    private abstract static class PageUpdate {

        public abstract void reset();

        public abstract boolean isReady();

        public abstract int getPacketCount();

        public abstract RflktHelper.PayloadSource getPrimaryPayload();

        public abstract RflktHelper.PayloadSource getSecondaryPayload();
    }

    /**
     * Turns a stream of raw pressed bits for one button into SINGLE, DOUBLE or LONG presses, using
     * a 100 ms timer for the 500 ms double-press window and the 2000 ms hold.
     */
    private class ButtonHandler {

        /**
         * The button's bit value; it is both the key in sharedState.buttons and the index reported
         * to listeners.
         */
        final int index;
        final String tag;
        final TaskPoller timer;
        /**
         * Changed by updatePressed on the packet thread and read by the timer's runnable; neither
         * uses a lock here.
         */
        ButtonState buttonState;
        /**
         * When false, the raw bit is inverted in updatePressed, so a cleared bit counts as
         * pressed.
         */
        final boolean activeHigh;

        ButtonHandler(final int index, final boolean activeHigh) {
            // Ticks every 100 ms, so each timeout is noticed at the first tick past it; for
            // example a 2000 ms hold may be reported a little after 2000 ms.
            this.timer = TaskPoller.create(100, "RFLKT_Helper.Button", new Runnable() {
                @Override
                public void run() {
                    switch (ButtonHandler.this.buttonState) {
                        case RELEASED_READY:
                            ButtonHandler.this.timer.stopPolling();
                            break;
                        // Held for 2 s or more: LONG is reported once, and the state becomes
                        // PRESSED_COMPLETE so the later release reports nothing.
                        case PRESSED:
                            if (ButtonHandler.this.timer.getElapsedMillis() >= 2000L) {
                                RflktHelper.LOG.info(ButtonHandler.this.tag, "timeout in", ButtonHandler.this.buttonState);
                                ButtonHandler.this.buttonState = ButtonState.PRESSED_COMPLETE;
                                ButtonHandler.this.getOuter().notifyButtonPressed(ButtonHandler.this.index, SpeedUnit.LONG);
                                ButtonHandler.this.timer.stopPolling();
                            }
                            break;
                        // Released and not pressed again within 500 ms: SINGLE is reported, and
                        // the button is ready again.
                        case RELEASED_WAITING_FOR_DOUBLE:
                            if (ButtonHandler.this.timer.getElapsedMillis() >= 500L) {
                                RflktHelper.LOG.info(ButtonHandler.this.tag, "timeout in", ButtonHandler.this.buttonState);
                                ButtonHandler.this.buttonState = ButtonState.RELEASED_READY;
                                ButtonHandler.this.getOuter().notifyButtonPressed(ButtonHandler.this.index, SpeedUnit.SINGLE);
                                ButtonHandler.this.timer.stopPolling();
                            }
                            break;
                        default:
                            break;
                    }
                }
            });
            // Every button starts released, so the first pressed bit is taken as a new press.
            this.buttonState = ButtonState.RELEASED_READY;
            this.index = index;
            this.tag = "Button-" + index;
            this.activeHigh = activeHigh;
        }

        int getIndex() {
            return this.index;
        }

        /**
         * Example: press at 0 ms, release at 300 ms, press at 600 ms. The second press arrives 300
         * ms after the release, inside the 500 ms window, so DOUBLE is reported at once.
         */
        void handlePress() {
            LOG.info(this.tag, "handlePress in", this.buttonState);
            switch (this.buttonState) {
                // The second press of a double press ends the gesture; the state waits in
                // PRESSED_COMPLETE for the release.
                case RELEASED_WAITING_FOR_DOUBLE:
                    this.buttonState = ButtonState.PRESSED_COMPLETE;
                    RflktHelper.this.notifyButtonPressed(this.index, SpeedUnit.DOUBLE);
                    this.timer.stopPolling();
                    break;
                // A fresh press starts the timer, which measures the hold time for LONG.
                case RELEASED_READY:
                    this.buttonState = ButtonState.PRESSED;
                    this.timer.startPolling();
                    break;
                default:
            }
        }

        /**
         * A release after a plain press starts the 500 ms double-press window. A release after a
         * finished gesture just makes the button ready again.
         */
        void handleRelease() {
            LOG.info(this.tag, "handleRelease in", this.buttonState);
            switch (this.buttonState) {
                case PRESSED:
                    this.buttonState = ButtonState.RELEASED_WAITING_FOR_DOUBLE;
                    // The restart makes the 500 ms window count from the release and not from the
                    // press.
                    this.timer.restart();
                    break;
                case PRESSED_COMPLETE:
                    this.buttonState = ButtonState.RELEASED_READY;
                    break;
                default:
                    break;
            }

        }

        /**
         * Both pressed states count as down, so a button held after a long press or a double press
         * is still seen as pressed.
         */
        boolean isPressed() {
            return this.buttonState == ButtonState.PRESSED || this.buttonState == ButtonState.PRESSED_COMPLETE;
        }

        /**
         * Returns true only when the pressed state, after inversion for active-low buttons,
         * differs from the current one; repeats of the same level do nothing.
         */
        boolean updatePressed(boolean isPressed) {
            boolean wasPressed = this.isPressed();
            if (!this.activeHigh) {
                isPressed = !isPressed;
            }

            if (isPressed != wasPressed) {
                if (isPressed) {
                    this.handlePress();
                } else {
                    this.handleRelease();
                }

                return true;
            } else {
                return false;
            }
        }

        /**
         * Lets the timer's anonymous runnable reach the outer helper to report presses.
         */
        RflktHelper getOuter() {
            return RflktHelper.this;
        }
    }

    /**
     * RELEASED_WAITING_FOR_DOUBLE is the 500 ms window after a short press. PRESSED_COMPLETE means
     * a gesture was already reported while the button is still down.
     */
    private static enum ButtonState {
        RELEASED_READY, PRESSED, RELEASED_WAITING_FOR_DOUBLE, PRESSED_COMPLETE;
    }

    /**
     * Progress of one configuration load; returnToReady sets it to null and handleReadyEvent
     * clears it on delete.
     */
    private abstract static class TransferState {

        /**
         * The configuration bytes, sent after the whole hash.
         */
        byte[] data;
        byte[] hash;
        int configId;
        int bytesSent;
        int dataOffset;
        int hashOffset;
        /**
         * The sequence byte of the next frame, set back to 0 when both offsets are zero at encode
         * time.
         */
        int packetSeq;

        /**
         * Its value is used in sendNextDataPacket as the progress percent, capped at 100.
         */
        public abstract int getLength();
    }

    /**
     * Every field is read and written only while holding this object's monitor.
     */
    private static class SharedState {

        int backlightPercent;
        boolean colorInverted;
        int[] configVersions;
        DateDisplayOptionsPacket.DateFormat displayOption1;
        DateDisplayOptionsPacket.DayOfWeek displayOption2;
        boolean autoScrollSupported;
        DateDisplayOptionsPacket.TimeFormat displayOption3;
        DateDisplayOptionsPacket.WatchfaceStyle displayOption4;
        /**
         * -1 means the device has not yet reported a page; packet types 74 and 78 set it.
         */
        int pageIndex = -1;
        /**
         * 0 means auto-scroll is off; reapplied by onConnected.
         */
        int autoScrollDelay = 0;
        RflktHelper.TransferState transfer;
        /**
         * Starts at READY, so the first setState(READY) causes no change.
         */
        HelperState state;
        /**
         * Maps button bit value to ButtonHandler; filled once by initButtons.
         */
        final Map buttons = new HashMap();
        LoadResult loadResult = null;
        /**
         * Read by the page-queue search, whose modulo and index arithmetic treat this as an
         * indexed, ordered list.
         */
        List pages;
        Queue pendingUpdates;

        private SharedState() {
            this.state = HelperState.READY;
            this.pages = new ArrayList();
            this.pendingUpdates = new LinkedList();
        }
    }

    /**
     * Supplies bytes for a page's primary or secondary payload as a stream, the same form
     * sendPageUpdates joins into one frame.
     */
    private abstract static class PayloadSource {

        abstract ByteArrayOutputStream getBytes();
    }
}
