/*
 * Runs a trainer spin-down calibration as a state machine: an optional warm-up, then a brake-off
 * spin-up and spin-down, a brake-on spin-up and spin-down, a read of the brake model strength, and
 * finally computing and writing a brake factor. Device replies arrive in onPacket, which turns
 * each packet type into an Event and hands it to the current State while holding the stateData
 * lock. The poller feeds poll events carrying elapsed milliseconds and the current speed the same
 * way. gotoState swaps the current State, starts or stops the poller and tells listeners of phase
 * changes. Results and the brake factor reach listeners through log.post, and failures reported
 * through handleFailureGoToReady end in ReadyState.
 */
package activity.download;

import capabilities.SpinDownAdvanced;
import app.capability.GradeControl;
import app.capability.InfoReader;
import app.bike.BikeModel;

import android.os.Build;

import com.ralrevio.connector.packets.Packet;

import java.util.concurrent.CopyOnWriteArraySet;

public class SpinDownAdvancedHelper extends ControlPointHelper implements SpinDownAdvanced {

    private static final util.Logger LOG = new util.Logger("SpinDownAdvancedHelper");

    /**
     * Fixed 2.096 m circumference that the speed lookup below uses to turn the grade state's value
     * into a linear speed.
     */
    private static final units.Circumference WHEEL_CIRCUMFERENCE = units.Circumference.from(app.units.Distance.fromMeters(2.096));

    /**
     * Copy-on-write set, so each loop over it works on a snapshot. Adding or clearing listeners
     * while a loop runs does not disturb it, and adding the same listener twice keeps one entry.
     */
    private final CopyOnWriteArraySet<SpinDownAdvanced.Listener> listeners = new CopyOnWriteArraySet<>();

    /**
     * Single holder for the current State and the spin-down results. Its fields are read and
     * written inside blocks synchronized on this object, which also serializes poll events against
     * packet events.
     */
    private final StateData stateData = new StateData();

    /**
     * Each tick delivers a poll event with the poller's elapsed milliseconds as obj[0] and the
     * speed as obj[1]. That is the layout every state's poll branch casts back out.
     */
    private final app.log2.Poller pollTimer = new app.log2.Poller(1000, "SpinDownAdvancedHelper") {
        @Override
        protected void onPoll() {
            // Holding the lock keeps a packet handler from replacing the state between reading
            // stateData.state and dispatching to it.
            synchronized (stateData) {
                app.units.LinearSpeed speed = getKickrSpeed();

                // A null speed becomes zero, so poll events from here always carry a non-null
                // speed. The spin-up states then compare zero against the target instead of taking
                // their null-speed failure branch.
                if (speed == null) {
                    LOG.warn("onPoll KICKR speed unknown");
                    speed = app.units.LinearSpeed.ZERO;
                }

                // Boxing turns the long from getElapsedMillis into a Long, which is what the
                // states cast obj[0] to.
                stateData.state.handleEvent(Event.poll, pollTimer.getElapsedMillis(), speed);
            }
        }
    };

    /**
     * Passes the host and a fixed number to ControlPointHelper. The machine itself starts in
     * ReadyState through StateData.
     */
    public SpinDownAdvancedHelper(ControlPointHelper.ControlPointHost observer) {
        super(observer, 57349);
    }

    //
    // FSM STATE
    //

    private boolean gotoState(State newState) {
        // A change is judged by SpinDownState value, not by State object. Moving between two
        // States that report the same value, such as WaitStartWarmUpState to WarmingUpState (both
        // WARMING_UP), replaces the State without notifying listeners.
        boolean stateChanged = false;

        synchronized (stateData) {
            if (stateData.state.getState() != newState.getState()) {
                stateChanged = true;
            }

            LOG.info("gotoState from", stateData.state, "to", newState);
            LOG.trace("" + newState.toString());

            // The new State takes effect before polling is adjusted, so the next tick already
            // dispatches to it.
            stateData.state = newState;

            // Only ReadyState answers false to needsPolling. The poller therefore runs for the
            // whole calibration and stops when it ends or fails.
            if (newState.needsPolling()) {
                pollTimer.startPolling();
            } else {
                pollTimer.stopPolling();
                // Entering ReadyState drops the current-run results. lastBrakeOffResult and
                // lastBrakeOnResult keep their values.
                stateData.brakeOffResult = null;
                stateData.brakeOnResult = null;
            }
        }

        // Listeners are told outside the lock, through log.post, and only when the reported phase
        // differs.
        if (stateChanged) {
            notifySpinDownStateChanged(newState.getState());
        }

        // Always true, which lets states write return gotoState(...) to report an event as
        // handled.
        return true;
    }

    //
    // SpinDownAdvanced
    //

    @Override
    public void addListener(SpinDownAdvanced.Listener listener) {
        // A listener already in the set is not added again.
        listeners.add(listener);
    }

    /**
     * Finds the helper registered for MessageType.WheelRevs and casts it to GradeControl. It then
     * converts the value from its grade state's getResistance into a linear speed using the fixed
     * circumference.
     */
    public app.units.LinearSpeed getKickrSpeed() {
        GradeControl wheelRevs = (GradeControl) getHost().getHelperFor(MessageType.WheelRevs);

        if (wheelRevs != null) {
            GradeControl.GradeState data = wheelRevs.getGradeState();

            if (data != null) {
                // The grade state is read fresh on every call, so each poll sees the latest value
                // the helper holds.
                return WHEEL_CIRCUMFERENCE.speedAt(data.getResistance());
            }
        }

        // Null means no WheelRevs helper or no grade state yet; onPoll maps this to zero.
        return null;
    }

    /**
     * Posts the brake-off result to the listeners through log.post rather than calling them
     * inline. When reached from onPacket, the calling thread holds the stateData lock.
     */
    private void sendBrakeOffSpindownResult(final SpinDownAdvanced.SpinDownResult result) {
        LOG.info("sendBrakeOffSpindownResult", result);

        // With no listeners nothing is posted. A listener added after posting is still reached,
        // because the loop reads the set when the Runnable runs.
        if (listeners.isEmpty()) {
            return;
        }

        log.post(new Runnable() {
            @Override
            public void run() {
                for (SpinDownAdvanced.Listener listener : listeners) {
                    listener.onBrakeOffSpindownResult(result);
                }
            }
        });
    }

    /**
     * Same delivery path as the brake-off result, carrying the brake-on spin-down result.
     */
    private void sendBrakeOnSpindownResult(final SpinDownAdvanced.SpinDownResult result) {
        LOG.info("sendBrakeOnSpindownResult", result);

        if (listeners.isEmpty()) {
            return;
        }

        log.post(new Runnable() {
            @Override
            public void run() {
                for (SpinDownAdvanced.Listener listener : listeners) {
                    listener.onBrakeOnSpindownResult(result);
                }
            }
        });
    }

    /**
     * Same delivery path, carrying the brake factor whose write was just accepted.
     */
    private void sendDeterminedBrakeFactor(final double brakeFactor) {
        LOG.info("sendDeterminedBrakeFactor", brakeFactor);

        if (listeners.isEmpty()) {
            return;
        }

        log.post(new Runnable() {
            @Override
            public void run() {
                for (SpinDownAdvanced.Listener listener : listeners) {
                    listener.onBrakeFactorDetermined(brakeFactor);
                }
            }
        });
    }

    /**
     * Called only from gotoState, after the lock is released, and only when the phase value
     * changes.
     */
    private void notifySpinDownStateChanged(final SpinDownAdvanced.SpinDownState spinDownState) {
        LOG.info("notifySpinDownStateChanged", spinDownState);

        if (listeners.isEmpty()) {
            return;
        }

        log.post(new Runnable() {
            @Override
            public void run() {
                for (SpinDownAdvanced.Listener listener : listeners) {
                    listener.onSpinDownStateChanged(spinDownState);
                }
            }
        });
    }

    /**
     * Registers the SpinDownAdvanced capability at connect time only for the single BikeModel
     * compared here. Other models can still gain it later when a type-57 features reply lists the
     * brake-strength spin-down feature.
     */
    @Override
    protected void onConnected() {
        super.onConnected();

        // getQuality supplies the model compared against the one constant below.
        BikeModel productType = getHost().getQuality();
        if (productType == BikeModel.WAHOO_KICKR_SNAP) {
            registerCapability(MessageType.SpinDownAdvanced);
        }

        else {
            LOG.info("onDeviceConnected", productType, "does not support SpinDownAdvanced");
        }
    }

    /**
     * Empties the listener set. A run in progress carries on, but its results and failures then
     * reach no one.
     */
    @Override
    protected void clearListeners() {
        LOG.info("clearListeners");
        listeners.clear();
    }

    /**
     * Each case casts the packet to the class matching its type number and turns its success flag
     * or payload into an Event for the current State. Types not listed are ignored.
     */
    @Override
    public void onPacket(Packet packet) {
        switch (packet.getType()) {
            // Spin-down report, handled the same way whichever spin-down phase is current.
            case 49:
                app.packets.SpindownInfoPacket resultPacket = (app.packets.SpindownInfoPacket) packet;
                synchronized (stateData) {
                    // Both fields stay null when no DeviceInfo helper is registered, and the
                    // result is still built.
                    String serial = null;
                    String firmware = null;
                    InfoReader deviceInfo = (InfoReader) getHost().getHelperFor(MessageType.DeviceInfo);
                    if (deviceInfo != null) {
                        serial = deviceInfo.readInfo(InfoReader.InfoField.SERIAL_NUMBER);
                        firmware = deviceInfo.readInfo(InfoReader.InfoField.FIRMWARE_REVISION);
                    }

                    // The firmware revision becomes the result's version field.
                    SpinDownResultImpl result = new SpinDownResultImpl(resultPacket.getOffset(), resultPacket.getTemperature(), resultPacket.getTime(), firmware, serial);

                    // Only BrakeOffSpinDownState and BrakeOnSpinDownState act on spindown_result;
                    // every other state logs it as unexpected.
                    stateData.state.handleEvent(Event.spindown_result, result);
                }
                break;

            // Reply to sendSetBrakeFactor. FinalizingState finishes the run when this reports
            // success.
            case 53:
                kickr.SetBrakeFactorPacket setBrakeFactorPacket = (kickr.SetBrakeFactorPacket) packet;
                synchronized (stateData) {
                    if (setBrakeFactorPacket.isSuccess()) {
                        stateData.state.handleEvent(Event.set_brake_strength_factor_result_ok);
                    } else {
                        stateData.state.handleEvent(Event.set_brake_strength_factor_result_failed);
                    }
                }

                break;

            // Reply to sendReadBrakeModelStrengthReq. On success the strength goes out as obj[0],
            // which WaitDetermineDeviceModelValuesState casts to Double.
            case 195:
                kickr.ReadBrakeModelStrengthPacket readPacket = (kickr.ReadBrakeModelStrengthPacket) packet;
                synchronized (stateData) {
                    if (readPacket.isSuccess()) {
                        stateData.state.handleEvent(Event.read_brake_model_strength_ok,
                                readPacket.getStrength());
                    } else {
                        stateData.state.handleEvent(Event.read_brake_model_strength_failed);
                    }
                }

                break;

            // This brake-on start reply and the type-52 brake-off start reply below raise the same
            // two events. Which phase advances therefore depends only on whether the current State
            // is WaitStartBrakeOnResponseState or WaitStartBrakeOffResponseState.
            case 194:
                kickr.StartBrakeOnPacket brakeOnPacket = (kickr.StartBrakeOnPacket) packet;
                synchronized (stateData) {
                    if (brakeOnPacket.isSuccess()) {
                        stateData.state.handleEvent(Event.start_spindown_rsp_ok);
                    } else {
                        stateData.state.handleEvent(Event.start_spindown_rsp_failed);
                    }
                }
                break;

            // Brake-off start reply, decoded as a ConnectionPacket.
            case 52:
                app.packets.ConnectionPacket brakeOffPacket = (app.packets.ConnectionPacket) packet;
                synchronized (stateData) {
                    if (brakeOffPacket.isSuccess()) {
                        stateData.state.handleEvent(Event.start_spindown_rsp_ok);
                    } else {
                        stateData.state.handleEvent(Event.start_spindown_rsp_failed);
                    }
                }
                break;

            // Warm-up mode reply; only WaitStartWarmUpState reacts to it.
            case 60:
                app.packets.ResistanceModePacket warmupPacket = (app.packets.ResistanceModePacket) packet;
                synchronized (stateData) {
                    if (warmupPacket.isSuccess()) {
                        stateData.state.handleEvent(Event.start_warmup_mode_set);
                    } else {
                        stateData.state.handleEvent(Event.start_warmup_mode_failed);
                    }
                }

                break;

            // A failed features reply is ignored. A successful one is stored and may register the
            // capability, which onConnected may already have done for one model.
            case 57:
                kickr.SupportedFeaturesPacket featuresPacket = (kickr.SupportedFeaturesPacket) packet;
                if (featuresPacket.isSuccess()) {
                    synchronized (stateData) {
                        // Only the assignment is locked; the feature checks below read the packet
                        // itself.
                        stateData.features = featuresPacket;
                    }

                    capabilities.FeatureType featureType = capabilities.FeatureType.BRAKE_STRENGTH_SPINDOWN;
                    // The capability is registered when the plain feature check passes. Failing
                    // that, it is registered on Lollipop or later when the extended check passes.
                    if (featuresPacket.hasFeature(featureType)) {
                        registerCapability(MessageType.SpinDownAdvanced);
                    } else {
                        if (platform.Sdk.atLeast(Build.VERSION_CODES.LOLLIPOP) && featuresPacket.hasExtendedFeature(featureType)) {
                            registerCapability(MessageType.SpinDownAdvanced);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Each send method encodes a request and returns what executeWriteCommand's isSuccess reports.
     * The device's answer comes later through the onPacket case whose type equals the number
     * passed here.
     */
    private boolean sendReadBrakeModelStrengthReq() {
        LOG.info("sendReadBrakeModelStrengthReq");

        byte[] packet = kickr.ReadBrakeModelStrengthPacket.encode(30);

        return executeWriteCommand(packet,
        /* response_op_code */
        195).isSuccess();
    }

    /**
     * Sent with the factor computed in WaitDetermineDeviceModelValuesState; its reply is type 53.
     */
    private boolean sendSetBrakeFactor(double brakeFactor) {
        LOG.info("sendSetBrakeFactor");

        byte[] packet = kickr.SetBrakeFactorPacket.encode(brakeFactor);

        return executeWriteCommand(packet,
        /* response_op_code */
        53).isSuccess();
    }

    /**
     * Used from ReadyState when no warm-up is wanted, and from WarmingUpState once the warm-up
     * time has passed.
     */
    private boolean sendStartBrakeOffReq() {
        LOG.info("sendStartBreakOffReq");

        byte[] packet = kickr.StartBrakeOffPacket.encode();

        return executeWriteCommand(packet, /* response_op_code */
                52).isSuccess();
    }

    /**
     * Sent only after a brake-off result has been stored; its reply is type 194.
     */
    private boolean sendStartBrakeOnReq() {
        LOG.info("sendStartBrakeOnReq");

        // The same fixed 0.3 is passed to the encoder here and in sendStartWarmupReq.
        float f1 = 0.3f;

        byte[] packet = kickr.StartBrakeOnPacket.encode(f1);

        return executeWriteCommand(packet,
        /* response_op_code */
        194).isSuccess();
    }

    /**
     * Sent only from ReadyState when start asks for a warm-up; its reply is type 60.
     */
    private boolean sendStartWarmupReq() {
        LOG.info("sendStartWarmupReq");

        float f1 = 0.3f;

        byte[] packet = kickr.StartWarmupPacket.encode(f1);

        return executeWriteCommand(packet,
        /* response_op_code */
        60).isSuccess();
    }

    /**
     * Immutable record of one spin-down report. The state machine reads only time and temperature;
     * every field appears in toString, and the object itself goes to listeners.
     */
    private static class SpinDownResultImpl implements SpinDownAdvanced.SpinDownResult {

        final int offset;

        final float temperature;

        final float time;

        /**
         * Filled from the device's firmware revision in onPacket.
         */
        final String version;

        final String serial;

        public float getTemperature() {
            return temperature;
        }

        public float getTime() {
            return time;
        }

        @Override
        public String toString() {
            return "SpinDownResultImplem [offset=" + offset + ", temp=" + temperature + ", time=" + time + ", version=" + version + ", serial=" + serial
                    + "]";
        }

        /**
         * version and serial may be null when onPacket found no DeviceInfo helper.
         */
        private SpinDownResultImpl(int offset, float temperature, float time, String version, String serial) {
            this.offset = offset;
            this.temperature = temperature;
            this.time = time;
            this.version = version;
            this.serial = serial;
        }
    }

    /**
     * Inputs to the state machine. Packet replies become the *_ok, *_failed, *_set and
     * spindown_result values, the poller raises poll, and the spin-up states raise on_speed on
     * themselves.
     */
    private enum Event {
        start,
        start_warmup_mode_set,
        start_warmup_mode_failed,
        start_spindown_rsp_ok,
        start_spindown_rsp_failed,
        on_speed,
        spindown_result,
        set_brake_strength_factor_result_ok,
        set_brake_strength_factor_result_failed,
        read_brake_model_strength_ok,
        read_brake_model_strength_failed,
        abort,
        reset_brake_strength,
        poll,
    }

    /**
     * brakeOffResult and brakeOnResult belong to the current run and are cleared on return to
     * ReadyState. The last* copies keep the most recent results across runs.
     */
    private class StateData {

        /**
         * A fresh helper starts idle, with no poll-driven work, until a start event arrives.
         */
        State state = new ReadyState();

        /**
         * Written alongside brakeOffResult but never cleared by gotoState.
         */
        SpinDownResultImpl lastBrakeOffResult;

        /**
         * The value WaitDetermineDeviceModelValuesState reads for the brake-off time.
         */
        SpinDownResultImpl brakeOffResult;

        SpinDownResultImpl lastBrakeOnResult;

        SpinDownResultImpl brakeOnResult;

        /**
         * Set from a successful type-57 reply.
         */
        capabilities.SupportedFeatures features;

        /**
         * Last brake factor computed, 0.0 until a run gets that far. It is kept after the run
         * ends.
         */
        double brakeFactor = 0.0;
    }

    /**
     * Each subclass is one phase. getState gives the phase reported to listeners, and several
     * subclasses share a value. handleEvent returns true when an event is accepted and false when
     * it is unexpected or ends the run; the dispatchers in onPacket and the poller ignore that
     * result.
     */
    private abstract class State {

        /**
         * Every phase except ReadyState keeps the poller running, since timeouts and speed checks
         * are driven by poll events.
         */
        boolean needsPolling() {
            return true;
        }

        abstract SpinDownAdvanced.SpinDownState getState();

        /**
         * obj carries event data: the elapsed Long and speed for poll, a Boolean for start, a
         * result for spindown_result, and a Double for read_brake_model_strength_ok.
         */
        abstract boolean handleEvent(Event p0, Object... p1);

        /**
         * Logs the failure and tells listeners, then resets to ReadyState, whose entry clears the
         * run's results and stops polling.
         */
        boolean handleFailureGoToReady(SpinDownAdvanced.SpinDownFailure failure) {
            LOG.error("handleFailureGoToReady", failure);
            // Unlike the posted result callbacks, listeners run here on the calling thread, which
            // may hold the stateData lock.
            for (SpinDownAdvanced.Listener listener : listeners) {
                listener.onSpinDownFailed(failure);
            }

            // Entering ReadyState also reports the phase change to listeners, through log.post.
            gotoState(new ReadyState());

            // False marks the event as having ended the run.
            return false;
        }

        @Override
        public abstract String toString();
    }

    private class ReadyState extends State {

        private ReadyState() {
        }

        @Override
        public SpinDownAdvanced.SpinDownState getState() {
            return SpinDownAdvanced.SpinDownState.READY;
        }

        /**
         * With polling off, no timeout can fire while idle.
         */
        @Override
        public boolean needsPolling() {
            return false;
        }

        /**
         * Only start and reset_brake_strength do anything while idle. Every device reply and every
         * poll tick is rejected.
         */
        @Override
        boolean handleEvent(Event event, Object... obj) {
            LOG.debug("handleEvent", event);
            switch (event) {
                case start:
                    // start needs obj[0] to be a non-null Boolean; anything else fails at the cast
                    // or the unboxing.
                    boolean includeWarmup = (Boolean) obj[0];
                    LOG.info("handleEvent", event, "includeWarmup=" + includeWarmup);
                    // true sends the warm-up request first; false goes straight to the brake-off
                    // phase. A write that is not accepted reports the matching request failure and
                    // re-enters ReadyState.
                    if (includeWarmup) {
                        if (sendStartWarmupReq()) {
                            LOG.info("handleEvent", event, "sendStartWarmupReq OK");
                            return gotoState(new WaitStartWarmUpState());
                        } else {
                            LOG.info("handleEvent", event, "sendStartWarmupReq FAILED");
                            return handleFailureGoToReady(SpinDownAdvanced.SpinDownFailure.START_WARMUP_REQUEST_FAILED);
                        }

                    } else {
                        if (sendStartBrakeOffReq()) {
                            LOG.info("handleEvent", event, "sendStartBrakeOffReq OK");
                            return gotoState(new WaitStartBrakeOffResponseState());
                        } else {
                            LOG.error("handleEvent", event, "sendStartBrakeOffReq FAILED");
                            return handleFailureGoToReady(SpinDownAdvanced.SpinDownFailure.START_BRAKE_OFF_REQUEST_FAILED);
                        }
                    }

                // Abort is rejected here too, so it fails nothing while idle.
                case start_warmup_mode_set:
                case start_warmup_mode_failed:
                case start_spindown_rsp_ok:
                case start_spindown_rsp_failed:
                case on_speed:
                case spindown_result:
                case set_brake_strength_factor_result_ok:
                case set_brake_strength_factor_result_failed:
                case read_brake_model_strength_ok:
                case read_brake_model_strength_failed:
                case abort:
                case poll:
                    // The event is logged and refused; the state stays as it is.
                    LOG.error("handleEvent", event, "unexpected");
                    return false;

                // Writes a brake factor of 1.0 straight to the device without leaving ReadyState,
                // and returns whether the write was accepted. Its type-53 reply then arrives in
                // ReadyState and is logged as unexpected.
                case reset_brake_strength:
                    byte[] req = kickr.SetBrakeFactorPacket.encode(1.0);
                    return executeWriteCommand(req, 53).isSuccess();

                default:
                    util.Checks.unreachable(event);
                    return false;
            }
        }

        @Override
        public String toString() {
            return "READY";
        }
    }

    /**
     * Waits for the type-60 reply to the warm-up request. Success moves to WarmingUpState; a
     * failed reply, abort or more than 60000 ms of poll time returns to Ready with the matching
     * failure.
     */
    private class WaitStartWarmUpState extends State {

        private WaitStartWarmUpState() {
        }

        @Override
        SpinDownAdvanced.SpinDownState getState() {
            return SpinDownAdvanced.SpinDownState.WARMING_UP;
        }

        @Override
        boolean handleEvent(Event event, Object... obj) {
            switch (event) {
                case start_warmup_mode_set:
                    LOG.info("handleEvent", event);
                    return gotoState(new WarmingUpState());

                case start_warmup_mode_failed:
                    return handleFailureGoToReady(SpinDownAdvanced.SpinDownFailure.START_WARMUP_RSP_FAILED);

                case abort:
                    return handleFailureGoToReady(SpinDownAdvanced.SpinDownFailure.ABORTED);

                // Both non-timeout branches return true. The 5000 ms test only decides whether a
                // debug line is written, and it holds only on exact multiples such as 10000, not
                // 10003.
                case poll:
                    synchronized (stateData) {
                        long poll_ms = (Long) obj[0];

                        if (poll_ms > 60000L) {
                            LOG.error("handleEvent", event, "TIMEOUT");
                            return handleFailureGoToReady(SpinDownAdvanced.SpinDownFailure.START_WARMUP_RSP_TIMEOUT);

                        } else if ((poll_ms % 5000L) == 0) {
                            LOG.debug("handleEvent", event, "still waiting");
                            return true;

                        } else {
                            return true;
                        }
                    }

                // These leave the switch for the shared unexpected-event log and return false,
                // without ending the run.
                case start:
                case start_spindown_rsp_ok:
                case start_spindown_rsp_failed:
                case on_speed:
                case spindown_result:
                case set_brake_strength_factor_result_ok:
                case set_brake_strength_factor_result_failed:
                case read_brake_model_strength_ok:
                case read_brake_model_strength_failed:
                case reset_brake_strength:
                    break;

                default:
                    util.Checks.unreachable(event);
                    return false;
            }

            // Reached only by the explicitly listed events; the state is not changed.
            LOG.error("handleEvent", event, "unexpected");
            return false;
        }

        @Override
        public String toString() {
            return "WAIT_START_WARM_UP";
        }
    }

    /**
     * Waits until WARMUP_DURATION of poll time has passed, then sends the brake-off request
     * itself. It has no separate timeout, and its poll branch relies on the lock onPoll already
     * holds.
     */
    private class WarmingUpState extends State {

        private WarmingUpState() {
        }

        @Override
        SpinDownAdvanced.SpinDownState getState() {
            return SpinDownAdvanced.SpinDownState.WARMING_UP;
        }

        @Override
        boolean handleEvent(Event event, Object... obj) {
            switch (event) {
                case poll:
                    // Elapsed milliseconds from the poller, boxed as a Long in obj[0].
                    long poll_ms = (Long) obj[0];

                    // The comparison is inclusive, so a poll whose elapsed value equals the
                    // duration already ends the warm-up.
                    if (poll_ms >= SpinDownAdvanced.WARMUP_DURATION.asMs()) {
                        LOG.error("handleEvent", event, "State_3_WarmingUp, warmup complete, poll time: " + poll_ms);
                        if (sendStartBrakeOffReq()) {
                            LOG.info("handleEvent", event, "sendStartBreakOffReq OK");
                            return gotoState(new WaitStartBrakeOffResponseState());
                        } else {
                            LOG.error("handleEvent", event, "sendStartBreakOffReq FAILED");
                            return handleFailureGoToReady(SpinDownAdvanced.SpinDownFailure.START_BRAKE_OFF_REQUEST_FAILED);
                        }

                    } else {
                        // Debug output only on exact multiples of 5000 ms; the state does not
                        // change.
                        if ((poll_ms % 5000L) == 0) {
                            LOG.debug("handleEvent", event, "still waiting");
                        }

                        // The break leads to the return true after the switch.
                        break;
                    }

                // Abort stops the warm-up at once, without sending the brake-off request.
                case abort:
                    return handleFailureGoToReady(SpinDownAdvanced.SpinDownFailure.ABORTED);

                case start:
                case start_warmup_mode_set:
                case start_warmup_mode_failed:
                case start_spindown_rsp_ok:
                case start_spindown_rsp_failed:
                case on_speed:
                case set_brake_strength_factor_result_ok:
                case set_brake_strength_factor_result_failed:
                case spindown_result:
                case read_brake_model_strength_ok:
                case read_brake_model_strength_failed:
                case reset_brake_strength:
                    LOG.error("handleEvent", event, "unexpected");
                    return false;

                default:
                    util.Checks.unreachable(event);
                    return false;
            }

            // Only the waiting poll branch reaches this line.
            return true;
        }

        @Override
        public String toString() {
            return "WARMING_UP";
        }
    }

    // ###############################################################################
    // Spindown
    // ###############################################################################

    private class WaitStartBrakeOffResponseState extends State {

        /**
         * Waits for the type-52 reply to the brake-off request. Success moves to
         * BrakeOffSpinUpState; a failed reply, abort or more than 60000 ms of poll time ends the
         * run. This state and the next both report BRAKE_OFF_SPINUP, so listeners see a single
         * phase.
         */
        private WaitStartBrakeOffResponseState() {
        }

        @Override
        public SpinDownAdvanced.SpinDownState getState() {
            return SpinDownAdvanced.SpinDownState.BRAKE_OFF_SPINUP;
        }

        @Override
        boolean handleEvent(Event event, Object... obj) {
            switch (event) {
                // The phase value does not change here, so gotoState sends no notification.
                case start_spindown_rsp_ok:
                    return gotoState(new BrakeOffSpinUpState());

                case start_spindown_rsp_failed:
                    return handleFailureGoToReady(SpinDownAdvanced.SpinDownFailure.START_BRAKE_OFF_RSP_FAILED);

                case abort:
                    return handleFailureGoToReady(SpinDownAdvanced.SpinDownFailure.ABORTED);

                case poll:
                    synchronized (stateData) {
                        long poll_ms = (Long) obj[0];

                        // The test is strictly greater, so a poll at exactly 60000 ms still waits.
                        if (poll_ms > 60000L) {
                            LOG.error("handleEvent", event, "State_4_WaitStartBrakeOffRsp timeout, poll time: " + poll_ms);
                            return handleFailureGoToReady(SpinDownAdvanced.SpinDownFailure.START_BRAKE_OFF_RSP_TIMEOUT);

                        } else if ((poll_ms % 5000L) == 0) {
                            LOG.debug("handleEvent", event, "still waiting");
                        }

                        return true;
                    }

                // These drop to the shared unexpected log after the switch.
                case start:
                case start_warmup_mode_set:
                case start_warmup_mode_failed:
                case on_speed:
                case spindown_result:
                case set_brake_strength_factor_result_ok:
                case set_brake_strength_factor_result_failed:
                case read_brake_model_strength_ok:
                case read_brake_model_strength_failed:
                case reset_brake_strength:
                    break;

                default:
                    util.Checks.unreachable(event);
                    return false;
            }

            LOG.error("handleEvent", event, "unexpected");
            return false;
        }

        @Override
        public String toString() {
            return "WAIT_START_BRAKE_OFF_RESPONSE";
        }
    }

    /**
     * Waits for the wheel to reach SPINUP_TARGET_SPEED with the brake off, for at most 360000 ms
     * of poll time. Once the speed in obj[1] reaches the target, it raises on_speed on the current
     * State, which moves to BrakeOffSpinDownState.
     */
    private class BrakeOffSpinUpState extends State {

        private BrakeOffSpinUpState() {
        }

        @Override
        public SpinDownAdvanced.SpinDownState getState() {
            return SpinDownAdvanced.SpinDownState.BRAKE_OFF_SPINUP;
        }

        @Override
        boolean handleEvent(Event event, Object... obj) {
            switch (event) {
                // Moving to BrakeOffSpinDownState changes the phase to BRAKE_OFF_SPINDOWN, so
                // listeners are notified.
                case on_speed:
                    return gotoState(new BrakeOffSpinDownState());

                case abort:
                    return handleFailureGoToReady(SpinDownAdvanced.SpinDownFailure.ABORTED);

                // The timeout is checked before the speed, so a late poll fails even if the target
                // has just been reached.
                case poll:
                    synchronized (stateData) {
                        long poll_ms = (Long) obj[0];

                        if (poll_ms > 360000L) {
                            LOG.error("handleEvent", event, "TIMEOUT");
                            return handleFailureGoToReady(SpinDownAdvanced.SpinDownFailure.BRAKE_OFF_SPINUP_TIMEOUT);
                        }

                        // The second poll argument, never null when it comes from onPoll.
                        app.units.LinearSpeed speed = (app.units.LinearSpeed) obj[1];

                        // Taken only if a poll event arrives with a null second argument.
                        if (speed == null) {
                            return handleFailureGoToReady(SpinDownAdvanced.SpinDownFailure.KICKR_NOT_PROVIDING_DATA);

                        } else if ((speed.getValue() >= SpinDownAdvanced.SPINUP_TARGET_SPEED.getValue())) {
                            // stateData.state is this object here, so the nested call handles
                            // on_speed and performs the transition. The poll branch itself then
                            // returns true.
                            stateData.state.handleEvent(Event.on_speed);
                            return true;

                        } else if ((poll_ms % 5000L) == 0) {
                            LOG.debug("handleEvent", event, "still waiting");
                        }

                        return true;
                    }

                case start:
                case start_warmup_mode_set:
                case start_warmup_mode_failed:
                case start_spindown_rsp_ok:
                case start_spindown_rsp_failed:
                case spindown_result:
                case set_brake_strength_factor_result_ok:
                case set_brake_strength_factor_result_failed:
                case read_brake_model_strength_ok:
                case read_brake_model_strength_failed:
                case reset_brake_strength:
                    break;

                default:
                    util.Checks.unreachable(event);
                    return false;
            }

            LOG.error("handleEvent", event, "unexpected");
            return false;
        }

        @Override
        public String toString() {
            return "BRAKE_OFF_SPIN_UP";
        }
    }

    /**
     * Waits for the type-194 reply to the brake-on request. Success moves to BrakeOnSpinUpState; a
     * failed reply, abort or more than 60000 ms ends the run.
     */
    private class WaitStartBrakeOnResponseState extends State {

        private WaitStartBrakeOnResponseState() {
        }

        @Override
        public SpinDownAdvanced.SpinDownState getState() {
            return SpinDownAdvanced.SpinDownState.BRAKE_ON_SPINUP;
        }

        @Override
        boolean handleEvent(Event event, Object... obj) {
            switch (event) {
                // Both this state and BrakeOnSpinUpState report BRAKE_ON_SPINUP, so no
                // notification is sent.
                case start_spindown_rsp_ok:
                    return gotoState(new BrakeOnSpinUpState());

                case start_spindown_rsp_failed:
                    return handleFailureGoToReady(SpinDownAdvanced.SpinDownFailure.START_BRAKE_ON_RSP_FAILED);

                case abort:
                    return handleFailureGoToReady(SpinDownAdvanced.SpinDownFailure.ABORTED);

                case poll:
                    synchronized (stateData) {
                        long poll_ms = (Long) obj[0];
                        // As in the brake-off wait, a poll at exactly 60000 ms still waits.
                        if (poll_ms > 60000L) {
                            LOG.error("handleEvent", event, "TIMEOUT");
                            return handleFailureGoToReady(SpinDownAdvanced.SpinDownFailure.START_BRAKE_ON_RSP_TIMEOUT);

                        } else if ((poll_ms % 5000L) == 0) {
                            LOG.debug("handleEvent", event, "still waiting");
                        }

                        return true;
                    }

                case start:
                case start_warmup_mode_set:
                case start_warmup_mode_failed:
                case on_speed:
                case spindown_result:
                case set_brake_strength_factor_result_ok:
                case set_brake_strength_factor_result_failed:
                case read_brake_model_strength_ok:
                case read_brake_model_strength_failed:
                case reset_brake_strength:
                    break;

                default:
                    util.Checks.unreachable(event);
                    return false;
            }

            LOG.error("handleEvent", event, "unexpected");
            return false;
        }

        @Override
        public String toString() {
            return "WAIT_START_BRAKE_ON_RESPONSE";
        }
    }

    /**
     * Same speed check as BrakeOffSpinUpState, with brake-on failure codes and the same 360000 ms
     * limit.
     */
    private class BrakeOnSpinUpState extends State {

        private BrakeOnSpinUpState() {
        }

        @Override
        public SpinDownAdvanced.SpinDownState getState() {
            return SpinDownAdvanced.SpinDownState.BRAKE_ON_SPINUP;
        }

        @Override
        boolean handleEvent(Event event, Object... obj) {

            switch (event) {
                // Moving to BrakeOnSpinDownState changes the phase to BRAKE_ON_SPINDOWN and
                // notifies listeners.
                case on_speed:
                    return gotoState(new BrakeOnSpinDownState());

                case abort:
                    return handleFailureGoToReady(SpinDownAdvanced.SpinDownFailure.ABORTED);

                case poll:
                    synchronized (stateData) {
                        long poll_ms = (Long) obj[0];

                        // The timeout is checked before the speed.
                        if (poll_ms > 360000L) {
                            LOG.error("handleEvent", event, "TIMEOUT");
                            return handleFailureGoToReady(SpinDownAdvanced.SpinDownFailure.BRAKE_ON_SPINUP_TIMEOUT);
                        }

                        app.units.LinearSpeed speed = (app.units.LinearSpeed) obj[1];

                        if (speed == null) {
                            return handleFailureGoToReady(SpinDownAdvanced.SpinDownFailure.KICKR_NOT_PROVIDING_DATA);

                        } else if ((speed.getValue() >= SpinDownAdvanced.SPINUP_TARGET_SPEED.getValue())) {
                            // Here the poll branch returns the nested dispatch's result, which is
                            // gotoState's true.
                            return stateData.state.handleEvent(Event.on_speed);

                        } else if ((poll_ms % 5000L) == 0) {
                            LOG.debug("handleEvent", event, "still waiting");
                        }

                        return true;
                    }

                case start:
                case start_warmup_mode_set:
                case start_warmup_mode_failed:
                case start_spindown_rsp_ok:
                case start_spindown_rsp_failed:
                case spindown_result:
                case set_brake_strength_factor_result_ok:
                case set_brake_strength_factor_result_failed:
                case read_brake_model_strength_ok:
                case read_brake_model_strength_failed:
                case reset_brake_strength:
                    break;

                default:
                    util.Checks.unreachable(event);
                    return false;
            }

            LOG.error("handleEvent", event, "unexpected");
            return false;
        }

        @Override
        public String toString() {
            return "BRAKE_ON_SPIN_UP";
        }
    }

    /**
     * Waits up to 180000 ms of poll time for the brake-on spin-down report. A valid report is
     * stored and posted, then the brake model strength is requested and the machine moves to
     * WaitDetermineDeviceModelValuesState.
     */
    private class BrakeOnSpinDownState extends State {

        private BrakeOnSpinDownState() {
        }

        @Override
        public SpinDownAdvanced.SpinDownState getState() {
            return SpinDownAdvanced.SpinDownState.BRAKE_ON_SPINDOWN;
        }

        @Override
        boolean handleEvent(Event event, Object... obj) {
            switch (event) {
                // The report is built in onPacket and arrives as obj[0].
                case spindown_result:
                    synchronized (stateData) {
                        SpinDownResultImpl brakeOnSpindownResult = (SpinDownResultImpl) obj[0];

                        // A null result skips storing and posting but still requests the strength.
                        // brakeOnResult then stays null, and the next state ends the run as
                        // ABORTED when the strength reply arrives.
                        if (brakeOnSpindownResult != null) {
                            // A report with both time and temperature equal to zero counts as the
                            // wheel speeding up during spin-down. It ends the run before anything
                            // is stored.
                            if ((brakeOnSpindownResult.getTime() == 0)
                                    && (brakeOnSpindownResult.getTemperature() == 0)) {
                                return handleFailureGoToReady(SpinDownAdvanced.SpinDownFailure.CONTINUED_SPEEDUP_DURING_SPINDOWN);
                            }

                            // Both copies are set; the per-run one feeds the brake factor
                            // calculation.
                            stateData.lastBrakeOnResult = brakeOnSpindownResult;
                            stateData.brakeOnResult = brakeOnSpindownResult;

                            sendBrakeOnSpindownResult(brakeOnSpindownResult);
                        }

                        // The read reply is type 195; a write that is not accepted ends the run
                        // with a request failure.
                        if (sendReadBrakeModelStrengthReq()) {
                            LOG.info("handleEvent", event, "sendReadBrakeModelStrengthReq OK");
                            return gotoState(new WaitDetermineDeviceModelValuesState());
                        } else {
                            LOG.error("handleEvent", event, "sendReadBrakeModelStrengthReq FAILED");
                            return handleFailureGoToReady(SpinDownAdvanced.SpinDownFailure.READ_BRAKE_MODEL_STRENGTH_REQUEST_FAILED);
                        }
                    }

                case abort:
                    return handleFailureGoToReady(SpinDownAdvanced.SpinDownFailure.ABORTED);

                case poll:
                    synchronized (stateData) {
                        long poll_ms = (Long) obj[0];
                        // Spin-down phases allow 180000 ms, strictly greater, before failing.
                        if (poll_ms > 180000L) {
                            LOG.error("handleEvent", event, "TIMEOUT");
                            return handleFailureGoToReady(SpinDownAdvanced.SpinDownFailure.BRAKE_ON_SPINDOWN_TIMEOUT);

                        } else if ((poll_ms % 5000L) == 0) {
                            LOG.debug("handleEvent", event, "still waiting");
                        }

                        return true;
                    }

                case start:
                case start_warmup_mode_set:
                case start_warmup_mode_failed:
                case start_spindown_rsp_ok:
                case start_spindown_rsp_failed:
                case on_speed:
                case set_brake_strength_factor_result_ok:
                case set_brake_strength_factor_result_failed:
                case read_brake_model_strength_ok:
                case read_brake_model_strength_failed:
                case reset_brake_strength:
                    break;

                default:
                    util.Checks.unreachable(event);
                    return false;
            }

            LOG.error("handleEvent", event, "unexpected");
            return false;
        }

        @Override
        public String toString() {
            return "BRAKE_ON_SPIN_DOWN";
        }
    }

    /**
     * Waits up to 180000 ms for the brake-off spin-down report. A valid report is stored and
     * posted, then the brake-on request is sent and the machine moves to
     * WaitStartBrakeOnResponseState, so a brake-off result exists before brake-on begins.
     */
    private class BrakeOffSpinDownState extends State {

        private BrakeOffSpinDownState() {
        }

        @Override
        public SpinDownAdvanced.SpinDownState getState() {
            return SpinDownAdvanced.SpinDownState.BRAKE_OFF_SPINDOWN;
        }

        @Override
        boolean handleEvent(Event event, Object... obj) {
            switch (event) {
                case spindown_result:
                    SpinDownResultImpl brakeOffSpindownResult = (SpinDownResultImpl) obj[0];

                    // Same zero-time and zero-temperature rejection as the brake-on phase, checked
                    // before anything is stored.
                    if ((brakeOffSpindownResult.getTime() == 0)
                            && (brakeOffSpindownResult.getTemperature() == 0)) {
                        return handleFailureGoToReady(SpinDownAdvanced.SpinDownFailure.CONTINUED_SPEEDUP_DURING_SPINDOWN);
                    }

                    // Both the per-run and the last copies are set;
                    // WaitDetermineDeviceModelValuesState later reads the per-run copy.
                    synchronized (stateData) {
                        stateData.lastBrakeOffResult = brakeOffSpindownResult;
                        stateData.brakeOffResult = brakeOffSpindownResult;
                    }

                    // Posted before the brake-on request goes out, so listeners receive this
                    // result even if the run then fails.
                    sendBrakeOffSpindownResult(brakeOffSpindownResult);

                    // On success the brake-on start reply is awaited next.
                    if (sendStartBrakeOnReq()) {
                        LOG.info("handleEvent", event, "sendStartBrakeOffReq OK");
                        return gotoState(new WaitStartBrakeOnResponseState());
                    } else {
                        LOG.error("handleEvent", event, "sendStartBrakeOffReq FAILED");
                        return handleFailureGoToReady(SpinDownAdvanced.SpinDownFailure.START_BRAKE_ON_REQUEST_FAILED);
                    }

                case abort:
                    return handleFailureGoToReady(SpinDownAdvanced.SpinDownFailure.ABORTED);

                case poll:
                    synchronized (stateData) {
                        long poll_ms = (Long) obj[0];

                        // Exactly 180000 ms still waits; only larger values fail.
                        if (poll_ms > 180000L) {
                            String mesg = "State_6_BrakeOffSpinDown timeout, poll time: " + poll_ms;

                            LOG.error("handleEvent", event, mesg);
                            return handleFailureGoToReady(SpinDownAdvanced.SpinDownFailure.BRAKE_OFF_SPINDOWN_TIMEOUT);

                        } else if ((poll_ms % 5000L) == 0) {
                            LOG.debug("handleEvent", event, "still waiting");
                        }

                        return true;
                    }

                case start:
                case start_warmup_mode_set:
                case start_warmup_mode_failed:
                case start_spindown_rsp_ok:
                case start_spindown_rsp_failed:
                case on_speed:
                case set_brake_strength_factor_result_ok:
                case set_brake_strength_factor_result_failed:
                case read_brake_model_strength_ok:
                case read_brake_model_strength_failed:
                case reset_brake_strength:
                    break;

                default:
                    util.Checks.unreachable(event);
                    return false;
            }

            LOG.error("handleEvent", event, "unexpected");
            return false;
        }

        @Override
        public String toString() {
            return "BRAKE_OFF_SPIN_DOWN";
        }
    }

    /**
     * Waits for the type-195 strength reply and turns the two spin-down times into a brake factor,
     * which it writes, posts and follows with FinalizingState. After 45000 ms of poll time without
     * a reply, models other than the one checked in onConnected resend the request. That one model
     * instead computes the factor from built-in values.
     */
    private class WaitDetermineDeviceModelValuesState extends State {

        /**
         * Counts resends within this State instance; a new instance starts at zero.
         */
        private int retries = 0;

        private WaitDetermineDeviceModelValuesState() {
        }

        @Override
        SpinDownAdvanced.SpinDownState getState() {
            return SpinDownAdvanced.SpinDownState.FINALIZING;
        }

        @Override
        boolean handleEvent(Event event, Object... obj) {
            switch (event) {
                // The strength arrives as obj[0] and is cast to Double below.
                case read_brake_model_strength_ok:
                    synchronized (stateData) {
                        // Both results must exist. If either was cleared or never set, the run
                        // ends as ABORTED.
                        if ((stateData.brakeOffResult == null) || (stateData.brakeOnResult == null)) {
                            LOG.error("handleEvent", event, "");
                            return handleFailureGoToReady(SpinDownAdvanced.SpinDownFailure.ABORTED);
                        }

                        // Factor = (1/onTime − 1/offTime) / strength, each reciprocal taken in
                        // float arithmetic. For example onTime 2.0, offTime 4.0 and strength 0.5
                        // give (0.5 − 0.25) / 0.5 = 0.5.
                        double brake_factor = (((double) (1 / stateData.brakeOnResult.getTime()) - (1 / stateData.brakeOffResult.getTime())) / (Double) obj[0]);

                        // Stored before the write, so it keeps the value even when
                        // sendSetBrakeFactor fails.
                        stateData.brakeFactor = brake_factor;

                        // A write that is not accepted ends the run with a request failure.
                        if (!sendSetBrakeFactor(brake_factor)) {
                            LOG.info("handleEvent", event, "sendSetBrakeFactor FAILED");
                            return handleFailureGoToReady(SpinDownAdvanced.SpinDownFailure.SET_BRAKE_STRENGTH_REQUEST_FAILED);
                        }

                        LOG.info("handleEvent", event, "sendSetBrakeFactor OK");

                        // Listeners hear the factor once the write is accepted, before the
                        // device's type-53 reply confirms it in FinalizingState.
                        sendDeterminedBrakeFactor(brake_factor);

                        // Both this state and FinalizingState report FINALIZING, so no phase
                        // notification is sent.
                        return gotoState(new FinalizingState());
                    }

                // A failed read reply ends the run with no resend.
                case read_brake_model_strength_failed:
                    return handleFailureGoToReady(SpinDownAdvanced.SpinDownFailure.READ_BRAKE_MODEL_STRENGTH_RSP_FAILED);

                case abort:
                    return handleFailureGoToReady(SpinDownAdvanced.SpinDownFailure.ABORTED);

                // Past 45000 ms the branch below runs on every poll until the state changes.
                case poll:
                    synchronized (stateData) {
                        long poll_ms = (Long) obj[0];

                        if (poll_ms > 45000L) {
                            // Only models other than the single one compared here take the resend
                            // path.
                            if (getHost().getQuality() != BikeModel.WAHOO_KICKR_SNAP) {
                                // Each poll past 45000 ms makes one check. The first two such
                                // polls resend (retries 0, then 1), and the third fails with
                                // READ_BRAKE_MODEL_STRENGTH_RSP_FAILED unless a strength reply
                                // arrives first.
                                if (retries >= 2) {
                                    LOG.error("retrying sendReadModelBrakeStrengthReq timed out twice");
                                    return handleFailureGoToReady(SpinDownAdvanced.SpinDownFailure.READ_BRAKE_MODEL_STRENGTH_RSP_FAILED);

                                } else if (sendReadBrakeModelStrengthReq()) {
                                    LOG.info("handleEvent", event, "sendReadBrakeModelStrengthReq OK");
                                    // Counted only after the write is accepted; a rejected write
                                    // ends the run at once.
                                    retries++;
                                } else {
                                    LOG.error("handleEvent", event, "sendReadBrakeModelStrengthReq FAILED");
                                    return handleFailureGoToReady(SpinDownAdvanced.SpinDownFailure.READ_BRAKE_MODEL_STRENGTH_REQUEST_FAILED);
                                }

                            } else {
                                // No strength reply is used on this path. The raw reciprocal
                                // difference is divided by an area worked out from the brake-on
                                // temperature, and only hardware revisions "DX", "1" and "2" get
                                // an area.
                                LOG.info("using legacy default values for SNAP");

                                // Same reciprocal difference as above, without the strength
                                // division.
                                double brake_factor = (((double) (1 / stateData.brakeOnResult.getTime()) - (1 / stateData.brakeOffResult.getTime())));

                                // Get the hardware revision from the device
                                // information.
                                InfoReader deviceInfo = (InfoReader) getHost().getHelperFor(MessageType.DeviceInfo);
                                // -1 marks no area. It stays so when the DeviceInfo helper is
                                // missing or the revision is not one of the listed values, and the
                                // run then fails.
                                double area = -1;

                                if (deviceInfo != null) {
                                    String hardwareRevision = deviceInfo
                                            .readInfo(InfoReader.InfoField.HARDWARE_REVISION);
                                    if (hardwareRevision.equals("DX")
                                            || hardwareRevision.equals("1")
                                            || hardwareRevision.equals("2")) {
                                        // Example: a brake-on temperature of 30 gives 30 ×
                                        // −0.0006676 + 0.0819 = 0.061872. A reciprocal difference
                                        // of 0.25 then yields 0.25 / 0.061872 ≈ 4.04.
                                        area = ((stateData.brakeOnResult.getTemperature() * -0.0006676) + 0.0819);
                                    }
                                }

                                // From here the steps match the strength-reply case: store, write,
                                // post, then finalize.
                                if (area != -1) {
                                    brake_factor = (brake_factor / area);
                                    stateData.brakeFactor = brake_factor;

                                    if (!sendSetBrakeFactor(brake_factor)) {
                                        LOG.info("handleEvent", event, "sendSetBrakeFactor FAILED");
                                        return handleFailureGoToReady(SpinDownAdvanced.SpinDownFailure.SET_BRAKE_STRENGTH_REQUEST_FAILED);
                                    }

                                    LOG.info("handleEvent", event, "sendSetBrakeFactor OK");

                                    sendDeterminedBrakeFactor(brake_factor);

                                    return gotoState(new FinalizingState());

                                } else {
                                    // Reached when no area could be found, and reported as the
                                    // not-providing-data failure.
                                    return handleFailureGoToReady(SpinDownAdvanced.SpinDownFailure.KICKR_NOT_PROVIDING_DATA);
                                }
                            }
                        }

                        // Before 45000 ms, and after an accepted resend, the state keeps waiting.
                        return true;
                    }

                case start:
                case start_warmup_mode_set:
                case start_warmup_mode_failed:
                case start_spindown_rsp_ok:
                case start_spindown_rsp_failed:
                case on_speed:
                case spindown_result:
                case set_brake_strength_factor_result_ok:
                case set_brake_strength_factor_result_failed:
                case reset_brake_strength:
                    break;

                default:
                    util.Checks.unreachable(event);
                    return false;
            }

            LOG.error("handleEvent", event, "unexpected");
            return false;
        }

        @Override
        public String toString() {
            return "WAIT_DETERMINE_DEVICE_MODEL_VALUES";
        }
    }

    /**
     * Waits up to 120000 ms for the type-53 reply to the brake factor write. Success returns to
     * ReadyState, whose entry stops the poller and clears the per-run results, while brakeFactor
     * and the last* results remain.
     */
    private class FinalizingState extends State {

        private FinalizingState() {
        }

        @Override
        public SpinDownAdvanced.SpinDownState getState() {
            return SpinDownAdvanced.SpinDownState.FINALIZING;
        }

        @Override
        boolean handleEvent(Event event, Object... obj) {
            switch (event) {
                // The only path in this class that completes a run without a failure callback.
                case set_brake_strength_factor_result_ok:
                    return gotoState(new ReadyState());

                case set_brake_strength_factor_result_failed:
                    return handleFailureGoToReady(SpinDownAdvanced.SpinDownFailure.SET_BRAKE_STRENGTH_RSP_FAILED);

                case abort:
                    return handleFailureGoToReady(SpinDownAdvanced.SpinDownFailure.ABORTED);

                case poll:
                    synchronized (stateData) {
                        long poll_ms = (Long) obj[0];

                        // A poll at exactly 120000 ms still waits; a later one fails with
                        // SET_BRAKE_STRENGTH_RSP_TIMEOUT.
                        if (poll_ms > 120000L) {
                            LOG.error("handleEvent", event, "TIMEOUT");
                            return handleFailureGoToReady(SpinDownAdvanced.SpinDownFailure.SET_BRAKE_STRENGTH_RSP_TIMEOUT);
                        }

                        if ((poll_ms % 5000L) == 0) {
                            LOG.debug("handleEvent", event, "still waiting");
                            return true;
                        }

                        return true;
                    }

                case start:
                case start_warmup_mode_set:
                case start_warmup_mode_failed:
                case start_spindown_rsp_ok:
                case start_spindown_rsp_failed:
                case on_speed:
                case spindown_result:
                case read_brake_model_strength_ok:
                case read_brake_model_strength_failed:
                case reset_brake_strength:
                    break;

                default:
                    util.Checks.unreachable(event);
                    return false;
            }

            LOG.error("handleEvent", event, "unexpected");
            return false;
        }

        @Override
        public String toString() {
            return "FINALIZING";
        }
    }
}
