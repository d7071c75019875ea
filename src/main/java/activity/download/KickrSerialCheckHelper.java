/*
 * Runs a state machine over the device control point that reads the device's serial number, asks
 * the user for one when the read value is rejected, and then reads or sets the brake strength
 * factor. When the factor is missing it asks the user for it or runs an advanced spindown, and it
 * reboots the device when a serial was written. Events come from response packets in onPacket,
 * from the poll timer through dispatchEvent, and from the spindown trainer listener. Each event
 * goes to the current SerialState while the StateHolder monitor is held. States change through
 * setState, which also starts or stops the poll timer. A run starts only when user_begin reaches
 * ReadyState.
 */
package activity.download;

import app.bike.BikeModel;
import app.capability.AbortReason;
import app.capability.SensorMessages;
import app.capability.Trainer;
import app.collections.FeatureFlags;
import app.log.FormatUtils;
import app.log.LogHelper;
import app.log.TagLogger;
import app.log2.Poller;
import com.ralrevio.connector.packets.Packet;
import fcpr.packet.SelfTestCommandPacket;
import packets.DeviceInfoPacket;
import packets.GetBrakeStrengthPacket;
import packets.SetBrakeStrengthPacket;

import java.util.Iterator;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArraySet;

public class KickrSerialCheckHelper extends ControlPointHelper {

    private static final TagLogger log = new TagLogger("KickrSerialCheckHelper");

    // Listeners; nothing in this class adds to this set
    private final CopyOnWriteArraySet listeners;

    private final StateHolder state;

    // Polling timer

    private final Poller pollTimer;

    // Advanced spindown listener to use for brake strength calculation

    Trainer.TrainerListener spindownListener;

    public KickrSerialCheckHelper(ControlPointHelper.ControlPointHost controlPointHost) {
        super(controlPointHost, 57349);
        this.listeners = new CopyOnWriteArraySet();
        this.state = new StateHolder();
        // Each poller tick becomes an on_poll event whose payload is the poller's elapsed value as
        // a Long; the waiting states compare it against 300 to decide a timeout.
        this.pollTimer = new Poller(1000, "KickrSerialCheckHelper") {
            @Override
            protected void onPoll() {
                KickrSerialCheckHelper.this.dispatchEvent(SerialEvent.on_poll, new Object[]{KickrSerialCheckHelper.this.pollTimer.getElapsedSeconds()});
            }
        };
        // Spindown results come back on the trainer's own callback thread. They are turned into
        // events under the same state lock the other event sources use, so they cannot interleave
        // with a packet or poll transition.
        this.spindownListener = new Trainer.TrainerListener() {
            @Override
            public void onPowerChanged(double brakeFactor) {
                // For this listener the callback's double argument is the computed brake factor,
                // and it is passed on as a Double payload.
                KickrSerialCheckHelper.log.info("<< SpinDownAdvanced onBrakeFactorCalculated", Double.valueOf(brakeFactor));

                synchronized (KickrSerialCheckHelper.this.state) {
                    KickrSerialCheckHelper.this.state.current.handleEvent(SerialEvent.advanced_spindown_complete_success, new Object[]{Double.valueOf(brakeFactor)});
                }
                return;
            }

            @Override
            public void onCommandAck(Trainer.Command trainerCommand) {
            }

            @Override
            public void onCommandFailed(Trainer.Command trainerCommand) {
            }

            @Override
            public void onStateChanged(Trainer.TrainerState trainerState) {
            }

            @Override
            public void onError(Trainer.TrainerErrorCode trainerErrorCode) {
                KickrSerialCheckHelper.log.info("<< SpinDownAdvanced onSpindownFailed", trainerErrorCode);

                synchronized (KickrSerialCheckHelper.this.state) {
                    // Any trainer error is reported as a plain failure with no payload; the error
                    // code is only logged.
                    KickrSerialCheckHelper.this.state.current.handleEvent(SerialEvent.advanced_spindown_complete_failed, new Object[0]);
                }
                return;
            }
        };
    }

    // Send commands to device

    private boolean sendGetDeviceInfo() {
        // Send get device info command, state will be triggered on response packet
        log.info("sendGetDeviceInfo");

        // The 90 passed with the write is the packet type that onPacket matches, so the reply
        // turns into a get_serial event there.
        byte[] untypedPacket = DeviceInfoPacket.create(64748);
        // Only the outcome of the write is returned; the serial itself arrives later as a separate
        // packet.
        boolean success = executeWriteCommand(untypedPacket, 90).isSuccess();
        return success;
    }

    private void sendGetBrakeStrengthFactor() {
        log.info("sendGetBrakeStrengthFactor");

        // The reply comes back as packet type 70 and becomes a get_device_brake_strength event in
        // onPacket.
        executeCommand(GetBrakeStrengthPacket.create(), 70);
    }

    private void sendSetSerial(long serial, long port) {
        // The serial and port are packed into one request; the reply is packet type 35, which
        // becomes set_serial_rsp_ok or set_serial_rsp_failed.
        executeWriteCommand(57346,
                SelfTestCommandPacket.buildSelfTestRequest(serial, port), 35);
    }

    private void sendSetBrakeFactor(double brakeFactor) {
        log.info("sendSetBrakeFactor");

        // The reply is packet type 53, which onPacket turns into set_brake_strength_rsp_ok or
        // set_brake_strength_rsp_failed.
        executeWriteCommand(SetBrakeStrengthPacket.create(brakeFactor), 53);
    }

    private boolean sendRebootRequest() {
        log.info("sendRebootRequest");

        // The result is returned, but rebootDevice moves to the reboot wait without checking it; a
        // lost request surfaces only through that state's poll timeout.
        boolean success = executeCommand(57346, (byte) 8, 105).isSuccess();
        return success;
    }

    // Send notifications
    private void notifyRequireUserSerialInput() {
        log.info("notifyRequireUserSerialInput");

        // With no listener registered, nothing is posted to the main handler and the request is
        // only logged.
        if (this.listeners.isEmpty()) {
            return;
        }
        MainHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator iterator = KickrSerialCheckHelper.this.listeners.iterator();
                if (iterator.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(iterator.next());
                    throw null;
                }
                return;
            }
        });
    }

    private void notifyRequireInputBrakeStrength() {
        log.info("notifyRequireInputBrakeStrength");

        // With an empty listener set the method only logs, so the state machine still moves on
        // without anyone being asked for input.
        if (this.listeners.isEmpty()) {
            return;
        }
        MainHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator iterator = KickrSerialCheckHelper.this.listeners.iterator();
                if (iterator.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(iterator.next());
                    throw null;
                }
                return;
            }
        });
    }

    private void notifyRequireAdvancedSpindown() {
        log.info("notifyRequireAdvancedSpindown");

        // Returns before posting when no listener is registered; the caller has already attached
        // the spindown listener either way.
        if (this.listeners.isEmpty()) {
            return;
        }
        MainHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator iterator = KickrSerialCheckHelper.this.listeners.iterator();
                if (iterator.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(iterator.next());
                    throw null;
                }
                return;
            }
        });
    }

    private void notifyComplete() {
        log.info("notifyComplete");

        // The completion notice is skipped when the listener set is empty, but the caller still
        // returns to ReadyState.
        if (this.listeners.isEmpty()) {
            return;
        }
        MainHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator iterator = KickrSerialCheckHelper.this.listeners.iterator();
                if (iterator.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(iterator.next());
                    throw null;
                }
                return;
            }
        });
    }

    private void notifyFailed(final AbortReason abortReason) {
        log.info("notifyFailed");

        // The failure is only logged when nobody listens; abortWithError and the spindown path
        // change state regardless.
        if (this.listeners.isEmpty()) {
            return;
        }
        MainHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator iterator = KickrSerialCheckHelper.this.listeners.iterator();
                if (iterator.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(iterator.next());
                    throw null;
                }
                return;
            }
        });
    }

    /**
     * Swapping the state and switching the timer happen under one lock, so a poll tick cannot
     * reach a state whose timer setting has not been applied yet. It always returns true, which
     * lets handlers return its result as "handled". The monitor is reentrant, so calling this from
     * a handler that already holds the lock does not block.
     */
    private boolean setState(SerialState serialState) {
        synchronized (this.state) {
            log.info("setState", KickrSerialCheckHelper.this.state.current, "to", serialState);
            KickrSerialCheckHelper.this.state.current = serialState;
            log.withPrefix(serialState.toString());
            if (serialState.requiresTimer()) {
                KickrSerialCheckHelper.this.pollTimer.restart();
            } else {
                KickrSerialCheckHelper.this.pollTimer.stopPolling();
            }
        }
        return true;
    }

    // Helper methods

    private int generateRandomNonce() {
        // A new Random is made for each call; the value is only used once as a fallback port.
        Random random = new Random();
        // Maps the random int into 1..65535 so the result passes isValidPort; for example 70000
        // gives 70000 % 65535 = 4465, plus 1 = 4466.
        return Math.abs(random.nextInt()) % 65535 + 1;
    }

    /**
     * Removes every occurrence of the two literal prefixes and parses what is left. For example
     * "TRNR12345" becomes 12345, while "0", "-5" and "TR20abc" all give -1, which is the caller's
     * "invalid" marker. A null input throws from replaceAll.
     */
    private long parseSerialNumber(String input) {
        String stripped = input.replaceAll("TRNR", "");
        String digits = stripped.replaceAll("TR20", "");
        try {
            long value = Long.parseLong(digits);
            return value <= 0 ? -1 : value;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    // Dispatch events under the state lock

    private boolean dispatchEvent(SerialEvent serialEvent, Object... objects) {
        // Used by the poller; other event sources take the same monitor themselves before calling
        // handleEvent.
        synchronized (this.state) {
            return this.state.current.handleEvent(serialEvent, objects);
        }
    }

    private boolean isValidPort(long port) {
        // Accepts 1..65535 inclusive, so 0, the -1 default set by the caller and 65536 all fall
        // back to a random port.
        return port > 0 && port < 65536;
    }

    private boolean isSerialValid(long serial) {
        // Only the two models tested here can count as valid, so on any other model the user is
        // always asked to enter the serial.
        BikeModel bikeModel = getHost().getQuality();
        boolean isKickr = bikeModel.equals(BikeModel.WAHOO_KICKR)
                || bikeModel.equals(BikeModel.WAHOO_KICKR_SNAP);
        // Serials equal to either of these two values are treated as not set, even on an accepted
        // model.
        boolean notDefault = serial != 94967295 && serial != 4294967295L;
        return isKickr && notDefault;
    }

    // ControlPointHelper

    @Override
    protected void onConnected() {
        // The capability is registered only when SDK feature flag 20 is on, the host model passes
        // isKickr(false), and the model is not one of the two excluded in the inner check; every
        // other case just logs.
        super.onConnected();
        if (FeatureFlags.isSdkFeatureEnabled(20)) {
            BikeModel bikeModel = getHost().getQuality();
            if (bikeModel.isKickr(false)) {
                if ((bikeModel == BikeModel.WAHOO_KICKR_CORE) || (bikeModel == BikeModel.WAHOO_KICKR_BIKE)) {
                    log.warn("onDeviceConnected", bikeModel, "core doesn't support KickrSerialCheck");
                } else {
                    registerCapability(SensorMessages.MessageType.KickrSerialCheck);
                }
            } else {
                log.warn("onDeviceConnected", bikeModel, "not a kickr");
            }
        } else {
            log.info("onDeviceConnected feature not enabled");
        }
    }

    @Override
    protected void clearListeners() {
        log.info("clearListeners");
        // Empties the listener set, so the notify methods that follow return without posting
        // anything.
        this.listeners.clear();
    }

    @Override
    public void onPacket(Packet packet) {
        // Holding the state lock across the switch keeps a reply from being handled while a poll
        // tick or spindown callback is changing the state.
        synchronized (this.state) {
            switch (packet.getType()) {
                case 35:
                    if (((SelfTestCommandPacket) packet).isSuccess()) {
                        this.state.current.handleEvent(SerialEvent.set_serial_rsp_ok, new Object[0]);
                    } else {
                        this.state.current.handleEvent(SerialEvent.set_serial_rsp_failed, new Object[0]);
                    }
                    break;
                case 90: {
                    // The cast relies on type 90 always being delivered as a DeviceInfoPacket; the
                    // same holds for each case below and its packet class.
                    DeviceInfoPacket response = (DeviceInfoPacket) packet;
                    if (response.isSuccess()) {
                        // The response is stored before dispatch so that WaitUserEnterSerialState
                        // can later reuse its port. It is replaced only by another successful
                        // reply and is not cleared when a new run begins.
                        this.state.serialResponse = response;
                        this.state.current.handleEvent(SerialEvent.get_serial_rsp_ok, new Object[]{Long.valueOf(response.getSerial())});
                    } else {
                        this.state.current.handleEvent(SerialEvent.get_serial_rsp_failed, new Object[0]);
                    }
                    break;
                }
                case 70: {
                    GetBrakeStrengthPacket response = (GetBrakeStrengthPacket) packet;
                    if (response.isSuccess()) {
                        this.state.current.handleEvent(SerialEvent.get_device_brake_strength_rsp_ok, new Object[]{Double.valueOf(response.getBrakeFactor())});
                    } else {
                        this.state.current.handleEvent(SerialEvent.get_device_brake_strength_rsp_failed, new Object[0]);
                    }
                    break;
                }
                case 53: {
                    SetBrakeStrengthPacket response = (SetBrakeStrengthPacket) packet;
                    if (response.isSuccess()) {
                        this.state.current.handleEvent(SerialEvent.set_brake_strength_rsp_ok, new Object[0]);
                    } else {
                        this.state.current.handleEvent(SerialEvent.set_brake_strength_rsp_failed, new Object[0]);
                    }
                    break;
                }
                default:
                    // Packet types other than the four above produce no event.
                    return;
            }
        }
    }

    // State definitions

    private enum SerialEvent {
        /**
         * Payloads follow fixed types that the handlers cast without checks: on_poll carries a
         * Long elapsed value and get_serial_rsp_ok a Long serial. user_entered_serial carries a
         * String, while input_brake_strength_value, get_device_brake_strength_rsp_ok and
         * advanced_spindown_complete_success carry a Double.
         */
        user_begin,
        on_poll,
        get_serial_rsp_ok,
        get_serial_rsp_failed,
        user_entered_serial,
        set_serial_rsp_ok,
        set_serial_rsp_failed,
        get_device_brake_strength_rsp_ok,
        get_device_brake_strength_rsp_failed,
        input_brake_strength_value,
        advanced_spindown_complete_success,
        advanced_spindown_complete_failed,
        set_brake_strength_rsp_ok,
        set_brake_strength_rsp_failed,
        user_cancel
    }

    private abstract class SerialState {
        /**
         * Called with the state monitor held. It returns true when the event was handled or
         * deliberately ignored and false when it was unexpected, rejected or ended in an abort.
         */
        abstract boolean handleEvent(SerialEvent serialEvent, Object... objects);

        /**
         * setState restarts the poll timer on entering a state that returns true here and stops it
         * otherwise. States without the timer therefore cannot time out.
         */
        abstract boolean requiresTimer();

        @Override
        public abstract String toString();

        // Handle events that we dont expect or want to ignore

        boolean ignoreEventUnexpected(SerialEvent serialEvent) {
            // Returns false so the dispatcher can tell an out-of-place event from a handled one.
            KickrSerialCheckHelper.log.info("handleEvent unexpected", serialEvent);
            return false;
        }

        boolean ignoreEvent(SerialEvent serialEvent) {
            // Returns true because the event is expected in this state and needs no action, such
            // as a poll tick before the timeout.
            KickrSerialCheckHelper.log.info("handleEvent ignore", serialEvent);
            return true;
        }

        /**
         * Reports the failure, returns to ReadyState and returns false. Callers that keep going
         * afterwards may replace the ReadyState again.
         */
        boolean abortWithError(SerialEvent serialEvent, AbortReason abortReason) {
            KickrSerialCheckHelper.log.info("handleEvent error", serialEvent, abortReason);
            KickrSerialCheckHelper.this.notifyFailed(abortReason);
            KickrSerialCheckHelper.this.setState(new ReadyState());
            return false;
        }

        boolean rebootDevice() {
            // If a serial was written during this run, the device is rebooted and the reboot wait
            // follows. Otherwise nothing on the device changed and the run ends straight in
            // ReadyState.
            synchronized (KickrSerialCheckHelper.this.state) {
                if (KickrSerialCheckHelper.this.state.serialSet) {
                    KickrSerialCheckHelper.this.sendRebootRequest();
                    return KickrSerialCheckHelper.this.setState(new WaitDeviceRebootState());
                }
                // user hasnt changed anything so just finish
                return KickrSerialCheckHelper.this.setState(new ReadyState());
            }
        }
    }

    private class ReadyState extends SerialState {
        private ReadyState() {
            super();
        }

        // Entry event, request device info

        @Override
        boolean handleEvent(SerialEvent serialEvent, Object... objects) {
            switch (serialEvent) {
                case user_begin:
                    // Reset at the start of every run so a serial written in an earlier run does
                    // not force a reboot in this one.
                    KickrSerialCheckHelper.this.state.serialSet = false;
                    boolean sentGetDeviceInfo = KickrSerialCheckHelper.this.sendGetDeviceInfo();

                    KickrSerialCheckHelper.log.infoOrError(sentGetDeviceInfo, "handleEvent", serialEvent, "sendGetDeviceInfo",
                            FormatUtils.okOrFailed(sentGetDeviceInfo));

                    // The state moves on only when the request was written; on failure the helper
                    // stays in ReadyState and the caller gets false.
                    if (sentGetDeviceInfo) {
                        KickrSerialCheckHelper.this.setState(new WaitGetSerialState());
                    }
                    return sentGetDeviceInfo;
                case user_cancel:
                    return ignoreEvent(serialEvent);
                case on_poll:
                case get_serial_rsp_ok:
                case get_serial_rsp_failed:
                case user_entered_serial:
                case set_serial_rsp_ok:
                case set_serial_rsp_failed:
                case get_device_brake_strength_rsp_ok:
                case get_device_brake_strength_rsp_failed:
                case input_brake_strength_value:
                case advanced_spindown_complete_success:
                case advanced_spindown_complete_failed:
                case set_brake_strength_rsp_ok:
                case set_brake_strength_rsp_failed:
                    return ignoreEventUnexpected(serialEvent);
                default:
                    // Reached only by an enum constant that no case in this switch names.
                    LogHelper.assertFailed(serialEvent);
                    return false;
            }
        }

        @Override
        boolean requiresTimer() {
            return false;
        }

        @Override
        public String toString() {
            return "READY";
        }
    }

    private class WaitGetSerialState extends SerialState {
        private WaitGetSerialState() {
            super();
        }


        @Override
        boolean handleEvent(SerialEvent serialEvent, Object... objects) {
            switch (serialEvent) {
                case user_cancel:
                    KickrSerialCheckHelper.this.setState(new ReadyState());
                    return true;
                case get_serial_rsp_ok:
                    // The device's serial from the DeviceInfoPacket, boxed by onPacket.
                    long serialNumber = ((Long) objects[0]).longValue();
                    // A rejected serial, whether from an unaccepted model or one of the two unset
                    // values, sends the flow to user input; otherwise it goes straight to reading
                    // the brake factor.
                    if (!isSerialValid(serialNumber)) {
                        // Get serial from user
                        notifyRequireUserSerialInput();
                        setState(new WaitUserEnterSerialState());
                    } else {
                        // Now get brake factor
                        sendGetBrakeStrengthFactor();
                        setState(new WaitGetBrakeStrengthState());
                    }
                    return true;
                case get_serial_rsp_failed:
                    return abortWithError(serialEvent, AbortReason.BLUETOOTH_ERROR);
                case on_poll:
                    // Waits up to an elapsed value of 300 for the reply; any later tick aborts
                    // with TIMEOUT.
                    if (((Long) objects[0]).longValue() > 300) {
                        return abortWithError(serialEvent, AbortReason.TIMEOUT);
                    }
                    return ignoreEvent(serialEvent);
                case user_begin:
                case user_entered_serial:
                case set_serial_rsp_ok:
                case set_serial_rsp_failed:
                case get_device_brake_strength_rsp_ok:
                case get_device_brake_strength_rsp_failed:
                case input_brake_strength_value:
                case advanced_spindown_complete_success:
                case advanced_spindown_complete_failed:
                case set_brake_strength_rsp_ok:
                case set_brake_strength_rsp_failed:
                    return ignoreEventUnexpected(serialEvent);
                default:
                    LogHelper.assertFailed(serialEvent);
                    return false;
            }
        }

        @Override
        boolean requiresTimer() {
            return true;
        }

        @Override
        public String toString() {
            return "WAIT_GET_SERIAL";
        }
    }

    private class WaitUserEnterSerialState extends SerialState {
        /**
         * Counts bad entries for this state instance only; a new run creates a new state, so the
         * count starts over at 0.
         */
        int attempts = 0;

        private WaitUserEnterSerialState() {
            super();
        }


        @Override
        boolean handleEvent(SerialEvent serialEvent, Object... objects) {
            switch (serialEvent) {
                case user_cancel:
                    KickrSerialCheckHelper.this.setState(new ReadyState());
                    return true;
                case user_entered_serial:
                    String serialString = (String) objects[0];
                    long serial = parseSerialNumber(serialString);
                    if (serial == -1) {
                        // With a limit of 3, the first and second bad entries bring the prompt
                        // back and return false, and the third aborts with INVALID_SERIAL_INPUT.
                        if (++attempts < 3) {
                            notifyRequireUserSerialInput();
                            pollTimer.resetPollCount();
                            return false;
                        }
                        return abortWithError(serialEvent, AbortReason.INVALID_SERIAL_INPUT);
                    }
                    // attempt to set the serial
                    int port = -1;
                    // The port stays -1 when no device info reply was stored, so the random
                    // fallback below is used.
                    synchronized (state) {
                        if (state.serialResponse != null) {
                            port = state.serialResponse.getPort();
                        }
                    }
                    // Generate a random port needed if one not present
                    if (!isValidPort(port)) {
                        port = generateRandomNonce();
                    }

                    // The random port is generated afresh for each request and is not stored
                    // anywhere.
                    sendSetSerial(serial, port);
                    setState(new WaitSetSerialState());
                    return true;
                case get_serial_rsp_ok:
                case get_serial_rsp_failed:
                case set_serial_rsp_ok:
                case set_serial_rsp_failed:
                case get_device_brake_strength_rsp_ok:
                case get_device_brake_strength_rsp_failed:
                case input_brake_strength_value:
                case advanced_spindown_complete_success:
                case advanced_spindown_complete_failed:
                case set_brake_strength_rsp_ok:
                case set_brake_strength_rsp_failed:
                case on_poll:
                case user_begin:
                    return ignoreEventUnexpected(serialEvent);
                default:
                    LogHelper.assertFailed(serialEvent);
                    return false;
            }
        }

        @Override
        boolean requiresTimer() {
            return false;
        }

        @Override
        public String toString() {
            return "WAIT_USER_ENTER_SERIAL";
        }
    }

    private class WaitSetSerialState extends SerialState {
        private WaitSetSerialState() {
            super();
        }


        @Override
        boolean handleEvent(SerialEvent serialEvent, Object... objects) {
            switch (serialEvent) {
                case user_cancel:
                    KickrSerialCheckHelper.this.setState(new ReadyState());
                    return true;
                case set_serial_rsp_ok:
                    synchronized (KickrSerialCheckHelper.this.state) {
                        // Recorded under the lock so that rebootDevice, from any later state,
                        // knows the device needs a reboot.
                        KickrSerialCheckHelper.this.state.serialSet = true;
                    }
                    // refetch the brake strength
                    KickrSerialCheckHelper.this.sendGetBrakeStrengthFactor();
                    KickrSerialCheckHelper.this.setState(new WaitGetBrakeStrengthState());

                    return true;
                case set_serial_rsp_failed:
                    // Fails without a reboot, since the serial write was not confirmed and
                    // serialSet is still false.
                    return abortWithError(serialEvent, AbortReason.ERROR_SETTING_SERIAL);
                case on_poll:
                    if (((Long) objects[0]).longValue() > 300) {
                        return abortWithError(serialEvent, AbortReason.TIMEOUT);
                    }
                    return ignoreEvent(serialEvent);
                case user_begin:
                case get_serial_rsp_ok:
                case get_serial_rsp_failed:
                case user_entered_serial:
                case get_device_brake_strength_rsp_ok:
                case get_device_brake_strength_rsp_failed:
                case input_brake_strength_value:
                case advanced_spindown_complete_success:
                case advanced_spindown_complete_failed:
                case set_brake_strength_rsp_ok:
                case set_brake_strength_rsp_failed:
                    return ignoreEventUnexpected(serialEvent);
                default:
                    LogHelper.assertFailed(serialEvent);
                    return false;
            }
        }

        @Override
        boolean requiresTimer() {
            return true;
        }

        @Override
        public String toString() {
            return "WAIT_SET_SERIAL";
        }
    }

    private class WaitGetBrakeStrengthState extends SerialState {
        private WaitGetBrakeStrengthState() {
            super();
        }


        @Override
        boolean handleEvent(SerialEvent serialEvent, Object... objects) {
            switch (serialEvent) {
                case user_cancel:
                    // Cancelling from here on goes through rebootDevice, so a serial that was
                    // already written still leads to a reboot.
                    return rebootDevice();
                case on_poll:
                    if (((Long) objects[0]).longValue() > 300) {
                        return abortWithError(serialEvent, AbortReason.TIMEOUT);
                    }
                    return ignoreEvent(serialEvent);
                case get_device_brake_strength_rsp_ok:
                    double brakeFactor = ((Double) objects[0]).doubleValue();

                    // The values 0 and 1 are treated as "no stored factor", so the user is asked
                    // for it. Any other value, such as 0.85, is written straight back to the
                    // device.
                    if (brakeFactor != 1 && brakeFactor != 0) {
                        // brake strength fine, send set
                        sendSetBrakeFactor(brakeFactor);
                        setState(new WaitSetBrakeStrengthState());
                    } else {
                        // ask the user to enter the brake strength
                        notifyRequireInputBrakeStrength();
                        setState(new WaitInputBrakeStrengthState());
                    }
                    return true;
                case get_device_brake_strength_rsp_failed:
                    // A failed read ends the run in the same way a cancel does and does not report
                    // a failure to listeners.
                    return rebootDevice();
                case get_serial_rsp_ok:
                case get_serial_rsp_failed:
                case user_entered_serial:
                case set_serial_rsp_ok:
                case set_serial_rsp_failed:
                case input_brake_strength_value:
                case advanced_spindown_complete_success:
                case advanced_spindown_complete_failed:
                case set_brake_strength_rsp_ok:
                case set_brake_strength_rsp_failed:
                case user_begin:
                    return ignoreEventUnexpected(serialEvent);
                default:
                    LogHelper.assertFailed(serialEvent);
                    return false;
            }
        }

        @Override
        boolean requiresTimer() {
            return true;
        }

        @Override
        public String toString() {
            return "WAIT_GET_BRAKE_STRENGTH";
        }
    }

    private class WaitInputBrakeStrengthState extends SerialState {
        private WaitInputBrakeStrengthState() {
            super();
        }


        @Override
        boolean handleEvent(SerialEvent serialEvent, Object... objects) {
            switch (serialEvent) {
                case user_cancel:
                    return rebootDevice();
                case input_brake_strength_value:
                    // The payload is boxed, so null is allowed here and means the user gave no
                    // value.
                    Double brakeFactor = (Double) objects[0];
                    // The null test must come first, because the <= 0 comparison unboxes the
                    // Double and would throw on null. Null, zero or a negative value all ask for
                    // an advanced spindown.
                    if (brakeFactor == null || brakeFactor <= 0) {
                        // The spindown trainer is looked up from the host each time; a missing
                        // helper means the spindown cannot run.
                        Trainer spindownTrainer = (Trainer) getHost().getHelperFor(SensorMessages.MessageType.SpinDownAdvanced);
                        if (spindownTrainer != null) {
                            notifyRequireAdvancedSpindown();
                            // The listener is attached before the state change, but its callbacks
                            // wait on the state lock held here. They therefore always reach
                            // PerformingAdvSpindownState.
                            spindownTrainer.setListener(spindownListener);
                            setState(new PerformingAdvSpindownState());
                        } else {
                            notifyFailed(AbortReason.SPINDOWN_UNAVAILABLE);
                            // The failure is reported first, then the run ends through
                            // rebootDevice, which may still reboot if a serial was written.
                            return rebootDevice();
                        }
                    } else {
                        // Set the input factor
                        sendSetBrakeFactor(brakeFactor);
                        setState(new WaitSetBrakeStrengthState());
                    }
                    return true;
                case get_serial_rsp_ok:
                case get_serial_rsp_failed:
                case user_entered_serial:
                case set_serial_rsp_ok:
                case set_serial_rsp_failed:
                case on_poll:
                case get_device_brake_strength_rsp_ok:
                case get_device_brake_strength_rsp_failed:
                case advanced_spindown_complete_success:
                case advanced_spindown_complete_failed:
                case set_brake_strength_rsp_ok:
                case set_brake_strength_rsp_failed:
                case user_begin:
                    return ignoreEventUnexpected(serialEvent);
                default:
                    LogHelper.assertFailed(serialEvent);
                    return false;
            }
        }

        @Override
        boolean requiresTimer() {
            return false;
        }

        @Override
        public String toString() {
            return "WAIT_INPUT_BRAKE_STRENGTH";
        }
    }

    private class PerformingAdvSpindownState extends SerialState {
        private PerformingAdvSpindownState() {
            super();
        }


        @Override
        boolean handleEvent(SerialEvent serialEvent, Object... objects) {
            switch (serialEvent) {
                // Cancel, success and failure all end through rebootDevice. The computed factor in
                // the success payload is not read by this state.
                case user_cancel:
                    return rebootDevice();
                case advanced_spindown_complete_success:
                    return rebootDevice();
                case advanced_spindown_complete_failed:
                    return rebootDevice();
                case get_serial_rsp_ok:
                case get_serial_rsp_failed:
                case user_entered_serial:
                case set_serial_rsp_ok:
                case set_serial_rsp_failed:
                case on_poll:
                case get_device_brake_strength_rsp_ok:
                case get_device_brake_strength_rsp_failed:
                case input_brake_strength_value:
                case set_brake_strength_rsp_ok:
                case set_brake_strength_rsp_failed:
                case user_begin:
                    return ignoreEventUnexpected(serialEvent);
                default:
                    LogHelper.assertFailed(serialEvent);
                    return false;
            }
        }

        @Override
        boolean requiresTimer() {
            // Without the timer this state has no timeout, so it leaves only on a spindown
            // callback or a cancel.
            return false;
        }

        @Override
        public String toString() {
            return "PERFORMING_ADV_SPINDOWN";
        }
    }

    private class WaitSetBrakeStrengthState extends SerialState {
        private WaitSetBrakeStrengthState() {
            super();
        }


        @Override
        boolean handleEvent(SerialEvent serialEvent, Object... objects) {
            switch (serialEvent) {
                case user_cancel:
                    return rebootDevice();

                case set_brake_strength_rsp_ok:
                    // A confirmed write ends the run; a reboot follows only when a serial was also
                    // written.
                    return rebootDevice();
                case set_brake_strength_rsp_failed:
                    // abortWithError reports the failure and sets ReadyState, and rebootDevice
                    // then replaces that state with the reboot wait when serialSet is true.
                    abortWithError(serialEvent, AbortReason.BLUETOOTH_ERROR);
                    return rebootDevice();
                case on_poll:
                    if (((Long) objects[0]).longValue() > 300) {
                        return abortWithError(serialEvent, AbortReason.TIMEOUT);
                    }
                    return ignoreEvent(serialEvent);

                case get_serial_rsp_ok:
                case get_serial_rsp_failed:
                case user_entered_serial:
                case set_serial_rsp_ok:
                case set_serial_rsp_failed:
                case get_device_brake_strength_rsp_ok:
                case get_device_brake_strength_rsp_failed:
                case input_brake_strength_value:
                case advanced_spindown_complete_success:
                case advanced_spindown_complete_failed:
                case user_begin:
                    return ignoreEventUnexpected(serialEvent);
                default:
                    LogHelper.assertFailed(serialEvent);
                    return false;
            }
        }

        @Override
        boolean requiresTimer() {
            return true;
        }

        @Override
        public String toString() {
            return "WAIT_SET_BRAKE_STRENGTH";
        }
    }

    private class WaitDeviceRebootState extends SerialState {
        /**
         * Both flags start false for each new reboot wait and are updated only on poll ticks.
         */
        private boolean deviceDisconnected = false;
        private boolean deviceReconnected = false;

        private WaitDeviceRebootState() {
            super();
        }


        @Override
        boolean handleEvent(SerialEvent serialEvent, Object... objects) {
            switch (serialEvent) {
                case user_cancel:
                    return ignoreEvent(serialEvent);
                case on_poll:
                    if (((Long) objects[0]).longValue() > 300) {
                        // The reboot counts as failed when the host was not seen going down and
                        // coming back before the elapsed value passes 300.
                        return abortWithError(serialEvent, AbortReason.ERROR_REBOOTING_DEVICE);
                    }
                    HelperHost device = getHost();
                    // First waits for a tick where the host is not enabled, then for a later tick
                    // where it is enabled again. A reboot shorter than one poll interval is never
                    // seen as a disconnect.
                    if (!deviceDisconnected) {
                        deviceDisconnected = !device.isEnabledHost();
                    } else if (device.isEnabledHost()) {
                        deviceReconnected = true;
                    }
                    // Completion needs both flags, so a host that stays enabled the whole time
                    // only ends this state through the timeout.
                    if (deviceDisconnected && deviceReconnected) {
                        KickrSerialCheckHelper.this.notifyComplete();
                        return KickrSerialCheckHelper.this.setState(new ReadyState());
                    } else {
                        return ignoreEvent(serialEvent);
                    }
                case get_serial_rsp_ok:
                case get_serial_rsp_failed:
                case user_entered_serial:
                case set_serial_rsp_ok:
                case set_serial_rsp_failed:
                case get_device_brake_strength_rsp_ok:
                case get_device_brake_strength_rsp_failed:
                case input_brake_strength_value:
                case advanced_spindown_complete_success:
                case advanced_spindown_complete_failed:
                case set_brake_strength_rsp_ok:
                case set_brake_strength_rsp_failed:
                case user_begin:
                    return ignoreEventUnexpected(serialEvent);
                default:
                    LogHelper.assertFailed(serialEvent);
                    return false;
            }
        }

        @Override
        boolean requiresTimer() {
            return true;
        }

        @Override
        public String toString() {
            return "WAIT_DEVICE_REBOOT";
        }
    }

    // State holder

    private class StateHolder {
        /**
         * Replaced only through setState, except for the initial ReadyState made in the
         * constructor.
         */
        SerialState current;
        /**
         * Set after a confirmed serial write and cleared on user_begin; rebootDevice reads it to
         * decide whether a reboot is needed.
         */
        boolean serialSet;
        /**
         * The last successful device info reply; its port is reused for a user-entered serial.
         */
        DeviceInfoPacket serialResponse;

        private StateHolder() {
            // Starts in ReadyState so that the first user_begin can start a run.
            current = new ReadyState();
            serialSet = false;
        }
    }
}
