/*
 * Immutable power sample with its time: power in watts, energy in joules and an accumulated count,
 * all fixed at construction and shown by toString.
 */
package activity.download;

import app.capability.PowerData;
import app.capability.SpeedControl;
import app.capability.TimestampedEvent;

public class BikePowerData extends TimestampedEvent implements SpeedControl.SpeedReading, PowerData {

        private final double powerW;
        private final double energyJ;
        /**
         * Only toString reads this and energyJ.
         */
        private final long accumulatedCount;

        public BikePowerData(long timeMs, double powerW, double energyJ, long accumulatedCount) {
            super(timeMs);
            this.powerW = powerW;
            this.energyJ = energyJ;
            this.accumulatedCount = accumulatedCount;
        }

        @Override
        public String toString() {
            return "BikePowerData [" + powerW + "W " + energyJ + "J " + accumulatedCount + " " + getTimeMs() + "]";
        }

        @Override
        public double getSpeedValue() {
            return powerW;
        }
}
