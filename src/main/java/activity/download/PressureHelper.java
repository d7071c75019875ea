/*
 * Turns pressure samples into elevation readings and posts them to PressureListener instances on
 * the main handler. A type 144 packet, or a direct call to onPressureChanged, supplies a value in
 * millibar. Out of range values are dropped; the rest are converted to pascals and paired with a
 * standard elevation and, when a baseline pressure is set, a calibrated elevation. The latest
 * reading is kept in pressureState under its lock, and the capability is registered on every
 * accepted sample.
 */
package activity.download;

import app.capability.ListenerMarker;
import app.capability.SensorMessages;
import app.capability.TimestampedEvent;
import app.log.LogHelper;
import com.ralrevio.connector.packets.Packet;
import temperature.TemperaturePacket;
import app.time.DateValue;
import units.PressureMath;
import units.PressureUnits;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class PressureHelper extends CharacteristicHelper implements SensorMessages {

    private static final String TAG = "BaromHelper";

    /**
     * Callback for each accepted pressure sample, run on the main handler.
     */
    public interface PressureListener {
        void onPressureData(ListenerMarker data);
    }

    public PressureHelper(HelperHost host) {
        super(host);
    }

    /**
     * One pressure sample: pascals, standard elevation, calibrated elevation (null without a
     * baseline), and the nanosecond timestamp the sample came with.
     */
    static class PressureCapabilityData extends TimestampedEvent implements ListenerMarker {

        private final double pressureNpM2;
        private final double stdElevM;
        private final Double calibElevM;
        /**
         * Nanosecond stamp from the caller, kept beside the millisecond time from DateValue.nowMs;
         * toString leaves it out.
         */
        private final long timestampNs;

        public PressureCapabilityData(long timeMs, double pressureNpM2, double stdElevM, Double calibElevM, long timestampNs) {
            super(timeMs);
            this.pressureNpM2 = pressureNpM2;
            this.stdElevM = stdElevM;
            this.calibElevM = calibElevM;
            this.timestampNs = timestampNs;
        }

        @Override
        public String toString() {
            return "PressureCapabilityData [pressureNpM2=" + pressureNpM2 + " stdElevM=" + stdElevM + " calibElevM=" + calibElevM + "]";
        }
    }

    private static class PressureState {
        ListenerMarker latestData;

        /** Baseline pressure for the calibrated elevation, null when not set */
        Double baselinePressure;
    }

    private final PressureState pressureState = new PressureState();
    /**
     * Package-visible copy-on-write set; dispatch casts every member to PressureListener.
     */
    final Set<Object> pressureListeners = new CopyOnWriteArraySet<>();

    private void dispatchPressureData(final ListenerMarker data) {
        LogHelper.verbose2(TAG, "notifyPressureData", data);
        if (pressureListeners.isEmpty()) return;
        MainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Iterates a snapshot, so a listener added or cleared during delivery does not
                // disturb this loop.
                for (Object o : pressureListeners) {
                    ((PressureListener) o).onPressureData(data);
                }
            }
        });
    }

    @Override
    public void onPacket(Packet packet) {
        switch (packet.getType()) {
            case 144:
                Double pressureHpa = ((TemperaturePacket) packet).getValue();
                // A packet with no value is skipped.
                if (pressureHpa == null) {
                    break;
                }
                // The packet value is converted with PressureUnits.toMillibar and stamped with
                // System.nanoTime on arrival.
                onPressureChanged(PressureUnits.toMillibar(pressureHpa), System.nanoTime());
                break;
            default:
        }
    }

    public void onPressureChanged(double pressureMillibar, long timestampNs) {
        // Accepted range is 466 to 1128 millibar inclusive; for example 1130 is logged and
        // dropped, and nothing is stored or posted.
        if ((pressureMillibar > 1128) || (pressureMillibar < 466)) {
            LogHelper.error2(TAG, "onPressureChanged invalid pressureMillibar", pressureMillibar);
            return;
        }
        double pressureNpM2 = PressureUnits.toPascal(pressureMillibar);

        synchronized (pressureState) {
            double stdElevM = PressureMath.standardElevationM(pressureNpM2);
            // Calibrated elevation needs the baseline; with baselinePressure null it stays null.
            Double calibElevM = pressureState.baselinePressure != null ? PressureMath.calibratedElevationM(pressureNpM2, pressureState.baselinePressure) : null;
            pressureState.latestData = new PressureCapabilityData(DateValue.nowMs(), pressureNpM2, stdElevM, calibElevM, timestampNs);
            // Registered on every accepted sample, after the reading is stored.
            registerCapability(MessageType.PressureCapability);
            dispatchPressureData(pressureState.latestData);
        }
    }

    public void addListener(PressureListener listener) {
        // Listeners are kept in a set, so adding the same listener twice has no effect.
        pressureListeners.add(listener);
    }

    @Override
    protected void clearListeners() {
        pressureListeners.clear();
    }

}
