/*
 * Extracts the grade angle from generic measurement packets (type 173), keeps the newest value
 * with the packet's timestamp, and posts it to every GradeGenericListener through log.post. The
 * GenericGrade capability is registered on each packet that carries a grade.
 */
package activity.download;

import app.capability.GradeDataType;
import app.capability.SensorMessages;
import app.log.LogHelper;
import app.packet.MeasurementPacket;
import app.packet.field.DataField;
import app.units.Angle;

import androidx.annotation.NonNull;

import com.ralrevio.connector.packets.Packet;

import java.util.concurrent.CopyOnWriteArraySet;

public class GenericGradeHelper extends CharacteristicHelper implements SensorMessages {

    private static final String TAG = "GenericGradeHelper";

    public interface GradeGenericListener {
        void onGradeData(@NonNull final GradeDataType gradeData);
    }

    /**
     * Holds one grade reading exactly as taken from the packet.
     */
    private static class GradeGenericData implements GradeDataType {
        final long timeMs;
        final Angle grade;

        @Override
        public long getTimeMs() {
            return timeMs;
        }

        @Override
        public String toString() {
            return "GradeGenericData [" + getTimeMs() + " " + grade + "]";
        }

        private GradeGenericData(long timeMs, Angle grade) {
            this.timeMs = timeMs;
            this.grade = grade;
        }
    }

    /**
     * Copy-on-write, so the posted loop sees a snapshot; entries are cast to GradeGenericListener.
     */
    private final CopyOnWriteArraySet listeners = new CopyOnWriteArraySet();

    private static class GradeState {
        GradeDataType gradeData;
    }

    private final GradeState gradeState = new GradeState();

    public GenericGradeHelper(HelperHost host) {
        super(host);
    }

    //
    // PRIVATE
    //

    private void notifyGradeData(final GradeDataType gradeData) {
        LogHelper.verbose2(TAG, "notifyGradeData", gradeData);
        if (this.listeners.isEmpty()) {
            return;
        }

        log.post(new Runnable() {
            @Override
            public void run() {
                for (Object o : listeners) {
                    ((GradeGenericListener) o).onGradeData(gradeData);
                }
            }
        });
    }
    
    private void processGradeMeasurement(MeasurementPacket measurement) {
        Angle grade = (Angle) measurement.getValue(DataField.GRADE);
        // Measurement packets without a grade field are skipped silently: no capability is
        // registered, no value is stored and no one is notified.
        if (grade != null) {
            // Registering, storing and notifying all happen under the lock, so concurrent packets
            // are stored and posted in the same order.
            synchronized (gradeState) {
                registerCapability(MessageType.GenericGrade);
                gradeState.gradeData = new GradeGenericData(measurement.getTimeMs(), grade);
                notifyGradeData(gradeState.gradeData);
            }
        }
    }
    
    //
    // CHARACTERISTIC HELPER
    //

    @Override
    protected void clearListeners() {
        this.listeners.clear();
    }

    @Override
    public void onPacket(Packet packet) {
        // Only type 173 is handled; the same packet type also feeds GenericCadenceHelper, and each
        // helper reads its own fields.
        switch (packet.getType()) {
            case 173: {
                MeasurementPacket measurement = (MeasurementPacket) packet;
                processGradeMeasurement(measurement);
                break;
            }
    
            default:
                break;
        }
    }
}
