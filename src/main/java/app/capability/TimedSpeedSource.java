package app.capability;

import app.time.DateValue;
import app.units.Speed2;

public interface TimedSpeedSource {

    TimedSpeed getTimedSpeed();

    /**
     * Immutable pair of a capture time in milliseconds and a speed value.
     */
    class TimedSpeed {

        private final long timeMs;

        private final Speed2 speed;

        public TimedSpeed(long time, Speed2 speed) {
            this.timeMs = time;
            this.speed = speed;
        }

        public Speed2 getSpeed() {
            return speed;
        }

        /**
         * Returns the time exactly as passed to the constructor.
         */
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
