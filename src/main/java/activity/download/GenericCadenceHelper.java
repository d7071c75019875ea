/*
 * Builds cadence records from generic measurement packets (type 173) that carry cadence, a
 * movement count and elapsed workout time together. The raw counters may restart, so only forward
 * steps are added to the running totals. Each record pairs the current cadence with those totals
 * and is then posted to listeners through log.post.
 */
package activity.download;

import app.capability.CadenceDataType;
import app.capability.SensorMessages;
import app.log.LogHelper;
import app.packet.MeasurementPacket;
import app.packet.field.DataField;
import app.units.CadenceValue;
import app.time.TimeUtils;

import androidx.annotation.NonNull;

import com.ralrevio.connector.packets.Packet;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Cadence helper that accumulates movements and elapsed time from generic measurement packets.
 */
public class GenericCadenceHelper extends CharacteristicHelper implements SensorMessages {

    private static final String TAG = "GenericCadenceHelper";

    /**
     * Snapshot of one sample: cadence as reported, with movements and elapsedTime as running
     * totals.
     */
    private static class CadenceGenericData implements CadenceDataType {
        final long timeMs;
        final CadenceValue cadence;
        final int movements;
        final TimeUtils elapsedTime;

        @Override
        public long getTimeMs() {
            return timeMs;
        }

        @Override
        public String toString() {
            return "CadenceGenericData [" + timeMs + " " + cadence + " " + movements + " " + elapsedTime.getMillis() + "]"; 
        }

        private CadenceGenericData(long timeMs, CadenceValue cadence, int movements, TimeUtils elapsedTime) {
            this.timeMs = timeMs;
            this.cadence = cadence;
            this.movements = movements;
            this.elapsedTime = elapsedTime;
        }
    }

    private final CopyOnWriteArraySet listeners = new CopyOnWriteArraySet();

    /**
     * Negative last values mean no baseline yet; the totals never decrease.
     */
    private static class CadenceState {
        CadenceDataType cadenceData;
        double lastMovements = -1;
        double totalMovements = 0;
        long lastElapsedTime = -1;
        long totalElapsedTime = 0;
    }

    private final CadenceState cadenceState = new CadenceState();

    public interface GenericCadenceListener {
        void onCadenceData(@NonNull CadenceDataType cadenceData);
    }

    public GenericCadenceHelper(@NonNull HelperHost host) {
        super(host);
    }

    //
    // PRIVATE
    //

    private void notifyCadenceData(final CadenceDataType cadenceData) {
        LogHelper.verbose2(TAG, "notifyCadenceData", cadenceData);
        if (this.listeners.isEmpty()) {
            return;
        }

        log.post(new Runnable() {
            @Override
            public void run() {
                for (Object o : listeners) {
                    ((GenericCadenceListener) o).onCadenceData(cadenceData);
                }
            }
        });
    }

    private void processCadenceMeasurement(@NonNull MeasurementPacket measurement) {
        CadenceValue cadence = (CadenceValue) measurement.getValue(DataField.CADENCE);
        Integer movements = (Integer) measurement.getValue(DataField.MOVEMENTS);
        TimeUtils elapsedTime = (TimeUtils) measurement.getValue(DataField.ELAPSED_WORKOUT_TIME);
        // A sample missing any of the three fields is logged and leaves the state and totals
        // unchanged.
        if ((cadence != null) && (movements != null) && (elapsedTime != null)) {
            synchronized (cadenceState) {
                // A drop in the counter only sets a new baseline. For example, counts of 10, 15, 3
                // and 7 give totals of 0, 5, 5 and 9.
                if ((cadenceState.lastMovements < 0) || (movements < cadenceState.lastMovements)) {
                    // first sample or counter went back
                } else {
                    double movementDelta = movements - cadenceState.lastMovements;
                    cadenceState.totalMovements += movementDelta;
                }
                // The baseline moves to every new reading, whether or not that reading was
                // counted.
                cadenceState.lastMovements = movements;

                long timeMs = elapsedTime.getMillis();
                // Elapsed time follows the same rule: readings of 1000, 3000, 500 and 800 ms give
                // totals of 0, 2000, 2000 and 2300 ms.
                if ((cadenceState.lastElapsedTime < 0) || (timeMs < cadenceState.lastElapsedTime)) {
                    // first sample or time went back
                } else {
                    long deltaTimeMs = timeMs - cadenceState.lastElapsedTime;
                    cadenceState.totalElapsedTime += deltaTimeMs;
                }
                cadenceState.lastElapsedTime = timeMs;
                
                // Registered only after a complete sample has been processed.
                registerCapability(MessageType.GenericCadence);
                // The running movement total is kept as a double and truncated to int here.
                cadenceState.cadenceData = new CadenceGenericData(measurement.getTimeMs(), cadence, (int) cadenceState.totalMovements, TimeUtils.fromMillis(cadenceState.totalElapsedTime)); 
                notifyCadenceData(cadenceState.cadenceData);
            }
        } else {
            LogHelper.error4(TAG, "process_GCMeasurementPacket insufficient data", cadence, movements, elapsedTime);
        }
    }

    @Override
    protected void clearListeners() {
        this.listeners.clear();
    }

    @Override
    public void onPacket(Packet packet) {
        // Only type 173 is handled; other packets are ignored.
        switch (packet.getType()) {
            case 173: {
                MeasurementPacket measurement = (MeasurementPacket) packet;
                processCadenceMeasurement(measurement);
                break;
            }

            default:
                break;
        }
    }
}
