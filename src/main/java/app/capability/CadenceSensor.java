package app.capability;

import com.ralrevio.crux.track.CruxDataType;

public interface CadenceSensor extends SensorMessages {
    interface CadenceReading extends Timestamped {
        double getValue();
        CruxDataType getDataType();
    }

    interface CadenceSnapshot extends Timestamped {
        CruxDataType getSnapshotDataType();

        double getSnapshotValue();
    }
    /**
     * One object can be both a reading and a snapshot. Observers get such objects through
     * onFullReading, separately from onReading and onSnapshot.
     */
    interface CadenceFullReading extends  CadenceReading, CadenceSnapshot{}

    /**
     * Empty marker with no members.
     */
    interface CadenceSample {
    }

    /**
     * Observer for cadence events.
     */
    interface CadenceObserver {

        void onReading(CadenceReading reading);
        /**
         * Notification of a {@link CadenceFullReading}
         */
        void onFullReading(CadenceFullReading reading);
        
        void onSnapshot(CadenceSnapshot snapshot);

    }

    void addObserver(CadenceObserver observer);

    void removeObserver(CadenceObserver observer);
}
