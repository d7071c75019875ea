/*
 * Drives activity and summary downloads from a device through a small state machine whose int
 * state code lives in DownloadState. Packets arrive in onPacket: request responses and data parts
 * become events for handleEvent, which holds the state lock and picks the handler for the current
 * state, while other packet types are logged and passed straight to the notify methods. A download
 * requests one activity at a time, checks a header carrying format, start time and size, then
 * collects sequence-numbered parts until a part with no data ends it, and moves on to the next
 * queued activity. Summaries follow the same header-then-body pattern into a SummaryBuffer that is
 * decoded and sorted at the end. A poller feeds tick events so a stalled transfer times out, and
 * every terminal path goes through goToReady.
 */
package activity.download;

import app.bike.BikeModel;
import app.capability.ActivityData;
import app.capability.ActivitySummary;
import app.capability.OperationResult;
import app.capability.RideMode;
import app.capability.SaveStatus;
import app.capability.SensorMessages;
import app.collections.FeatureFlags;
import app.log.LogHelper;
import app.log.TagLogger;
import app.log2.TaskPoller;
import app.time.DateValue;
import app.util.ProgressPair;
import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;
import txcp.AbortOperationPacket;
import txcp.ActivityDecoder;
import txcp.ActivityEndedPacket;
import txcp.ActivityPartPacket;
import txcp.ActivityStartedPacket;
import txcp.EraseActivitiesPacket;
import txcp.GetActivityPacket;
import txcp.GetCurrentSummaryPacket;
import txcp.GetSummariesPacket;
import txcp.ResponsePacket;
import txcp.SessionSummary;
import txcp.SetDeviceTimePacket;
import txcp.StopActivityPacket;
import txcp.SummariesPartPacket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Downloads activity summaries and activity data from the device over its control point.
 */
public class ActivityDownloader extends ControlPointHelper implements SensorMessages {

    /**
     * Logger whose tag is also given to the poller; setState adds the current state's name as a
     * prefix on each transition.
     */
    private static final TagLogger LOG = new TagLogger("ActivityDownload_Helper");

    // Only ever cleared; nothing is registered here.
    private final CopyOnWriteArraySet<Object> listeners = new CopyOnWriteArraySet<>();

    /**
     * Hands the host to the base helper together with a fixed int argument that the base class
     * interprets.
     */
    public ActivityDownloader(ControlPointHelper.ControlPointHost observer) {
        super(observer, 57361);
    }

    /**
     * Base-class hook; after it runs, every notify method returns before posting anything, because
     * each one checks for an empty listener set first.
     */
    @Override
    protected void clearListeners() {
        listeners.clear();
    }

    /**
     * Holds the activities of one download request in their given order; non-static because
     * failAll reports through the outer notify methods. The head is the activity in transfer, and
     * it leaves the list only through pollActivity once its end marker arrives.
     */
    private class ActivityQueue {

        final List<ActivityBuffer> activities = new ArrayList<>();
        /**
         * Fixed at construction so progress is measured against the original count while the list
         * shrinks.
         */
        final int totalCount;

        ActivityQueue(Collection<ActivitySummary> activities) {
            for (ActivitySummary activity : activities) {
                this.activities.add(new ActivityBuffer(activity));
            }
            totalCount = this.activities.size();
        }

        /**
         * Peek at the current activity.
         */
        ActivityBuffer peekActivity() {
            // ArrayList.get(0) throws IndexOutOfBoundsException on an empty list, so this is only
            // valid while a download is in progress and the queue has not been exhausted.
            return activities.get(0);
        }

        /**
         * Get the current activity.
         */
        ActivitySummary currentActivity() {
            return peekActivity().activity;
        }

        /**
         * Are we finished, ie no activities left?
         */
        boolean isFinished() {
            return activities.size() == 0;
        }

        /**
         * Notify all remaining activities as failed.
         */
        void failAll(OperationResult status) {
            // Reports every activity still in the list, including the head, with the same status;
            // activities already polled are not reported again. The list itself is not emptied,
            // since goToReady discards the whole queue right after.
            for (ActivityBuffer activity : activities) {
                notifyGetActivityFailed(activity.activity, status);
            }
        }

        /**
         * Remove the current activity from the queue and return it.
         */
        ActivityBuffer pollActivity() {
            // Same head access as peekActivity followed by removal, so the next peek or
            // currentActivity call sees the following activity.
            ActivityBuffer activity = activities.get(0);
            activities.remove(0);
            return activity;
        }

        /**
         * Returns (current activity percent, overall percent). Each finished activity counts an
         * equal integer share of 100, plus the current activity's share scaled by its own percent.
         * Example: 3 activities, 1 done, current at 50: share 100 / 3 = 33, overall 1 * 33 + 33 *
         * 50 / 100 = 33 + 16 = 49.
         */
        public ProgressPair getProgress() {
            // Reached after the last activity is polled, so the final progress report in the
            // end-of-activity path is (100, 100).
            if (activities.isEmpty()) {
                return new ProgressPair(100, 100);
            }

            int activitiesComplete = totalCount - activities.size();

            // Integer division truncates, so with 3 activities the overall figure tops out at 2 *
            // 33 + 33 = 99 until the queue empties.
            int progressPerActivity = 100 / totalCount;

            int currentActivityProgress = activities.get(0).getProgress();

            int overall = (activitiesComplete * progressPerActivity) + (progressPerActivity * currentActivityProgress) / 100;

            return new ProgressPair(currentActivityProgress, overall);
        }

    }

    /**
     * Collects the body of a summaries transfer: part bytes appended in arrival order, and a count
     * of parts received measured against the count announced in the header.
     */
    private static class SummaryBuffer {

        private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        private final int expectedCount;
        private int packetCount;
        /**
         * Next expected part sequence number; starts at 0 and is advanced modulo 256 by
         * handleWaitSummaryBody.
         */
        public int sequenceNumber;

        public SummaryBuffer(int expectedCount) {
            super();
            this.expectedCount = expectedCount;
        }

        /**
         * Returns null if the byte total is not a multiple of 14, if any record fails to decode,
         * or if a record leaves a remainder that is not a multiple of 14. For example, 30 bytes
         * fail at once because 30 % 14 is 2. On success the list is sorted by start time, oldest
         * first.
         */
        private List<SessionSummary> decodeSummaries() {
            List<SessionSummary> summaries = new ArrayList<>();
            byte[] bytes = buffer.toByteArray();
            Decoder decoder = new Decoder(bytes);
            if (decoder.getRemaining() % 14 != 0) {
                LOG.error("build invalid number of bytes", decoder.getRemaining());
                return null;
            }
            while (decoder.getRemaining() > 0) {
                SessionSummary sessionSummary = SessionSummary.fromSummary(0, decoder);
                if (sessionSummary == null) {
                    LOG.error("build decodeSessionSummaryInfo FAILED");
                    return null;
                } else {
                    LOG.info("build", sessionSummary);
                    summaries.add(sessionSummary);
                }
                // Checked again after each record, so a record that consumed an unexpected number
                // of bytes is rejected instead of misaligning the records after it.
                if (decoder.getRemaining() % 14 != 0) {
                    LOG.error("build invalid number of bytes", decoder.getRemaining());
                    return null;
                }
            }
            // Compares with > and == rather than subtracting, because the millisecond difference
            // is a long that would need a narrowing cast to int. Collections.sort is stable, so
            // summaries with equal start times keep their decoded order.
            Collections.sort(summaries, new Comparator<ActivitySummary>() {
                @Override
                public int compare(ActivitySummary summary1, ActivitySummary summary2) {
                    // Sort ascending by start time
                    long time1 = summary1.getStartTime().getMillis();
                    long time2 = summary2.getStartTime().getMillis();
                    return time1 > time2 ? 1 : time1 == time2 ? 0 : -1;
                }
            });
            return summaries;
        }

        /**
         * Counts parts, not bytes: with 4 parts announced and 1 received this gives 1 * 100 / 4 =
         * 25.
         */
        public int getProgress() {
            return packetCount * 100 / expectedCount;
        }

        /**
         * ByteArrayOutputStream never fails on write, so the IOException that OutputStream.write
         * declares is rethrown as an AssertionError. packetCount rises once per call, which is
         * what getProgress measures.
         */
        public void appendData(byte[] data) {
            try {
                buffer.write(data);
            } catch (IOException e) {
                throw new AssertionError(e.getMessage());
            }
            packetCount++;
        }

    }

    /**
     * Mutable state shared by packet handling and tick events; its own monitor guards the state
     * machine's reads and writes. stateCode starts at READY. queue exists only during an activity
     * download, and summaries only once a summary header has been accepted; setState clears both
     * on READY.
     */
    private static class DownloadState {

        ActivityQueue queue;
        /**
         * Last current-activity summary reported by the device; set on a successful
         * current-summary reply and cleared on a successful stop.
         */
        ActivitySummary activity;
        SummaryBuffer summaries;
        int stateCode = STATE_READY;

    }

    /**
     * Accumulates one activity's body bytes. expectedLength comes from the header and drives the
     * percent, and sequenceNumber starts at 0 for each activity.
     */
    private static class ActivityBuffer {

        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        final ActivitySummary activity;
        int sequenceNumber;
        long expectedLength;

        ActivityBuffer(ActivitySummary activity) {
            this.activity = activity;
        }

        /**
         * Passes the summary and all collected bytes to ActivityDecoder; the caller treats a null
         * result as DECODING_ERROR for this activity only.
         */
        ActivityData decodeActivity() {
            byte[] bytes = buffer.toByteArray();
            ActivityData result = ActivityDecoder.decode(activity, bytes);
            return result;
        }

        /**
         * Percent of the announced size received so far, and 0 until the header sets
         * expectedLength; for example, 512 of 2048 bytes gives 25.
         */
        int getProgress() {
            if (expectedLength == 0L) {
                return 0;
            }
            return (int) ((buffer.size() * 100) / expectedLength);
        }

        /**
         * Same exception wrapping as SummaryBuffer.appendData; no part counter is kept here
         * because progress is measured in bytes.
         */
        void appendData(byte[] data) {
            try {
                buffer.write(data);
            } catch (IOException e) {
                throw new AssertionError(e.getMessage());
            }
        }
    }

    /**
     * One instance for the object's whole life, also used as the lock by setState, getState,
     * handleEvent and every state handler.
     */
    private final DownloadState state = new DownloadState();

    /**
     * After the base connect handling, the activity-download capability is registered only when
     * feature flag 2 is enabled and the host reports one specific bike model. The device clock is
     * then set to the current time on every connect, whatever the model.
     */
    @Override
    protected void onConnected() {
        super.onConnected();
        if (FeatureFlags.isSdkFeatureEnabled(2)) {
            BikeModel bikeMdoel = getHost().getQuality();
            if (bikeMdoel == BikeModel.WAHOO_TICKR_X) {
                registerCapability(MessageType.ActivityDownload);
            }
        }
        sendSetDeviceTime(app.time.DateValue.now());
    }

    /**
     * Turns a lost connection into EVENT_DISCONNECTED, so an operation in progress fails its
     * pending activities or summaries and returns to READY; in READY the event is ignored.
     */
    @Override
    protected void onNotConnected() {
        super.onNotConnected();
        handleEvent(EVENT_DISCONNECTED);
    }

    /**
     * Dispatches on the packet type code; each code corresponds to the packet class it is cast to.
     * Get-activity and get-summaries replies and both kinds of part packet go through handleEvent,
     * while the others update state or notify at once, outside the state machine.
     */
    @Override
    public void onPacket(Packet packet) {

        switch (packet.getType()) {
            case 126: {
                // A successful reply stores the reported summary in the shared state before
                // notifying; a failed one reports no summary.
                GetCurrentSummaryPacket currentSummaryPacket = (GetCurrentSummaryPacket) packet;
                if (currentSummaryPacket.isSuccess()) {
                    state.activity = currentSummaryPacket.getSummary();
                    notifyGetCurrentSummary(true, state.activity);
                } else {
                    notifyGetCurrentSummary(false, null);
                }
                break;
            }
            case 138: {
                ActivityStartedPacket startedPacket = (ActivityStartedPacket) packet;
                notifyActivityStarted(startedPacket.getSummary());
                break;
            }
            case 139: {
                ActivityEndedPacket endedPacket = (ActivityEndedPacket) packet;
                notifyActivityEnded(endedPacket.getTime(), endedPacket.getReason(), endedPacket.getState());
                break;
            }
            case 120: {
                handleEvent(EVENT_PACKET_GET_ACTIVITY, packet);
                break;
            }
            // A part with null data marks the end of the activity body. Otherwise the sequence
            // number and bytes travel as event parameters in that order, and
            // handleWaitActivityBody reads them back by index.
            case 135: {
                ActivityPartPacket partPacket = (ActivityPartPacket) packet;
                int sequenceNumber = partPacket.getSequenceNumber();
                byte[] data = partPacket.getData();
                if (data != null) {
                    handleEvent(EVENT_PACKET_ACTIVITY, sequenceNumber, data);
                } else {
                    handleEvent(EVENT_PACKET_ACTIVITY_END);
                }
                break;
            }
            case 121:
                handleEvent(EVENT_PACKET_GET_SUMMARIES, packet);
                break;
            // Same end-marker convention as activity parts, feeding the summary body handler
            // instead.
            case 136: {
                SummariesPartPacket partPacket = (SummariesPartPacket) packet;
                int sequenceNumber = partPacket.getSequenceNumber();
                byte[] data = partPacket.getData();
                if (data != null) {
                    handleEvent(EVENT_PACKET_SUMMARIES, sequenceNumber, data);
                } else {
                    handleEvent(EVENT_PACKET_SUMMARIES_END);
                }
                break;
            }
            // On success the stored current summary is cleared and the activity from the reply is
            // reported.
            case 122: {
                StopActivityPacket stopActivityPacket = (StopActivityPacket) packet;
                if (stopActivityPacket.isSuccess()) {
                    state.activity = null;
                    notifyStopCurrentActivity(true, stopActivityPacket.getActivity());
                } else {
                    notifyStopCurrentActivity(false, null);
                }
                break;
            }
            // Reply to the set-time request sent on connect; it is only logged, at info on success
            // and at error otherwise.
            case 134:
                ResponsePacket resppacket = (SetDeviceTimePacket) packet;
                LOG.infoOrError(resppacket.isSuccess(), resppacket);
                break;
            case 119: {
                notifyEraseActivities(((EraseActivitiesPacket) packet).isSuccess());
                break;
            }
            case 117: {
                notifyAbort(((AbortOperationPacket) packet).isSuccess());
                break;
            }
        }

    }

    /**
     * Issue a command to abort the current operation.
     */
    private boolean sendAbortPacket() {
        // Every caller ignores the returned flag and goes on to fail its operation whether or not
        // the command was issued.
        LOG.info("sendAbortPacket");
        return executeCommand(AbortOperationPacket.getRequestCode(), 117).isSuccess();
    }

    /**
     * Issue a command to download an activity.
     */
    private boolean sendGetActivityPacket(ActivitySummary activity) {
        // Builds the request from the summary; handleWaitActivityHeader later checks the reply's
        // start time against this same summary.
        LOG.info("sendGetActivityPacket", activity);
        return executeWriteCommand(GetActivityPacket.encodeRequest(activity), 120).isSuccess();
    }

    /**
     * Issue a command to retrieve a summary of recorded activities.
     */
    private void sendGetSummariesPacket() {
        // The command result is not checked; if no reply comes, the tick handler in
        // WAIT_SUMMARY_HEADER ends the request with TIMEOUT.
        LOG.info("sendGetSummariesPacket");
        executeCommand(GetSummariesPacket.getRequestCode(), 121);
    }

    /**
     * Called from onConnected with the current time; the reply is logged in onPacket.
     */
    private boolean sendSetDeviceTime(app.time.DateValue dateTime) {
        LOG.info("sendSetDeviceTime", dateTime);
        return executeWriteCommand(SetDeviceTimePacket.encodeRequest(dateTime), 134).isSuccess();
    }

    /**
     * Maps a state code to the label setState puts on the log prefix; an unknown code trips an
     * assertion and yields an empty label.
     */
    private abstract static class StateNames {
        static String stateName(int state) {
            switch (state) {
                case STATE_READY:
                    return "READY";
                case STATE_WAIT_ACTIVITY_BODY:
                    return "WAIT_ACTIVITY_BODY";
                case STATE_WAIT_ACTIVITY_HEADER:
                    return "WAIT_ACTIVITY_HEADER";
                case STATE_WAIT_SUMMARY_BODY:
                    return "WAIT_SUMMARY_BODY";
                case STATE_WAIT_SUMMARY_HEADER:
                    return "WAIT_SUMMARY_HEADER";
            }
            LogHelper.assertFailed(state);
            return "";
        }
    }

    /**
     * Changes the state under the lock and returns the previous code. A real change logs and
     * resets the poller: entering READY stops it and drops the queue and summary buffer, and any
     * other state restarts it so the timeout counts from the transition. Setting the current state
     * again does nothing, so the timer keeps running.
     */
    private int setState(int newState) {
        int oldState;
        synchronized (state) {
            oldState = state.stateCode;
            if (oldState != newState) {
                state.stateCode = newState;
                LOG.info("setState", oldState, ">>", newState);
                LOG.withPrefix(StateNames.stateName(newState));
                if (newState == STATE_READY) {
                    timer.stopPolling();
                    state.queue = null;
                    state.summaries = null;
                } else {
                    timer.restart();
                }
            }
        }
        return oldState;
    }

    /**
     * Reads under the same monitor as setState; Java monitors are reentrant, so handlers that
     * already hold the lock can call this.
     */
    private int getState() {
        int result;
        synchronized (state) {
            result = state.stateCode;
        }
        return result;
    }

    private boolean canGoReady(boolean force) {
        return true;
    }

    /**
     * Every terminal path returns through here. Callers that fail queued activities must do so
     * first, because entering READY sets state.queue to null. The result is returned unchanged so
     * a handler can return it directly.
     */
    private OperationResult goToReady(OperationResult result) {
        LOG.debugOrError(result.isSuccess(), "goto_READY", result);
        setState(STATE_READY);
        canGoReady(true);
        return result;
    }

    /**
     * Returns true for any argument, so a refresh request in READY always sends the summaries
     * command.
     */
    private boolean canRequestSummaries(boolean force) {
        return true;
    }

    /**
     * Event codes for handleEvent. Packet events come from onPacket, EVENT_DISCONNECTED from
     * onNotConnected and EVENT_TICK from the poller; abort, download and refresh are requests
     * handled by each state.
     */
    private static final int EVENT_DISCONNECTED = 0;
    private static final int EVENT_PACKET_ACTIVITY = 1;
    private static final int EVENT_PACKET_ACTIVITY_END = 2;
    private static final int EVENT_PACKET_GET_ACTIVITY = 3;
    private static final int EVENT_PACKET_SUMMARIES = 4;
    private static final int EVENT_PACKET_SUMMARIES_END = 5;
    private static final int EVENT_PACKET_GET_SUMMARIES = 6;
    private static final int EVENT_TICK = 7;
    private static final int EVENT_ABORT = 8;
    private static final int EVENT_DOWNLOAD_ACTIVITIES = 9;
    private static final int EVENT_REFRESH_SUMMARIES = 10;

    /**
     * State codes; each has one handler that receives every event and returns an OperationResult.
     */
    private static final int STATE_READY = 0;
    private static final int STATE_WAIT_ACTIVITY_BODY = 1;
    private static final int STATE_WAIT_ACTIVITY_HEADER = 2;
    private static final int STATE_WAIT_SUMMARY_BODY = 3;
    private static final int STATE_WAIT_SUMMARY_HEADER = 4;

    /**
     * Logs at error and returns ERROR without changing state, so a stray packet leaves an ongoing
     * transfer running.
     */
    private OperationResult unexpectedEvent(int event) {
        LOG.error("Unexpected event", event, "in state", getState());
        return OperationResult.ERROR;
    }

    /**
     * Logs at debug and returns SUCCESS without changing state.
     */
    private OperationResult ignoreEvent(int event) {
        LOG.debug("Ignoring event", event, "in state", getState());
        return OperationResult.SUCCESS;
    }

    /**
     * Idle state: only download and refresh requests start work, and abort still sends the abort
     * command to the device. Transfer packets are reported as unexpected, while disconnects and a
     * stray summaries end marker are ignored.
     */
    private OperationResult handleReadyState(int event, Object[] params) {

        synchronized (state) {
            switch (event) {
                case EVENT_DISCONNECTED:
                    return ignoreEvent(event);
                case EVENT_PACKET_GET_SUMMARIES:
                    return unexpectedEvent(event);
                case EVENT_PACKET_GET_ACTIVITY:
                    return unexpectedEvent(event);
                case EVENT_PACKET_ACTIVITY:
                    return unexpectedEvent(event);
                case EVENT_PACKET_SUMMARIES:
                    return unexpectedEvent(event);
                case EVENT_PACKET_SUMMARIES_END:
                    return ignoreEvent(event);
                case EVENT_TICK:
                    // Ignore ticks in READY
                    return OperationResult.SUCCESS;
                case EVENT_PACKET_ACTIVITY_END:
                    return unexpectedEvent(event);
                case EVENT_ABORT:
                    sendAbortPacket();
                    return OperationResult.SUCCESS;
                case EVENT_DOWNLOAD_ACTIVITIES: {
                    @SuppressWarnings("unchecked")
                    List<ActivitySummary> activities = (List<ActivitySummary>) params[0];
                    if (activities.isEmpty()) {
                        throw new AssertionError("Empty summaries");
                    } else {
                        // The first request is sent before the queue is built, so a failed send
                        // leaves the object in READY with no queue and returns CONNECTION_ERROR
                        // without notifying any activity.
                        boolean sent = sendGetActivityPacket(activities.get(0));
                        if (sent) {
                            state.queue = new ActivityQueue(activities);
                            setState(STATE_WAIT_ACTIVITY_HEADER);
                            return OperationResult.SUCCESS;
                        } else {
                            LOG.error("sendGetActivityPacket FAILED");
                            return OperationResult.CONNECTION_ERROR;
                        }
                    }
                }
                // Progress 0 is reported as soon as the request goes out, before any reply
                // arrives.
                case EVENT_REFRESH_SUMMARIES:
                    if (canRequestSummaries(false)) {
                        sendGetSummariesPacket();
                        notifyGetSummariesProgress(0);
                        setState(STATE_WAIT_SUMMARY_HEADER);
                        return OperationResult.SUCCESS;
                    } else {
                        return OperationResult.BUSY;
                    }
            }
            // Reached only for an event code that no case covers.
            LogHelper.assertFailed(event);
            return OperationResult.ERROR;
        }
    }

    /**
     * Receives the parts of the activity at the head of the queue. Each part must carry the next
     * expected sequence number: a match appends the data, restarts the timeout and reports
     * progress, and a mismatch aborts the whole download. The end marker finishes this activity
     * and then either requests the next one or completes.
     */
    private OperationResult handleWaitActivityBody(int event, Object[] params) {

        synchronized (state) {
            switch (event) {
                case EVENT_DISCONNECTED:
                    state.queue.failAll(OperationResult.CONNECTION_ERROR);
                    return goToReady(OperationResult.CONNECTION_ERROR);
                case EVENT_PACKET_ACTIVITY:
                    Integer sequenceNumber = (Integer) params[0];
                    byte[] data = (byte[]) params[1];
                    ActivityBuffer activityBuffer = state.queue.peekActivity();
                    if (activityBuffer.sequenceNumber == sequenceNumber) {
                        LOG.verbose("sequenceNumber", sequenceNumber);
                        // Masking wraps the counter from 255 back to 0, so it stays in 0..255
                        // across a long transfer.
                        activityBuffer.sequenceNumber = (activityBuffer.sequenceNumber + 1) & 0xFF;
                        activityBuffer.appendData(data);
                        // Restarting here makes the 20000 timeout measure silence since the last
                        // good part rather than the whole transfer.
                        timer.restart();
                        notifyActivityProgress(activityBuffer.activity, state.queue.getProgress());
                        return OperationResult.SUCCESS;
                    } else {
                        LOG.error("unexpected sequenceNumber exp=", activityBuffer.sequenceNumber, "rcvd=", sequenceNumber);
                        sendAbortPacket();
                        state.queue.failAll(OperationResult.OUT_OF_SEQUENCE_ERROR);
                        return goToReady(OperationResult.OUT_OF_SEQUENCE_ERROR);
                    }
                case EVENT_PACKET_ACTIVITY_END:
                    // The activity leaves the queue before decoding, so a decode failure is
                    // reported for it alone and the remaining activities still download.
                    ActivityBuffer buffer = state.queue.pollActivity();
                    ActivitySummary activity = buffer.activity;
                    ActivityData result = buffer.decodeActivity();
                    if (result == null) {
                        notifyGetActivityFailed(activity, OperationResult.DECODING_ERROR);
                    } else {
                        // Read after the poll, so this reflects the next activity at 0, or (100,
                        // 100) when none remain.
                        notifyActivityProgress(activity, state.queue.getProgress());
                        notifyDownloadActivity(activity, result);
                    }
                    if (state.queue.isFinished()) {
                        return goToReady(OperationResult.SUCCESS);
                    } else {
                        // Each further activity repeats the exchange: request,
                        // WAIT_ACTIVITY_HEADER, then body.
                        boolean sent = sendGetActivityPacket(state.queue.currentActivity());
                        if (sent) {
                            setState(STATE_WAIT_ACTIVITY_HEADER);
                            return OperationResult.SUCCESS;
                        } else {
                            LOG.error("sendGetActivityPacket FAILED");
                            state.queue.failAll(OperationResult.CONNECTION_ERROR);
                            return goToReady(OperationResult.CONNECTION_ERROR);
                        }
                    }
                case EVENT_PACKET_GET_SUMMARIES:
                    return unexpectedEvent(event);
                case EVENT_PACKET_SUMMARIES:
                    return unexpectedEvent(event);
                case EVENT_PACKET_SUMMARIES_END:
                    return unexpectedEvent(event);
                case EVENT_PACKET_GET_ACTIVITY:
                    return unexpectedEvent(event);
                // New requests during a transfer are refused with ACTIVITY_DOWNLOAD_IN_PROGRESS
                // and leave the transfer untouched.
                case EVENT_DOWNLOAD_ACTIVITIES:
                    return OperationResult.ACTIVITY_DOWNLOAD_IN_PROGRESS;
                case EVENT_REFRESH_SUMMARIES:
                    return OperationResult.ACTIVITY_DOWNLOAD_IN_PROGRESS;
                // Logs a reminder when the elapsed value is an exact multiple of 5000. Once it
                // reaches 20000 since the last restart, the device is told to abort and every
                // queued activity fails with TIMEOUT. While parts keep arriving the timer keeps
                // restarting, so only a stall ends the download.
                case EVENT_TICK:
                    long elapsed = timer.getElapsedMillis();
                    if (elapsed % 5000 == 0) {
                        LOG.info("Still", getState());
                    }
                    if (elapsed >= 20000) {
                        sendAbortPacket();
                        state.queue.failAll(OperationResult.TIMEOUT);
                        return goToReady(OperationResult.TIMEOUT);
                    } else {
                        return OperationResult.SUCCESS;
                    }
                // The device is told to stop, and every queued activity, including the one in
                // transfer, fails with USER_CANCELLED.
                case EVENT_ABORT:
                    sendAbortPacket();
                    state.queue.failAll(OperationResult.USER_CANCELLED);
                    return goToReady(OperationResult.USER_CANCELLED);
            }
            // Reached only for an event code outside the defined set.
            throw new AssertionError("Unexpected enum constant " + event);
        }

    }

    /**
     * Waits for the reply to a get-activity request. A successful reply must have format 0 or 1
     * and a start time equal to the requested summary's; its size then becomes the expected length
     * and the body phase starts. A format or time mismatch aborts the device transfer and fails
     * the whole queue, and a failed reply fails it too but sends no abort.
     */
    private OperationResult handleWaitActivityHeader(int event, Object[] params) {

        synchronized (state) {
            switch (event) {
                case EVENT_DISCONNECTED:
                    state.queue.failAll(OperationResult.CONNECTION_ERROR);
                    return goToReady(OperationResult.CONNECTION_ERROR);
                case EVENT_PACKET_GET_SUMMARIES:
                    return unexpectedEvent(event);
                case EVENT_PACKET_SUMMARIES:
                    return unexpectedEvent(event);
                case EVENT_PACKET_SUMMARIES_END:
                    return unexpectedEvent(event);
                case EVENT_PACKET_GET_ACTIVITY:
                    // Cast is safe because onPacket raises this event only for the get-activity
                    // packet type.
                    GetActivityPacket getActivityPacket = (GetActivityPacket) params[0];
                    if (getActivityPacket.isSuccess()) {
                        int format = getActivityPacket.getFormat();
                        switch (format) {
                            case 0:
                            case 1:
                                break;
                            default:
                                sendAbortPacket();
                                state.queue.failAll(OperationResult.UNRECOGNIZED_FORMAT);
                                LOG.error("handleEvent_WAIT_ACTIVITY_HEADER format=" + format);
                                return goToReady(OperationResult.UNRECOGNIZED_FORMAT);
                        }
                        ActivityBuffer activityBuffer = state.queue.peekActivity();
                        DateValue expectedStartTime = activityBuffer.activity.getStartTime();
                        DateValue actualStartTime = getActivityPacket.getStartTime();
                        // Relies on DateValue.equals, so the times must match exactly as that
                        // class defines equality.
                        if (actualStartTime.equals(expectedStartTime)) {
                            // Without this, ActivityBuffer.getProgress would report 0 for the
                            // whole body.
                            activityBuffer.expectedLength = getActivityPacket.getSize();
                            setState(STATE_WAIT_ACTIVITY_BODY);
                            return OperationResult.SUCCESS;
                        } else {
                            sendAbortPacket();
                            state.queue.failAll(OperationResult.UNEXPECTED_ACTIVITY);
                            LOG.error("handleEvent_WAIT_ACTIVITY_HEADER expected=" + expectedStartTime + " actual=" + actualStartTime);
                            return goToReady(OperationResult.UNEXPECTED_ACTIVITY);
                        }
                    } else {
                        state.queue.failAll(OperationResult.DEVICE_ERROR);
                        return goToReady(OperationResult.DEVICE_ERROR);
                    }
                case EVENT_PACKET_ACTIVITY:
                    return unexpectedEvent(event);
                case EVENT_PACKET_ACTIVITY_END:
                    return unexpectedEvent(event);
                case EVENT_DOWNLOAD_ACTIVITIES:
                    return OperationResult.ACTIVITY_DOWNLOAD_IN_PROGRESS;
                case EVENT_REFRESH_SUMMARIES:
                    return OperationResult.ACTIVITY_DOWNLOAD_IN_PROGRESS;
                case EVENT_TICK:
                    long elapsed = timer.getElapsedMillis();
                    if (elapsed % 5000 == 0) {
                        LOG.info("Still", getState());
                    }
                    if (elapsed >= 20000) {
                        sendAbortPacket();
                        state.queue.failAll(OperationResult.TIMEOUT);
                        return goToReady(OperationResult.TIMEOUT);
                    } else {
                        return OperationResult.SUCCESS;
                    }
                case EVENT_ABORT:
                    sendAbortPacket();
                    state.queue.failAll(OperationResult.USER_CANCELLED);
                    return goToReady(OperationResult.USER_CANCELLED);
            }
            throw new AssertionError("Unexpected enum constant " + event);
        }

    }

    /**
     * Collects summary parts after an accepted header. It uses the same sequence check as activity
     * parts, but with a single buffer and progress counted in parts. The end marker decodes the
     * buffer: a null result fails with DECODING_ERROR, otherwise 100 is reported before the list.
     */
    private OperationResult handleWaitSummaryBody(int event, Object[] params) {

        synchronized (state) {
            switch (event) {
                case EVENT_DISCONNECTED:
                    notifyGetSummariesFailed(OperationResult.CONNECTION_ERROR);
                    return goToReady(OperationResult.CONNECTION_ERROR);
                case EVENT_PACKET_GET_SUMMARIES:
                    return unexpectedEvent(event);
                case EVENT_PACKET_SUMMARIES: {
                    Integer sequenceNumber = (Integer) params[0];
                    byte[] data = (byte[]) params[1];
                    boolean badSequence = false;
                    // Compares the int counter with the boxed Integer parameter, which unboxes the
                    // parameter.
                    if (state.summaries.sequenceNumber != sequenceNumber) {
                        badSequence = true;
                    }
                    // One log call covers both outcomes: verbose when the sequence matches, error
                    // with both numbers when it does not.
                    LOG.verboseOrError(!badSequence, "sequence", sequenceNumber, state.summaries.sequenceNumber);
                    if (badSequence) {
                        sendAbortPacket();
                        notifyGetSummariesFailed(OperationResult.OUT_OF_SEQUENCE_ERROR);
                        return goToReady(OperationResult.OUT_OF_SEQUENCE_ERROR);
                    } else {
                        state.summaries.sequenceNumber = (state.summaries.sequenceNumber + 1) & 0xFF;
                        state.summaries.appendData(data);
                        timer.restart();
                        notifyGetSummariesProgress(state.summaries.getProgress());
                        return OperationResult.SUCCESS;
                    }
                }
                case EVENT_PACKET_SUMMARIES_END:
                    // Null means a length or record decode failure; no partial list is delivered
                    // in that case.
                    List<SessionSummary> list = state.summaries.decodeSummaries();
                    if (list != null) {
                        notifyGetSummariesProgress(100);
                        notifyGetSummaries(list);
                        return goToReady(OperationResult.SUCCESS);
                    } else {
                        notifyGetSummariesFailed(OperationResult.DECODING_ERROR);
                        return goToReady(OperationResult.DECODING_ERROR);
                    }
                case EVENT_PACKET_ACTIVITY:
                    return unexpectedEvent(event);
                case EVENT_PACKET_ACTIVITY_END:
                    return unexpectedEvent(event);
                case EVENT_PACKET_GET_ACTIVITY:
                    return unexpectedEvent(event);
                case EVENT_DOWNLOAD_ACTIVITIES:
                    return OperationResult.SUMMARY_DOWNLOAD_IN_PROGRESS;
                case EVENT_REFRESH_SUMMARIES:
                    return OperationResult.SUMMARY_DOWNLOAD_IN_PROGRESS;
                case EVENT_TICK:
                    long elapsed = timer.getElapsedMillis();
                    if (elapsed % 5000 == 0) {
                        LOG.info("Still", getState());
                    }
                    if (elapsed >= 20000) {
                        sendAbortPacket();
                        notifyGetSummariesFailed(OperationResult.TIMEOUT);
                        return goToReady(OperationResult.TIMEOUT);
                    } else {
                        return OperationResult.SUCCESS;
                    }
                case EVENT_ABORT:
                    sendAbortPacket();
                    notifyGetSummariesFailed(OperationResult.USER_CANCELLED);
                    return goToReady(OperationResult.USER_CANCELLED);
            }
            throw new AssertionError("Unexpected enum constant " + event);
        }

    }

    /**
     * Waits for the reply to the summaries request. A successful reply with format 0 or 1 creates
     * a SummaryBuffer sized by the announced summary count and reports progress 1; any other
     * format aborts. An end marker before the header, or a failed reply, fails with DEVICE_ERROR.
     */
    private OperationResult handleWaitSummaryHeader(int event, Object[] params) {

        synchronized (state) {
            switch (event) {
                case EVENT_DISCONNECTED:
                    notifyGetSummariesFailed(OperationResult.CONNECTION_ERROR);
                    return goToReady(OperationResult.CONNECTION_ERROR);
                case EVENT_PACKET_SUMMARIES:
                    return unexpectedEvent(event);
                case EVENT_PACKET_SUMMARIES_END:
                    notifyGetSummariesFailed(OperationResult.DEVICE_ERROR);
                    return goToReady(OperationResult.DEVICE_ERROR);
                case EVENT_PACKET_GET_SUMMARIES:
                    GetSummariesPacket getSummariesPacket = (GetSummariesPacket) params[0];
                    if (getSummariesPacket.isSuccess()) {
                        int format = getSummariesPacket.getFormat();
                        switch (format) {
                            case 0:
                            case 1:
                                break;
                            default:
                                sendAbortPacket();
                                notifyGetSummariesFailed(OperationResult.UNRECOGNIZED_FORMAT);
                                LOG.error("handleEvent_WAIT_SUMMARY_HEADER format=" + format);
                                return goToReady(OperationResult.UNRECOGNIZED_FORMAT);
                        }
                        // The buffer is created only here, so the body handler can rely on
                        // state.summaries being set; setState clears it again on READY.
                        state.summaries = new SummaryBuffer(getSummariesPacket.getSummaryCount());
                        notifyGetSummariesProgress(1);
                        setState(STATE_WAIT_SUMMARY_BODY);
                        return OperationResult.SUCCESS;
                    } else {
                        notifyGetSummariesFailed(OperationResult.DEVICE_ERROR);
                        return goToReady(OperationResult.DEVICE_ERROR);
                    }
                case EVENT_PACKET_ACTIVITY:
                    return unexpectedEvent(event);
                case EVENT_PACKET_ACTIVITY_END:
                    return unexpectedEvent(event);
                case EVENT_PACKET_GET_ACTIVITY:
                    return unexpectedEvent(event);
                case EVENT_DOWNLOAD_ACTIVITIES:
                    return OperationResult.SUMMARY_DOWNLOAD_IN_PROGRESS;
                case EVENT_REFRESH_SUMMARIES:
                    return OperationResult.SUMMARY_DOWNLOAD_IN_PROGRESS;
                case EVENT_TICK:
                    long elapsed = timer.getElapsedMillis();
                    if (elapsed % 5000 == 0) {
                        LOG.info("Still", getState());
                    }
                    if (elapsed >= 20000) {
                        sendAbortPacket();
                        notifyGetSummariesFailed(OperationResult.TIMEOUT);
                        return goToReady(OperationResult.TIMEOUT);
                    } else {
                        return OperationResult.SUCCESS;
                    }
                case EVENT_ABORT:
                    sendAbortPacket();
                    notifyGetSummariesFailed(OperationResult.USER_CANCELLED);
                    return goToReady(OperationResult.USER_CANCELLED);
            }
            throw new AssertionError("Unexpected enum constant " + event);
        }

    }

    /**
     * Single entry point for every event; returns the handler's OperationResult. An unknown state
     * code trips an assertion and gives ERROR.
     */
    private OperationResult handleEvent(int event, Object... params) {

        // The state is read once and chooses the handler. The state lock is held from that read
        // until the handler returns.
        synchronized (this.state) {
            int state = getState();

            // Ticks come with every poll, so they are left out of the verbose log.
            if (event != EVENT_TICK) {
                LOG.verbose("handleEvent", event, "in", state);
            }

            switch (state) {
                case STATE_READY:
                    return handleReadyState(event, params);
                case STATE_WAIT_ACTIVITY_BODY:
                    return handleWaitActivityBody(event, params);
                case STATE_WAIT_ACTIVITY_HEADER:
                    return handleWaitActivityHeader(event, params);
                case STATE_WAIT_SUMMARY_BODY:
                    return handleWaitSummaryBody(event, params);
                case STATE_WAIT_SUMMARY_HEADER:
                    return handleWaitSummaryHeader(event, params);
                default:
                    LogHelper.assertFailed(state);
                    return OperationResult.ERROR;
            }
        }

    }

    /**
     * Poller built from the value 1000 and the logger's tag; each run feeds EVENT_TICK into the
     * state machine, and setState restarts or stops it.
     */
    private final TaskPoller timer = TaskPoller.create(1000, "ActivityDownload_Helper", new Runnable() {
        @Override
        public void run() {
            handleEvent(EVENT_TICK);
        }
    });

    /**
     * Logs at info on success and at error otherwise; with no listeners it returns before posting
     * anything to MainHandler.
     */
    private void notifyStopCurrentActivity(final boolean success, final ActivitySummary activity) {
        LOG.infoOrError(success, "notifyStopCurrentActivity", success, activity);
        if (listeners.isEmpty()) {
            return;
        }
        MainHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator<Object> iterator = listeners.iterator();
                if (iterator.hasNext()) {
                    iterator.next();
                    throw null;
                }
            }
        });
    }

    /**
     * Same listener check as the other notify methods; reached only from the current-summary reply
     * in onPacket.
     */
    private void notifyGetCurrentSummary(final boolean success, final ActivitySummary activity) {
        LOG.infoOrError(success, "notifyGetCurrentSummary", success, activity);
        if (listeners.isEmpty()) {
            return;
        }
        MainHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator<Object> iterator = listeners.iterator();
                if (iterator.hasNext()) {
                    iterator.next();
                    throw null;
                }
            }
        });
    }

    /**
     * Logs only the number of summaries, not their contents, before the listener check.
     */
    private void notifyGetSummaries(final List<? extends ActivitySummary> activities) {
        LOG.info("notifyGetSummaries", activities.size());
        if (listeners.isEmpty()) {
            return;
        }
        MainHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator<Object> iterator = listeners.iterator();
                if (iterator.hasNext()) {
                    iterator.next();
                    throw null;
                }
            }
        });
    }

    /**
     * Called only after a successful decode; failures go through notifyGetActivityFailed instead.
     */
    private void notifyDownloadActivity(final ActivitySummary activity, final ActivityData activityData) {
        LOG.info("notifyDownloadActivity", activityData);
        if (listeners.isEmpty()) {
            return;
        }
        MainHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator<Object> iterator = listeners.iterator();
                if (iterator.hasNext()) {
                    iterator.next();
                    throw null;
                }
            }
        });
    }

    /**
     * Reply to an erase request, passed straight from onPacket without touching the state machine.
     */
    private void notifyEraseActivities(final boolean success) {
        LOG.infoOrError(success, "notifyEraseActivities", success);
        if (listeners.isEmpty()) {
            return;
        }
        MainHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator<Object> iterator = listeners.iterator();
                if (iterator.hasNext()) {
                    iterator.next();
                    throw null;
                }
            }
        });
    }

    /**
     * Device-initiated event forwarded from onPacket regardless of the current state.
     */
    private void notifyActivityStarted(final ActivitySummary activity) {
        LOG.info("notifyActivityStarted", activity);
        if (listeners.isEmpty()) {
            return;
        }
        MainHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator<Object> iterator = listeners.iterator();
                if (iterator.hasNext()) {
                    iterator.next();
                    throw null;
                }
            }
        });
    }

    /**
     * Forwards the stop time, reason and save status exactly as the ended packet reports them.
     */
    private void notifyActivityEnded(final DateValue stopTime, final RideMode reason, final SaveStatus state) {
        LOG.info("notifyActivityEnded", stopTime, reason, state);
        if (listeners.isEmpty()) {
            return;
        }
        MainHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator<Object> iterator = listeners.iterator();
                if (iterator.hasNext()) {
                    iterator.next();
                    throw null;
                }
            }
        });
    }

    /**
     * Logs at error because every caller reports a failed summaries request.
     */
    private void notifyGetSummariesFailed(final OperationResult status) {
        LOG.error("notifyGetSummariesFailed", status);
        if (listeners.isEmpty()) {
            return;
        }
        MainHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator<Object> iterator = listeners.iterator();
                if (iterator.hasNext()) {
                    iterator.next();
                    throw null;
                }
            }
        });
    }

    /**
     * Logged at verbose because it fires once per received summary part.
     */
    private void notifyGetSummariesProgress(final int progress) {
        LOG.verbose("notifyGetSummariesProgress", progress);
        if (listeners.isEmpty()) {
            return;
        }
        MainHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator<Object> iterator = listeners.iterator();
                if (iterator.hasNext()) {
                    iterator.next();
                    throw null;
                }
            }
        });
    }

    /**
     * Reports the device's reply to an abort command, separately from the OperationResult the
     * state handlers already returned.
     */
    private void notifyAbort(final boolean success) {
        LOG.infoOrError(success, "notifyAbort", success);
        if (listeners.isEmpty()) {
            return;
        }
        MainHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator<Object> iterator = listeners.iterator();
                if (iterator.hasNext()) {
                    iterator.next();
                    throw null;
                }
            }
        });
    }

    /**
     * Called once per queued activity by failAll, or directly when a single activity fails to
     * decode.
     */
    private void notifyGetActivityFailed(final ActivitySummary activity, final OperationResult status) {
        LOG.error("notifyGetActivityFailed", activity, status);
        if (listeners.isEmpty()) {
            return;
        }
        MainHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator<Object> iterator = listeners.iterator();
                if (iterator.hasNext()) {
                    iterator.next();
                    throw null;
                }
            }
        });
    }

    /**
     * The only notify method that logs nothing before the listener check; it fires once per
     * received activity part.
     */
    private void notifyActivityProgress(final ActivitySummary activity, final ProgressPair progress) {
        if (listeners.isEmpty()) {
            return;
        }
        MainHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator<Object> iterator = listeners.iterator();
                if (iterator.hasNext()) {
                    iterator.next();
                    progress.first.intValue();
                    progress.second.intValue();
                    throw null;
                }
            }
        });
    }

}
