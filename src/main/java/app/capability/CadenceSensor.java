package app.capability;

import com.ralrevio.crux.track.CruxDataType;

public interface CadenceSensor extends SensorMessages {
    interface CadenceReading extends Timestamped {
        double getValue();
        CruxDataType getDataType();
    }

    interface CadenceSnapshot extends Timestamped {
        CruxDataType getDataType();

        double getDeltaValue();
    }
    /**
     * Two values measured together, each with its own data type. Observers get such objects
     * through onFullReading, separately from onReading and onSnapshot.
     */
    interface CadenceFullReading extends Timestamped {
        double getFirstValue();

        CruxDataType getFirstDataType();

        CruxDataType getSecondDataType();

        double getSecondValue();
    }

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
