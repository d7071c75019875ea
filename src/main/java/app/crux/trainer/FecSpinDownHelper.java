/*
 * Runs a trainer spindown as a state machine fed by FEC packets and a one-second poller. The
 * states go Ready, then WaitTopSpeed, then SpinUp, then SpinDown, and every failure, abort or
 * result returns to Ready. onPacket stores status and top-speed packets in the shared context and
 * turns top-speed and result packets into events. dispatchEvent hands each event to the current
 * state under the context lock. setState swaps the state and starts or stops the poller, so poll
 * events arrive only while an active state holds. Listener notifications are posted to the main
 * thread.
 */
package app.crux.trainer;

import activity.download.MainHandler;
import activity.download.WriteCommandFeature;
import app.capability.Marker;
import app.capability.SensorMessages;
import app.capability.TrainerError;
import app.crux.fecpackets.FecStatusPacket;
import app.crux.fecpackets.SpinDownAckPacket;
import app.crux.fecpackets.SpinDownResultPacket;
import app.crux.fecpackets.TopSpeedPacket;
import app.log.LogHelper;
import app.log.TagLogger;
import app.log2.Poller;

import com.ralrevio.connector.packets.Packet;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

public class FecSpinDownHelper extends WriteCommandFeature {

    private static final TagLogger LOG = new TagLogger("FECSpinDownHelper");

    /**
     * Shared state for the machine, guarded by its own monitor. It holds the current state, the
     * latest top-speed and status packets, and the last built result. Java monitors are reentrant,
     * so handlers and setState may lock it again while dispatchEvent already holds it.
     */
    private class SpinDownContext {

        State state = new ReadyState();

        TopSpeedPacket topSpeedPacket;

        FecStatusPacket statusPacket;

        Marker result;
    }

    /**
     * poll carries the elapsed milliseconds as a Long in the first event value. The other events
     * are sent with or without values, and none of the handlers reads those values.
     */
    private enum SpinDownEvent {
        start,
        top_speed_received,
        response_received,
        abort,
        poll;
    }

    private abstract class State {

        abstract boolean handleEvent(SpinDownEvent spinDownEvent, Object... objectArr);

        abstract boolean isActive();

        @Override
        public abstract String toString();

        /**
         * Returning false tells the caller the event was not valid in this state. ignoreEvent
         * returns true because the event is acceptable but changes nothing. Both log at error
         * level.
         */
        boolean rejectEvent(SpinDownEvent event) {
            FecSpinDownHelper.LOG.error("handleEvent unexpected", event);
            return false;
        }

        boolean ignoreEvent(SpinDownEvent event) {
            FecSpinDownHelper.LOG.error("handleEvent ignore", event);
            return true;
        }
    }

    private class ReadyState extends State {
        private ReadyState() {
        }

        @Override
        boolean handleEvent(SpinDownEvent event, Object... eventValue) {
            switch (event) {
                case start:
                    return FecSpinDownHelper.this.setState(new WaitTopSpeedState());
                case top_speed_received:
                case response_received:
                    return rejectEvent(event);
                case abort:
                case poll:
                    return ignoreEvent(event);
                default:
                    LogHelper.assertFailed(event);
                    return false;
            }
        }

        @Override
        public String toString() {
            return "STATE 1: READY";
        }

        @Override
        boolean isActive() {
            return false;
        }
    }

    private class WaitTopSpeedState extends State {
        private WaitTopSpeedState() {
        }

        @Override
        boolean handleEvent(SpinDownEvent event, Object... eventValue) {
            switch (event) {
                case start:
                    return rejectEvent(event);
                case top_speed_received:
                    FecSpinDownHelper.this.notifySpindownStarted();
                    return FecSpinDownHelper.this.setState(new SpinUpState());
                // A result arriving before any top speed is reported as CONNECTION_ERROR.
                case response_received:
                    FecSpinDownHelper.this.notifySpindownFailed(TrainerError.CONNECTION_ERROR);
                    return FecSpinDownHelper.this.setState(new ReadyState());
                case abort:
                    return FecSpinDownHelper.this.setState(new ReadyState());
                case poll:
                    // A null elapsed time is treated as not yet timed out. After more than 60000
                    // ms without a top speed, the spindown fails with WAIT_TARGET_SPEED_TIMEOUT.
                    Long elapsedTime = (Long) eventValue[0];
                    if (elapsedTime == null || elapsedTime.longValue() <= 60000) {
                        return ignoreEvent(event);
                    }
                    FecSpinDownHelper.this.notifySpindownFailed(TrainerError.WAIT_TARGET_SPEED_TIMEOUT);
                    return FecSpinDownHelper.this.setState(new ReadyState());
                default:
                    LogHelper.assertFailed(event);
                    return false;
            }
        }

        @Override
        public String toString() {
            return "STATE 2: WAIT GET TOP SPEED";
        }

        @Override
        boolean isActive() {
            return true;
        }
    }

    private class SpinUpState extends State {
        private SpinUpState() {
        }

        @Override
        boolean handleEvent(SpinDownEvent event, Object... eventValue) {
            switch (event) {
                case start:
                    return rejectEvent(event);
                case top_speed_received:
                    return rejectEvent(event);
                case response_received:
                    FecSpinDownHelper.this.notifySpindownFailed(TrainerError.CONNECTION_ERROR);
                    return FecSpinDownHelper.this.setState(new ReadyState());
                case abort:
                    // Clearing both packets means a later run cannot compare against stale speeds.
                    // The result field is left as it is.
                    synchronized (FecSpinDownHelper.this.context) {
                        FecSpinDownHelper.this.context.topSpeedPacket = null;
                        FecSpinDownHelper.this.context.statusPacket = null;
                    }
                    return FecSpinDownHelper.this.setState(new ReadyState());
                case poll:
                    Long elapsedTime = (Long) eventValue[0];
                    // Spin-up may take up to 360000 ms. Within that time each poll checks whether
                    // the rider has reached the target speed.
                    if (elapsedTime == null || elapsedTime.longValue() <= 360000) {
                        synchronized (FecSpinDownHelper.this.context) {
                            // The move to SpinDown happens only when the status packet, its speed
                            // and the top speed are all non-null and the current speed is at least
                            // the top speed. For example, with top speed 40.0, a status speed of
                            // 38.5 is ignored, while 41.0 notifies a state change and enters
                            // SpinDown.
                            if (!(FecSpinDownHelper.this.context.statusPacket == null ||
                                    FecSpinDownHelper.this.context.statusPacket.getSpeed() == null ||
                                    FecSpinDownHelper.this.context.topSpeedPacket.getTopSpeed() == null ||
                                    FecSpinDownHelper.this.context.statusPacket.getSpeed().doubleValue() < FecSpinDownHelper.this.context.topSpeedPacket.getTopSpeed().doubleValue())) {
                                FecSpinDownHelper.this.notifySpindownStateChanged();
                                return FecSpinDownHelper.this.setState(new SpinDownState());
                            }
                        }
                        return ignoreEvent(event);
                    }
                    // Past 360000 ms without reaching top speed, the spindown fails with
                    // SPIN_UP_TIMEOUT.
                    FecSpinDownHelper.this.notifySpindownFailed(TrainerError.SPIN_UP_TIMEOUT);
                    return FecSpinDownHelper.this.setState(new ReadyState());
                default:
                    LogHelper.assertFailed(event);
                    return false;
            }
        }

        @Override
        public String toString() {
            return "STATE 3: SPIN UP";
        }

        @Override
        boolean isActive() {
            return true;
        }
    }

    private class SpinDownState extends State {
        private SpinDownState() {
        }

        @Override
        boolean handleEvent(SpinDownEvent event, Object... eventValue) {
            switch (event) {
                case start:
                    return rejectEvent(event);
                case top_speed_received:
                    return rejectEvent(event);
                case response_received:
                    // The result was stored by onPacket before this event was sent. Completion is
                    // notified with it here, and both packets are cleared before returning to
                    // Ready.
                    synchronized (FecSpinDownHelper.this.context) {
                        Marker marker = FecSpinDownHelper.this.context.result;
                        FecSpinDownHelper.this.notifySpindownComplete(marker);
                        FecSpinDownHelper.this.context.topSpeedPacket = null;
                        FecSpinDownHelper.this.context.statusPacket = null;
                    }
                    return FecSpinDownHelper.this.setState(new ReadyState());
                case abort:
                    synchronized (FecSpinDownHelper.this.context) {
                        FecSpinDownHelper.this.context.topSpeedPacket = null;
                        FecSpinDownHelper.this.context.statusPacket = null;
                    }
                    return FecSpinDownHelper.this.setState(new ReadyState());
                case poll:
                    Long elapsedTime = (Long) eventValue[0];
                    // The coast-down phase may take up to 180000 ms before it fails with
                    // SPIN_DOWN_TIMEOUT.
                    if (elapsedTime == null || elapsedTime.longValue() <= 180000) {
                        return ignoreEvent(event);
                    }
                    FecSpinDownHelper.this.notifySpindownFailed(TrainerError.SPIN_DOWN_TIMEOUT);
                    return FecSpinDownHelper.this.setState(new ReadyState());
                default:
                    LogHelper.assertFailed(event);
                    return false;
            }
        }

        @Override
        public String toString() {
            return "STATE 4: SPIN DOWN";
        }

        @Override
        boolean isActive() {
            return true;
        }


    }

    public FecSpinDownHelper(WriteCommandFeature.CommandHandler host) {
        super(host);
    }

    private final SpinDownContext context = new SpinDownContext();

    /**
     * Ticks every 1000 ms while a state is active. Each tick passes the poller's elapsed time, in
     * milliseconds, to the current state as a poll event.
     */
    private final Poller pollTimer = new Poller(1000, "FECSpinDownHelper") {
        @Override
        protected void onPoll() {
            // Elapsed seconds are scaled to milliseconds to match the thresholds in the state
            // handlers. For example, 61 seconds becomes 61000, which passes the 60000 limit of
            // WaitTopSpeed.
            dispatchEvent(SpinDownEvent.poll, pollTimer.getElapsedSeconds() * 1000L);
        }
    };
    private final CopyOnWriteArraySet listeners = new CopyOnWriteArraySet();

    /**
     * Every event, from packets or from the poller thread, goes through here, so the state is read
     * and changed under a single lock.
     */
    private boolean dispatchEvent(SpinDownEvent event, Object... eventValue) {
        synchronized (this.context) {
            return context.state.handleEvent(event, eventValue);
        }
    }

    private void notifySpindownStarted() {
        LOG.error("notifySpindownStarted");
        if (listeners.isEmpty()) return;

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

    private void notifySpindownFailed(final TrainerError reason) {
        LOG.error("notifySpindownFailed", reason);
        if (listeners.isEmpty()) return;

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

    private void notifySpindownComplete(final Marker result) {
        LOG.error("notifySpindownComplete", result);
        if (listeners.isEmpty()) return;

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

    private void notifySpindownStateChanged() {
        LOG.error("notifySpindownStateChanged");
        if (listeners.isEmpty()) return;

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
     * Swaps the state and updates the log prefix. It restarts the poller on every move into an
     * active state and stops it on the move into Ready. It always returns true, so every
     * transition counts as handled.
     */
    private boolean setState(State newState) {
        synchronized (this.context) {
            LOG.error("setState", this.context.state, "to", newState);
            this.context.state = newState; // just switches state here but doesn't inform about change


            LOG.withPrefix(newState.toString());
            if (this.context.state.isActive()) {
                pollTimer.restart();
            } else {
                this.pollTimer.stopPolling();
            }
            return true;
        }
    }

    @Override
    public void onPacket(Packet packet) {
        switch (packet.getType()) {
            case 0xeb: {
                FecStatusPacket statusPacket = (FecStatusPacket) packet;
                synchronized (this.context) {
                    // Only the latest status packet is kept. SpinUp's poll reads its speed.
                    this.context.statusPacket = statusPacket;
                }
                break;
            }
            case 0xee: {
                SpinDownAckPacket spinDownAckPacket = (SpinDownAckPacket) packet;
                boolean result = spinDownAckPacket.isAccepted();
                // SpinDown is advertised only after the trainer accepts the request. Rejected acks
                // change nothing.
                if (result) {
                    registerCapability(SensorMessages.MessageType.SpinDown);
                }
                break;
            }
            case 0xed: {
                TopSpeedPacket topSpeedPacket = (TopSpeedPacket) packet;
                synchronized (this.context) {
                    // The packet is stored before dispatch, so SpinUp can compare against it. An
                    // empty top speed is stored but sends no event.
                    this.context.topSpeedPacket = topSpeedPacket;
                    if (!(topSpeedPacket.getTopSpeed() == null || this.context.topSpeedPacket == null)) {
                        dispatchEvent(SpinDownEvent.top_speed_received, topSpeedPacket.getTopSpeed());
                    }
                }
                break;
            }
            case 0xec: {
                SpinDownResultPacket resultPacket = (SpinDownResultPacket) packet;
                // Results not marked as successful are dropped without any event, so the machine
                // stays in its current state until a poll times it out.
                if (resultPacket.isSuccess()) {
                    int offset;
                    float temperature;
                    float time;

                    // Missing fields default to 0. Time is divided by 1000; for example, 12500
                    // becomes 12.5.
                    if (resultPacket.getOffset() != null) {
                        offset = resultPacket.getOffset().intValue();
                    } else {
                        offset = 0;
                    }

                    if (resultPacket.getTemperature() != null) {
                        temperature = resultPacket.getTemperature().floatValue();
                    } else {
                        temperature = 0;
                    }

                    if (resultPacket.getTime() != null) {
                        time = resultPacket.getTime().floatValue() / 1000;
                    } else {
                        time = 0;
                    }

                    synchronized (context) {
                        context.result = new SpinDownResultImpl(offset, temperature, time, null, null);
                        LOG.error("processPacket", context.result);
                    }

                    // When both time and temperature are zero, including when both were missing,
                    // the run is reported as CONTINUED_SPEEDUP_DURING_SPINDOWN. Otherwise
                    // completion is notified with the stored result.
                    if (time == 0 && temperature == 0) {
                        notifySpindownFailed(TrainerError.CONTINUED_SPEEDUP_DURING_SPINDOWN);
                    } else {
                        notifySpindownComplete(context.result);
                    }

                    // The event is sent whichever notification was chosen, so the current state
                    // decides where to go next. Only SpinDownState stores nothing and moves back
                    // to Ready after notifying completion again.
                    dispatchEvent(SpinDownEvent.response_received);
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void clearListeners() {
        listeners.clear();
    }

    /**
     * Immutable spindown result. onPacket always passes null for version and serial.
     */
    private static class SpinDownResultImpl implements Marker {
        final int offset;
        final float temperature;
        final float time;

        final String version;
        final String serial;

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();

            sb.append("SpinDownResultImplem [");

            sb.append("offset=" + offset);

            sb.append(" temp=" + temperature);

            sb.append(" time=" + time);

            sb.append(" version=" + version);

            sb.append(" serial=" + serial);

            sb.append("]");

            return sb.toString();
        }


        private SpinDownResultImpl(int offset0, float temperature0, float time0, String version0, String serial0) {
            offset = offset0;
            temperature = temperature0;
            time = time0;
            version = version0;
            serial = serial0;
        }
    }
}
