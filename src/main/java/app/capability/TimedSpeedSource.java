/*
 * Supplies a speed paired with the time it was taken. Implementers return a TimedSpeed holding a
 * final millisecond time and a final LinearSpeed.
 */
package app.capability;

import app.time.DateValue;
import app.units.LinearSpeed;

public interface TimedSpeedSource {

    TimedSpeed getTimedSpeed();

    class TimedSpeed {

        private final long timeMs;

        private final LinearSpeed speed;

        /**
         * The time argument is stored as timeMs and returned by getTime. The speed is kept exactly
         * as given with no null check.
         */
        public TimedSpeed(long time, LinearSpeed speed) {
            this.timeMs = time;
            this.speed = speed;
        }

        public LinearSpeed getSpeed() {
            return speed;
        }

        public long getTime() {
            return timeMs;
        }

        @Override
        public String toString() {
            return "Data [time=" + timeMs + ", speed=" + speed + "]";
        }

        private DateValue time;

    }
}
