/*
 * Runs one request at a time over a control point: supported workouts, user data, the issue list
 * or an item upload. It uses a small state machine, with Ready as the idle state and one busy
 * state per kind of request. Packets from onPacket, ticks from the poller and disconnects from
 * onNotConnected become Event values. Each is handed to the current State while the stateContext
 * lock is held. Busy states report their outcome through the notify methods and then call
 * setState(new ReadyState()), which stops the poller; entering any other state restarts it. The
 * State classes are inner classes, so they share the outer logger, poller, request counter and
 * send and notify methods.
 */
package userdata;

import activity.download.MainHandler;
import app.capability.SensorMessages;
import app.firmware.BaseFirmwareHelper;
import app.issues.IssueList;
import app.log.FormatUtils;
import app.log.LogHelper;
import app.log.TagLogger;
import app.log2.Poller;
import app.packet.field.IssueInfo;
import app.packet.field.MachineMetrics;
import app.user.UserDataType;
import activity.download.ControlPointHelper;
import packet.gcudcp.ItemUploadResponsePacket;
import packet.gcudcp.ResponsePacket;
import packet.gcudcp.SupportedWorkoutPacket;
import packet.gcudcp.UploadIssuesPacket;
import packet.gcudcp.UploadIssuesRequestPacket;
import packet.gcudcp.UploadStatusPacket;
import packet.gcudcp.UserDataInputPacket;

import com.ralrevio.connector.packets.Packet;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

public class UserDataControlPoint extends ControlPointHelper implements SensorMessages {

    /**
     * Logger whose prefix setState switches to the current state's name on every transition, so
     * its lines show which state they came from.
     */
    private final TagLogger log;
    /**
     * Holds the current State and the request counter, and is the monitor that onPoll, onPacket,
     * onNotConnected, setState and nextCounter synchronize on. Events are therefore handled one at
     * a time. Java monitors are reentrant, so handleEvent can call setState and nextCounter while
     * already holding this lock.
     */
    private final StateContext stateContext;
    /**
     * CopyOnWriteArraySet iterators walk a snapshot. The Runnables posted by the notify methods
     * can therefore iterate while clearListeners empties the set on another thread, without a
     * ConcurrentModificationException.
     */
    private final CopyOnWriteArraySet listeners;
    /**
     * Its elapsed value becomes the argument of every poll event, and each busy state compares
     * that value against its own timeout limit.
     */
    private final Poller pollTimer;

    /**
     * Order matters: setState at the end calls pollTimer.stopPolling, so it must run after
     * pollTimer is assigned or it would hit a null field. StateContext already starts in Ready;
     * this extra setState is what puts the poller into its stopped state.
     */
    public UserDataControlPoint(ControlPointHelper.ControlPointHost controlPointHost) {
        super(controlPointHost, 0xE024);
        log = new TagLogger("FEUserDataControlPointHelper");
        stateContext = new StateContext();
        listeners = new CopyOnWriteArraySet<>();
        pollTimer = new Poller(1000, "FEUserDataControlPointHelper") {

            @Override
            protected void onPoll() {
                // Poll events take the same lock as packet events, so a timeout can never
                // interleave with a response that is halfway through being handled.
                synchronized (UserDataControlPoint.this.stateContext) {
                    long elapsed = UserDataControlPoint.this.pollTimer.getElapsedSeconds();
                    // Logs only when elapsed is a multiple of 5 (0, 5, 10, ...) rather than on
                    // every tick.
                    if (elapsed % 5L == 0L)
                        UserDataControlPoint.this.log.verbose(new Object[] {
                                "onPoll"
                        });
                    // Elapsed is boxed as a Long because the busy states unbox args[0] as Long;
                    // any other boxed type would throw ClassCastException there.
                    UserDataControlPoint.this.stateContext.state.handleEvent(Event.poll, new Object[] {
                            Long.valueOf(elapsed)
                    });
                }
            }

        };
        setState(new ReadyState());
    }

    /**
     * Cancels an upload by sending the opcode from getUploadOpCode with tag 199 and a fresh
     * counter value. Tag 199 is the packet type that onPacket routes back as send_item_rsp.
     */
    private boolean sendCancelUploadItemReq() {
        log.info(new Object[] {
                "sendCancelUploadItemReq"
        });
        return executeCommand(ItemUploadResponsePacket.getUploadOpCode(), 199, nextCounter())
                .isSuccess();
    }

    /**
     * Writes the encoded issue-list request with tag 200 and a fresh counter value. The replies
     * come back as packet type 205 and are collected one by one by GettingIssuesState.
     */
    private boolean sendGetAllIssuesReq() {
        log.info(new Object[] {
                "sendGetAllIssuesReq"
        });
        return executeWriteCommand(UploadIssuesRequestPacket.encodeRequest(), 200, nextCounter())
                .isSuccess();
    }

    /**
     * Unlike the other senders, this one passes no counter value. Its single reply is packet type
     * 202, which GettingSupportedWorkoutsState consumes.
     */
    private boolean sendGetSupportedWorkoutsReq() {
        log.info(new Object[] {
                "sendGetSupportedWorkoutsReq"
        });
        return executeCommand(SupportedWorkoutPacket.getOpCode(), 202).isSuccess();
    }

    /**
     * UploadingItemState calls this every third poll tick. It sends the opcode from
     * getDeleteOpCode with tag 199, so its reply also arrives as send_item_rsp and is sorted by
     * opcode there.
     */
    private boolean sendGetUploadProcessingStatus() {
        log.info(new Object[] {
                "sendGetUploadProcessingStatus"
        });
        return executeCommand(ItemUploadResponsePacket.getDeleteOpCode(), 199, nextCounter())
                .isSuccess();
    }

    /**
     * Encodes the user data into a collection of byte arrays and writes them in order, each with
     * tag 201, the type whose reply becomes send_user_data_rsp.
     */
    private boolean sendUserDataReq(BaseFirmwareHelper gcFirmwareHelper, Integer integer,
            UserDataType userDataType, String s) {
        AbstractCollection packets = UserDataInputPacket.encodeUserData(gcFirmwareHelper, integer, userDataType, s);
        // An empty encoding counts as a failure, so ReadyState stays Ready and returns 4 without
        // writing anything.
        if (packets.isEmpty()) {
            log.error(new Object[] {
                    "sendUserDataReq no packets"
            });
            return false;
        }
        // Stops at the first failed write. Packets before it have already gone out: with three
        // packets and a failure on the second, the first was sent and the third never is.
        for (byte[] packetBytes : (AbstractCollection<byte[]>) packets) {
            if (!executeWriteCommand(packetBytes, 201).isSuccess())
                return false;
        }
        return true;
    }

    /**
     * The only place the state changes. It runs under the lock, so a state swap is never seen
     * halfway by a concurrent event.
     */
    private void setState(State state1) {
        synchronized (stateContext) {
            log.info(new Object[] {
                    "setState", stateContext.state, "to", state1
            });
            stateContext.state = state1;
            log.withPrefix(state1.toString());
            // Only Ready stops the poller; every other state (isReady false) restarts it. Poll
            // events, and with them the timeouts, therefore run only while a request is
            // outstanding.
            if (state1.isReady())
                pollTimer.stopPolling();
            else
                pollTimer.restart();
        }
    }

    /**
     * Yields values 0 to 1000 inclusive and then wraps. With counter at 1000 it returns 1000 and
     * stores 1001; the next call sees 1001 > 1000, resets to 0 and returns 0.
     */
    private int nextCounter() {
        synchronized (stateContext) {
            if (stateContext.counter > 1000)
                stateContext.counter = 0;
            return stateContext.counter++;
        }
    }

    /**
     * Like the other notify methods, it logs first and returns at once when no listener is
     * registered; only then does it post a Runnable to MainHandler instead of calling listeners
     * inline.
     */
    private void notifyGetIssuesProgress(final int nIssues) {
        log.info(new Object[] {
                "notifyGetIssuesProgress", Integer.valueOf(nIssues)
        });
        if (listeners.isEmpty()) {
            return;
        } else {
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
            return;
        }
    }

    /**
     * Called with the state's own IssueList, which may hold only part of the list on cancel (3),
     * timeout (6), error (1) or disconnect (7). The log reads issues.size(), so issues must not be
     * null.
     */
    private void notifyGetIssuesResult(final int statusCode, final Collection issues) {
        log.info(new Object[] {
                "notifyGetIssuesResult", Integer.valueOf(statusCode), Integer.valueOf(issues.size())
        });
        if (listeners.isEmpty()) {
            return;
        } else {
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
            return;
        }
    }

    /**
     * Vendor and supportedWorkoutIds are non-null only on the success path, where status is 0.
     * Every timeout, failure or disconnect passes null for both.
     */
    private void notifyGetSupportedWorkouts(final int statusCode, final Integer vendor,
            final List supportedWorkoutIds) {
        log.info(new Object[] {
                "notifyGetSupportedWorkouts", Integer.valueOf(statusCode), vendor
        });
        if (listeners.isEmpty()) {
            return;
        } else {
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
            return;
        }
    }

    /**
     * Accepts 0 to 100 inclusive: 0 and 100 pass, while -1 or 101 are logged as errors and dropped
     * before the listener check.
     */
    private void notifySendUploadItemProgress(final int percentComplete) {
        if (percentComplete < 0 || percentComplete > 100) {
            log.error(new Object[] {
                    "notifySendUploadItemProgress invalid progressPercent", Integer
                            .valueOf(percentComplete)
            });
            return;
        }
        log.verbose(new Object[] {
                "notifySendUploadItemProgress", Integer.valueOf(percentComplete)
        });
        if (listeners.isEmpty()) {
            return;
        } else {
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
            return;
        }
    }

    /**
     * Every caller shown passes null for machineMetrics, so only the status code carries the
     * outcome.
     */
    private void notifySendUploadItemResult(final int statusCode, final MachineMetrics machineMetrics) {
        log.info(new Object[] {
                "notifySendUploadItemResult", Integer.valueOf(statusCode), machineMetrics
        });
        if (listeners.isEmpty()) {
            return;
        } else {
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
            return;
        }
    }

    /**
     * Status codes used: 0 when the reply's dataCode is 1, 1 for dataCode 0 or 2, 5 for dataCode
     * 3, 6 on timeout and 7 on disconnect.
     */
    private void notifySendUserDataResult(final int statusCode) {
        log.info(new Object[] {
                "notifySendUserDataResult", Integer.valueOf(statusCode)
        });
        if (listeners.isEmpty()) {
            return;
        } else {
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
            return;
        }
    }

    /**
     * Called straight from onPacket for type 203, without the lock and without asking the current
     * state, so it fires in any state, Ready included.
     */
    private void notifyUserDataInEffect() {
        log.info(new Object[] {
                "notifyUserDataInEffect"
        });
        if (listeners.isEmpty())
            return;
        else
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
     * Starts an upload by writing the encoded MachineMetrics with tag 199. UploadingItemState then
     * handles everything that comes back under that tag.
     */
    private boolean sendBeginUploadReq(MachineMetrics machineMetrics) {
        log.info(new Object[] {
                "sendBeginUploadReq", machineMetrics
        });
        return executeWriteCommand(ItemUploadResponsePacket.encode(machineMetrics), 199, nextCounter())
                .isSuccess();
    }

    /**
     * Uses tag 200 like sendGetAllIssuesReq. GettingIssuesState reports the cancel whether or not
     * this send succeeds.
     */
    private boolean sendCancelGetAllIssuesReq() {
        log.info(new Object[] {
                "sendCancelGetAllIssuesReq"
        });
        return executeCommand(UploadIssuesRequestPacket.getOpCode(), 200, nextCounter())
                .isSuccess();
    }

    @Override
    protected void onConnected() {
        super.onConnected();
        // Registers the capability on every connect; super.onConnected runs first so the base
        // class has finished its own connect handling.
        registerCapability(SensorMessages.MessageType.FEUserDataControlPoint);
    }

    @Override
    protected void onNotConnected() {
        // Lets the current state react. Ready ignores the disconnect, while each busy state
        // reports 7 and returns to Ready.
        super.onNotConnected();
        synchronized (stateContext) {
            stateContext.state.handleEvent(Event.on_app_disconnect, new Object[0]);
        }
    }

    @Override
    public void onPacket(Packet packet) {
        // Maps packet types to events. Any type not listed, including 200, is dropped without
        // reaching the state machine.
        switch (packet.getType()) {
            case 199:
                synchronized (stateContext) {
                    stateContext.state.handleEvent(Event.send_item_rsp, new Object[] {
                            packet
                    });
                }
                break;
            case 201:
                synchronized (stateContext) {
                    stateContext.state.handleEvent(Event.send_user_data_rsp, new Object[] {
                            packet
                    });
                }
                break;
            case 202:
                synchronized (stateContext) {
                    stateContext.state.handleEvent(Event.get_supported_workouts_rsp, new Object[] {
                            packet
                    });
                }
                break;
            // Type 203 skips the state machine entirely and only notifies.
            case 203:
                notifyUserDataInEffect();
                break;
            case 204:
                synchronized (stateContext) {
                    stateContext.state.handleEvent(Event.send_item_event, new Object[] {
                            packet
                    });
                }
                break;
            case 205:
                synchronized (stateContext) {
                    stateContext.state.handleEvent(Event.get_issues_rsp, new Object[] {
                            packet
                    });
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void clearListeners() {
        listeners.clear();
    }

    /**
     * The idle state and the only one that starts requests. Each request is sent first and the
     * state changes only if the send succeeded; otherwise it stays Ready and returns 4.
     */
    private class ReadyState extends State {

        @Override
        boolean isReady() {
            return true;
        }

        @Override
        int handleEvent(Event event, Object... args) {
            switch (event) {
                case send_user_data_cancel:
                case get_issues_cancel:
                case send_item_cancel:
                    return ignore(event);
                // setState stops the poller on Ready, so a poll arriving here is a late tick. Like
                // any stray response, it is logged and answered with 1.
                case poll:
                case send_user_data_rsp:
                case get_supported_workouts_rsp:
                case get_issues_rsp:
                case send_item_rsp:
                case send_item_event:
                    return unexpected(event);
                case get_supported_workouts_req:
                    if (sendGetSupportedWorkoutsReq()) {
                        log.info(new Object[] {
                                "handleEvent", event, "sendGetSupportedWorkoutsReq OK"
                        });
                        setState(new GettingSupportedWorkoutsState());
                        return 0;
                    }
                    log.error(new Object[] {
                            "handleEvent", event, "sendGetSupportedWorkoutsReq FAILED"
                    });
                    return 4;
                // Expects args[1] as an Integer, args[2] as a UserDataType and args[3] as a
                // String; any other type throws ClassCastException before anything is sent.
                case send_user_data_req: {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(args[0]);
                    Integer integer = (Integer) args[1];
                    UserDataType userDataType = (UserDataType) args[2];
                    String s1 = (String) args[3];
                    if (sendUserDataReq(null, integer, userDataType, s1)) {
                        setState(new SendingUserDataState());
                        return 0;
                    }
                    return 4;
                }
                case get_issues_req:
                    if (sendGetAllIssuesReq()) {
                        log.info(new Object[] {
                                "handleEvent", event, "sendGetAllIssuesReq OK"
                        });
                        setState(new GettingIssuesState());
                        return 0;
                    }
                    log.error(new Object[] {
                            "handleEvent", event, "sendGetAllIssuesReq FAILED"
                    });
                    return 4;
                // args[0] must be the MachineMetrics to upload. The new UploadingItemState starts
                // its sequence and byte counters at 0.
                case send_item_req:
                    android.support.v4.media.session.UnimplementedTypeCast.cast(args[0]);
                    if (sendBeginUploadReq((MachineMetrics) args[0])) {
                        log.info(new Object[] {
                                "sendUploadItem sendItemUploadPacket OK"
                        });
                        setState(new UploadingItemState(null));
                        return 0;
                    }
                    log.error(new Object[] {
                            "sendUploadItem sendItemUploadPacket FAILED"
                    });
                    return 4;
                case on_app_disconnect:
                    return ignore(event);
                // Every Event constant has a case above, so this branch is reached only if a
                // constant is added without one.
                default:
                    LogHelper.assertFailed(event);
                    return unexpected(event);
            }
        }

        @Override
        public String toString() {
            return "Ready";
        }

        private ReadyState() {
        }

    }

    /**
     * Gathers issue packets into its own IssueList. A new state object is made for each request,
     * so every request starts from an empty list.
     */
    private class GettingIssuesState extends State {

        @Override
        int handleEvent(Event event, Object... args) {
            switch (event) {
                case send_user_data_cancel:
                    return ignore(event);
                // Reports 3 with the issues gathered so far and returns to Ready, whether or not
                // the cancel request was sent.
                case get_issues_cancel: {
                    boolean ok = sendCancelGetAllIssuesReq();
                    log.infoOrError(ok, new Object[] {
                            "handleEvent", event, "sendCancelGetAllIssuesReq", FormatUtils.okOrFailed(ok)
                    });
                    notifyGetIssuesResult(3, issues);
                    setState(new ReadyState());
                    return 0;
                }
                case poll:
                    // Times out once elapsed passes 16. At 17, for example, it reports 6 with the
                    // partial list; at 16 or below nothing happens.
                    if ((Long) args[0] > 16L) {
                        log.error(new Object[] {
                                "handleEvent", event, "TIMEOUT"
                        });
                        notifyGetIssuesResult(6, issues);
                        setState(new ReadyState());
                    }
                    return 0;
                case send_user_data_rsp:
                case get_supported_workouts_rsp:
                    return unexpected(event);
                // issueType 0 ends with result 0 and issueType 1 ends with result 1. Type 2 adds
                // one issue and reports the new count while staying here. Any other type is
                // silently ignored and the state keeps waiting.
                case get_issues_rsp: {
                    UploadIssuesPacket issuesPacket = (UploadIssuesPacket) args[0];
                    int issueType = issuesPacket.getIssueType();
                    if (issueType == 0) {
                        log.info(new Object[] {
                                "handleEvent", event, issueType
                        });
                        notifyGetIssuesResult(0, issues);
                        setState(new ReadyState());
                    } else if (issueType == 1) {
                        log.error(new Object[] {
                                "handleEvent", event, issueType
                        });
                        notifyGetIssuesResult(1, issues);
                        setState(new ReadyState());
                    } else if (issueType == 2) {
                        IssueInfo issueInfo = issuesPacket.getIssueInfo();
                        // A type-2 packet without an issue trips assertFailed but leaves both the
                        // list and the state unchanged.
                        if (issueInfo != null) {
                            issues.add(issueInfo);
                            notifyGetIssuesProgress(issues.size());
                        } else {
                            LogHelper.assertFailed("UploadIssuesPacketType type ISSUE had null issue");
                        }
                    }
                    return 0;
                }
                case send_item_cancel:
                    return ignore(event);
                // Any new request is turned away as busy here.
                case get_supported_workouts_req:
                case send_user_data_req:
                case get_issues_req:
                case send_item_req:
                    return rejectBusy(event);
                case on_app_disconnect:
                    notifyGetIssuesResult(7, issues);
                    setState(new ReadyState());
                    return 0;
                // send_item_rsp and send_item_event have no case in this state, so they land here
                // and trip assertFailed before returning 1.
                default:
                    break;
            }
            LogHelper.assertFailed(event);
            return unexpected(event);
        }

        @Override
        public String toString() {
            return "GettingIssues";
        }

        /**
         * Owned by this state instance and passed as-is to every issue notification.
         */
        final IssueList issues;

        private GettingIssuesState() {
            issues = new IssueList();
        }

    }

    /**
     * Waits for the single type-202 reply to a supported-workouts request.
     */
    private class GettingSupportedWorkoutsState extends State {

        @Override
        int handleEvent(Event event, Object... args) {
            switch (event) {
                case send_user_data_cancel:
                case get_issues_cancel:
                case send_item_cancel:
                    return ignore(event);
                case poll:
                    // Times out after 12: at elapsed 13 it reports 6 with a null vendor and list,
                    // then goes back to Ready.
                    if ((Long) args[0] > 12L) {
                        log.error(new Object[] {
                                "handleEvent", event, "TIMEOUT"
                        });
                        notifyGetSupportedWorkouts(6, null, null);
                        setState(new ReadyState());
                    }
                    return 0;
                case send_user_data_rsp:
                case get_issues_rsp:
                case send_item_rsp:
                case send_item_event:
                    return unexpected(event);
                case get_supported_workouts_rsp: {
                    SupportedWorkoutPacket workoutPacket = (SupportedWorkoutPacket) args[0];
                    // A success code passes the vendor and workout ids on; any other code reports
                    // 1 with nulls. Either way the state returns to Ready.
                    if (ResponsePacket.ResponseCodes.isSuccessCode(workoutPacket.getResponseCode())) {
                        notifyGetSupportedWorkouts(0, workoutPacket.getVendor(), workoutPacket.getSupportedWorkoutIds());
                    } else {
                        notifyGetSupportedWorkouts(1, null, null);
                    }
                    setState(new ReadyState());
                    return 0;
                }
                case get_supported_workouts_req:
                case send_user_data_req:
                case get_issues_req:
                case send_item_req:
                    return rejectBusy(event);
                case on_app_disconnect:
                    notifyGetSupportedWorkouts(7, null, null);
                    setState(new ReadyState());
                    return 0;
                default:
                    break;
            }
            LogHelper.assertFailed(event);
            return unexpected(event);
        }

        @Override
        public String toString() {
            return "GettingSupportedWorkouts";
        }

        private GettingSupportedWorkoutsState() {
        }

    }

    /**
     * Waits for the single type-201 reply to the user data packets. It has the shortest timeout of
     * the busy states.
     */
    private class SendingUserDataState extends State {

        @Override
        int handleEvent(Event event, Object... args) {
            switch (event) {
                // Unlike the issue and upload cancels, this sends no cancel request and notifies
                // no listener; it only returns to Ready.
                case send_user_data_cancel:
                    log.warn(new Object[] {
                            "handleEvent", event, "go to ready"
                    });
                    setState(new ReadyState());
                    return 0;
                case get_issues_cancel:
                case send_item_cancel:
                    return ignore(event);
                case poll:
                    // At elapsed 4 or later it reports 6 and returns to Ready.
                    if ((Long) args[0] > 3L) {
                        log.error(new Object[] {
                                "handleEvent", event, "TIMEOUT"
                        });
                        notifySendUserDataResult(6);
                        setState(new ReadyState());
                    }
                    return 0;
                case send_user_data_rsp: {
                    int dataCode = ((UserDataInputPacket) args[0]).getDataCode();
                    // dataCode 1 gives result 0, 0 and 2 give 1, and 3 gives 5. Any other code
                    // notifies nobody but still returns to Ready.
                    switch (dataCode) {
                        case 0:
                            notifySendUserDataResult(1);
                            break;
                        case 1:
                            notifySendUserDataResult(0);
                            break;
                        case 2:
                            notifySendUserDataResult(1);
                            break;
                        case 3:
                            notifySendUserDataResult(5);
                            break;
                        default:
                            break;
                    }
                    setState(new ReadyState());
                    return 0;
                }
                case get_supported_workouts_rsp:
                case get_issues_rsp:
                case send_item_rsp:
                case send_item_event:
                    return unexpected(event);
                case get_supported_workouts_req:
                case send_user_data_req:
                case get_issues_req:
                case send_item_req:
                    return rejectBusy(event);
                case on_app_disconnect:
                    notifySendUserDataResult(7);
                    setState(new ReadyState());
                    return 0;
                default:
                    break;
            }
            LogHelper.assertFailed(event);
            return unexpected(event);
        }

        @Override
        public String toString() {
            return "SendingUserData";
        }

        private SendingUserDataState() {
        }

    }

    /**
     * Follows one item upload. It queries the processing status on a schedule, sorts tag-199
     * responses by opcode, and handles status events from type 204. It also tracks the expected
     * acknowledgement index and the count of acknowledged bytes.
     */
    private class UploadingItemState extends State {

        private boolean hasMoreChunks() {
            throw null;
        }

        @Override
        int handleEvent(Event event, Object... args) {
            switch (event) {
                case send_user_data_cancel:
                case get_issues_cancel:
                    return ignore(event);
                // Reports 3 and returns to Ready, whether or not the cancel request was sent.
                case send_item_cancel: {
                    boolean ok = sendCancelUploadItemReq();
                    log.infoOrError(ok, new Object[] {
                            "handleEvent", event, "sendCancelUploadItemReq", FormatUtils.okOrFailed(ok)
                    });
                    notifySendUploadItemResult(3, null);
                    setState(new ReadyState());
                    return 0;
                }
                case poll: {
                    long pollCount = (Long) args[0];
                    // Past 16 the upload times out with 6. Below that, every multiple of 3 sends a
                    // status query: elapsed 0, 3, 6, 9, 12 and 15 query, and 17 times out.
                    if (pollCount > 16L) {
                        log.error(new Object[] {
                                "handleEvent", event, "TIMEOUT"
                        });
                        notifySendUploadItemResult(6, null);
                        setState(new ReadyState());
                    } else if (pollCount % 3L == 0L) {
                        sendGetUploadProcessingStatus();
                    }
                    return 0;
                }
                case send_user_data_rsp:
                case get_supported_workouts_rsp:
                case get_issues_rsp:
                    return unexpected(event);
                case send_item_rsp: {
                    ItemUploadResponsePacket responsePacket = (ItemUploadResponsePacket) args[0];
                    int rspCode = responsePacket.getResponseCode();
                    int opCode = responsePacket.getOpCode();
                    // Responses are sorted by opcode, not by response code. Opcodes 0, 1, 11, 35,
                    // 51 and 52 are only logged, 36 carries progress, and unknown opcodes return 0
                    // with no log.
                    switch (opCode) {
                        case 0:
                        case 1:
                        case 11:
                        case 35:
                        case 51:
                        case 52:
                            log.verbose(new Object[] {
                                    "handleEvent", event, "ignoring", opCode
                            });
                            return 0;
                        case 36:
                            notifySendUploadItemProgress(responsePacket.getProgress());
                            return 0;
                        case 31:
                        case 33: {
                            // A non-success response code ends the upload with result 1 before the
                            // sub-code is looked at.
                            if (!ResponsePacket.ResponseCodes.isSuccessCode(rspCode)) {
                                log.error(new Object[] {
                                        "handleEvent", event, "rspCode", Integer.valueOf(rspCode)
                                });
                                notifySendUploadItemResult(1, null);
                                setState(new ReadyState());
                                return 0;
                            }
                            int errorCode = responsePacket.getSubCode();
                            if (errorCode == 0) {
                                responsePacket.getItemName();
                                throw null;
                            }
                            log.error(new Object[] {
                                    "handleEvent", event, "errorCode", Integer.valueOf(errorCode)
                            });
                            notifySendUploadItemResult(1, null);
                            setState(new ReadyState());
                            return 0;
                        }
                        // A chunk acknowledgement passes three checks in order: response code,
                        // sub-code, then index against sequence. Failing any of them ends the
                        // upload with result 1.
                        case 32: {
                            if (!ResponsePacket.ResponseCodes.isSuccessCode(rspCode)) {
                                log.error(new Object[] {
                                        "handleEvent", event, "rspCode", Integer.valueOf(rspCode)
                                });
                                notifySendUploadItemResult(1, null);
                                setState(new ReadyState());
                                return 0;
                            }
                            int errorCode = responsePacket.getSubCode();
                            if (errorCode != 0) {
                                log.error(new Object[] {
                                        "handleEvent", event, "errorCode", Integer.valueOf(errorCode)
                                });
                                notifySendUploadItemResult(1, null);
                                setState(new ReadyState());
                                return 0;
                            }
                            // After two acknowledged chunks, sequence is 2, so an index of 1 or 3
                            // fails; an index of 2 is accepted and moves sequence to 3.
                            int index = responsePacket.getIndex();
                            int expected = sequence;
                            if (index != expected) {
                                log.error(new Object[] {
                                        "handleEvent", errorCode, "sequence number mismatch actual=" + index,
                                        "expected=" + sequence
                                });
                                notifySendUploadItemResult(1, null);
                                setState(new ReadyState());
                                return 0;
                            }
                            sequence = expected + 1;
                            // Moves the acknowledged chunk's size into sentBytes and clears the
                            // pending size, so sentBytes counts only bytes the other side has
                            // confirmed.
                            sentBytes += pendingChunkSize;
                            pendingChunkSize = 0;
                            if (hasMoreChunks()) {
                                log.info(new Object[] {
                                        "handleEvent", event, "OK"
                                });
                                pollTimer.resetPollCount();
                                throw null;
                            }
                            log.error(new Object[] {
                                    "handleEvent", event, "sendNextUploadChunk FAILED"
                            });
                            notifySendUploadItemResult(1, null);
                            setState(new ReadyState());
                            return 0;
                        }
                        default:
                            return 0;
                    }
                }
                // Status events from type 204: code 11 ends with 1, 12 ends with 0 and 13 reports
                // progress. Other codes are logged and the upload keeps waiting.
                case send_item_event: {
                    UploadStatusPacket statusPacket = (UploadStatusPacket) args[0];
                    int eventCode = statusPacket.getOpCode();
                    switch (eventCode) {
                        case 11:
                            notifySendUploadItemResult(1, null);
                            setState(new ReadyState());
                            break;
                        case 12:
                            notifySendUploadItemResult(0, null);
                            setState(new ReadyState());
                            break;
                        case 13:
                            notifySendUploadItemProgress(statusPacket.getProgress());
                            break;
                        default:
                            log.error(new Object[] {
                                    "handleEvent", event, "unexpected eventCode", Integer.valueOf(eventCode)
                            });
                            break;
                    }
                    return 0;
                }
                case get_supported_workouts_req:
                case send_user_data_req:
                case get_issues_req:
                case send_item_req:
                    return rejectBusy(event);
                // Like the other busy states, this one returns right after reporting result 7.
                case on_app_disconnect:
                    notifySendUploadItemResult(7, null);
                    setState(new ReadyState());
                    return 0;
                default:
                    LogHelper.assertFailed(event);
                    return unexpected(event);
            }
        }

        @Override
        public String toString() {
            return "UploadingItem";
        }

        /**
         * sequence is the index the next opcode-32 acknowledgement must carry. pendingChunkSize is
         * the size of the chunk awaiting that acknowledgement, and sentBytes is the total
         * acknowledged so far.
         */
        private int sequence;
        private int pendingChunkSize;
        private int sentBytes;

        /**
         * All three counters start at zero for each new upload, since Ready creates a fresh state
         * per request.
         */
        public UploadingItemState(MachineMetrics machineMetrics) {
            sequence = 0;
            pendingChunkSize = 0;
            sentBytes = 0;
        }
    }

    /**
     * Base of every state. Its helpers log the event and turn it into the return code that
     * handleEvent passes back.
     */
    private abstract class State {

        /**
         * Returns 0, the same as a handled event, so callers cannot tell an ignored event from a
         * handled one by the value alone.
         */
        protected int ignore(Event event) {
            log.verbose(new Object[] {
                "handleEvent", event, "ignored"
            });
            return 0;
        }

        /**
         * Used by every busy state for new requests, so a second request never replaces the
         * running one.
         */
        protected int rejectBusy(Event event) {
            log.warn(new Object[] {
                "handleEvent", event, "busy"
            });
            return 2;
        }

        /**
         * Logged at error level, unlike ignore, because the event does not fit the current state.
         */
        protected int unexpected(Event event) {
            log.error(new Object[] {
                "handleEvent", event, "unexpected"
            });
            return 1;
        }

        /**
         * Only ReadyState overrides this to return true; setState uses it to choose between
         * stopping and restarting the poller.
         */
        boolean isReady() {
            return false;
        }

        // Returns 0 when handled, 1 when unexpected, 2 when busy, 4 when sending failed.
        abstract int handleEvent(Event event, Object... args);

        @Override
        public abstract String toString();

        private State() {
        }

    }

    /**
     * Inner class so its constructor can build a ReadyState for the enclosing instance.
     */
    private class StateContext {

        State state;
        /**
         * Kept between 0 and 1000 by nextCounter and read only under this object's lock.
         */
        int counter;

        private StateContext() {
            state = new ReadyState();
            counter = 0;
        }

    }

    /**
     * poll comes from onPoll, the _rsp events and send_item_event from onPacket, and
     * on_app_disconnect from onNotConnected. The _req and _cancel events carry requests and
     * cancellations to the current state.
     */
    private enum Event {
        poll,
        send_user_data_cancel,
        send_user_data_rsp,
        get_supported_workouts_req,
        get_supported_workouts_rsp,
        get_issues_req,
        get_issues_cancel,
        get_issues_rsp,
        send_item_req,
        send_item_cancel,
        send_item_event,
        send_item_rsp,
        send_user_data_req,
        on_app_disconnect
    }

}
