/*
 * Collects a head unit's workout data under one lock. recordV1 appends one Entry per value, and
 * recordStatus replaces the last status. getEntries and getStatus read that data from any thread.
 * No method here removes entries, so they accumulate for as long as the object lives. Incoming
 * packets are ignored, and there are no listeners to clear.
 */
package bfile;

import activity.download.CharacteristicHelper;
import app.log.LogHelper;
import app.status.WorkoutStatus;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps what a head unit reports about its workout: the last status and every value, in order.
 * The workout helper finds it through the device's services.
 */
public class WorkoutRecorder extends CharacteristicHelper {

    /** One value of the workout. */
    public static final class Entry {
        /**
         * Every field is final and set once. timestampUtc and value are boxed, and recordV1 passes
         * them through unchecked, so either may be null.
         */
        public final int workoutId;
        public final CruxDataType type;
        public final CruxAvgType avgType;
        public final Integer timestampUtc;
        public final Double value;

        Entry(int workoutId, CruxDataType type, CruxAvgType avgType, Integer timestampUtc, Double value) {
            this.workoutId = workoutId;
            this.type = type;
            this.avgType = avgType;
            this.timestampUtc = timestampUtc;
            this.value = value;
        }
    }

    /**
     * Guarded by this object's monitor. Every read and write goes through a synchronized method.
     */
    private final List<Entry> entries = new ArrayList<>();
    private WorkoutStatus status;

    public WorkoutRecorder(HelperHost host) {
        super(host);
    }

    public synchronized void recordV1(int workoutId, CruxDataType type, CruxAvgType avgType, Integer timestampUtc, Double value) {
        // Duplicates are kept, and the list order is the order of the calls.
        entries.add(new Entry(workoutId, type, avgType, timestampUtc, value));
    }

    public synchronized void recordStatus(WorkoutStatus status) {
        LogHelper.verbose2("BWorkoutRecorder", "recordStatus", status);
        // Overwrites the previous status. A null is stored as is, after which getStatus returns
        // null just as it does before any report.
        this.status = status;
    }

    public synchronized List<Entry> getEntries() {
        // Copies the list under the lock and wraps the copy read-only. Callers can then iterate
        // while recording continues, without a ConcurrentModificationException.
        return Collections.unmodifiableList(new ArrayList<>(entries));
    }

    public synchronized WorkoutStatus getStatus() {
        return status;
    }

    @Override
    public void onPacket(Packet packet) {
    }

    @Override
    protected void clearListeners() {
    }
}
