/*
 * Declares a distance source that pushes readings to registered listeners, where each reading
 * carries a weight and a Speed unit, plus a shared default TimeUtils value of 3.0.
 */
package app.capability;

import app.units.Speed;
import app.time.TimeUtils;

public interface DistanceSensor {
    TimeUtils DEFAULT_TIME = TimeUtils.of(3.0);

    interface DistanceReading  extends SensorMessages.Timestamped{
        double getWeight();
        Speed getUnit();
    }
    interface DistanceListener {
        void onReading(DistanceReading sample);
    }
    void addListener(DistanceListener listener);
    void removeListener(DistanceListener listener);
}
