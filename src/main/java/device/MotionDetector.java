/*
 * Decides from a stream of speed, bearing and accuracy samples whether the device is moving, using
 * four states held in stateHolder. STOPPED moves to STARTING on the first sample above the
 * threshold. STARTING needs five more over-threshold samples within 90 degrees of its reference
 * bearing to reach STARTED, and it restarts with a new reference on a larger turn. STARTED drops
 * to STOPPING when speed is at or below the fine limit. STOPPING returns to STARTED on motion or
 * falls to STOPPED once 120 whole seconds have passed. Only STARTED reports moving, and update
 * returns the state reached after the sample.
 */
package device;

import app.log.TagLogger;

/**
 * State machine that decides from speed, bearing and accuracy samples whether the device is moving.
 */
public class MotionDetector {

    private static final TagLogger log = new TagLogger("GPSMotionDetectorSM");


    private final double accuracyCutoff;
    private final double movingSpeedFine;
    private final double movingSpeedCoarse;

    private final StateHolder stateHolder = new StateHolder();

    public MotionDetector(double angleOff, double fineSpeed, double coarseSpeed) {
        // This replaces the StoppedState that StateHolder created, so the starting time is taken
        // at construction.
        setState(new StoppedState(), "init");
        accuracyCutoff = angleOff;
        movingSpeedFine = fineSpeed;
        movingSpeedCoarse = coarseSpeed;
    }

    /**
     * Every transition goes through here under the state lock; the log prefix changes to the new
     * state's name, and the result is always true.
     */
    private boolean setState(MotionState newState, String reason) {
        synchronized (stateHolder) {
            log.info("setState", stateHolder.current, "to", newState, reason);
            stateHolder.current = newState;
            log.withPrefix(newState.toString());
            return true;
        }
    }

    private class StateHolder {
        MotionState current = new StoppedState();
    }

    /**
     * Takes the same lock as setState, so a sample and its transition are atomic. Example from
     * STOPPED: sample 1 enters STARTING, samples 2 to 6 are consistent, and sample 6 returns true.
     */
    public boolean update(double speed, double bearing, double accuracy) {
        synchronized (stateHolder) {
            double bearingNorm = normalizeBearing(bearing);
            stateHolder.current.onSample(speed, bearingNorm, accuracy);
            return stateHolder.current.isMovingState();
        }
    }


    private abstract class MotionState {
        final long startSeconds;

        public MotionState() {
            // The start time is kept in whole seconds, so elapsedSeconds is truncated and each new
            // state object restarts the clock.
            startSeconds = System.nanoTime() / 1000000000;
        }

        long elapsedSeconds() {
            return System.nanoTime() / 1000000000 - startSeconds;
        }

        abstract void onSample(double speed, double bearing, double accuracy);

        abstract boolean isMovingState();

        @Override
        abstract public String toString();
    }

    private class StartingState extends MotionState {

        int consistentCount = 0;
        final double referenceBearing;

        public StartingState(double referenceBearing) {
            this.referenceBearing = referenceBearing;
        }

        @Override
        void onSample(double speed, double bearing, double accuracy) {
            if (exceedsThreshold(speed, accuracy)) {
                // The difference is at most 180, so the test accepts turns of up to 90 degrees in
                // either direction.
                double bearingDiff = angleDifference(bearing, referenceBearing);

                if (bearingDiff > 90) {
                    log.verbose("add bearing NOK", referenceBearing, bearing, bearingDiff, consistentCount);
                    // A sharp turn does not stop the start; it restarts STARTING with this bearing
                    // as the reference and the count at zero.
                    setState(new StartingState(bearing), "inconsistent bearing");
                } else {
                    consistentCount++;
                    if (consistentCount >= 5) {
                        log.verbose("add bearing OK", referenceBearing, bearing, bearingDiff, consistentCount, "DONE");
                        setState(new StartedState(), "consistent bearing");
                    } else {
                        log.verbose("add bearing OK", referenceBearing, bearing, bearingDiff, consistentCount);
                    }
                }
            } else {
                setState(new StoppedState(), "not moving");
            }
        }

        @Override
        boolean isMovingState() {
            return false;
        }

        @Override
        public String toString() {
            return "STARTING";
        }
    }

    private class StartedState extends MotionState {

        @Override
        void onSample(double speed, double bearing, double accuracy) {
            // Only the fine limit is used here, whatever the accuracy, so a coarse fix between the
            // two limits still keeps the state moving.
            boolean moving = speed > movingSpeedFine;
            if (!moving) {
                setState(new StoppingState(), "not moving");
            }
        }

        @Override
        boolean isMovingState() {
            return true;
        }

        @Override
        public String toString() {
            return "STARTED";
        }
    }

    private class StoppingState extends MotionState {

        @Override
        void onSample(double speed, double bearing, double accuracy) {
            boolean moving = exceedsThreshold(speed, accuracy);
            if (moving) {
                setState(new StartedState(), "moving");
            } else {
                long elapsedSeconds = elapsedSeconds();
                long remaining = 120 - elapsedSeconds;
                // The timeout is checked only when a sample arrives, so without samples the state
                // stays STOPPING.
                if (remaining <= 0) {
                    setState(new StoppedState(), "timeout");
                }
            }
        }

        @Override
        boolean isMovingState() {
            return false;
        }

        @Override
        public String toString() {
            return "STOPPING";
        }
    }

    private class StoppedState extends MotionState {
        @Override
        void onSample(double speed, double bearing, double accuracy) {
            if (exceedsThreshold(speed, accuracy)) {
                setState(new StartingState(bearing), "moving");
            }
        }

        @Override
        boolean isMovingState() {
            return false;
        }

        @Override
        public String toString() {
            return "STOPPED";
        }
    }

    /**
     * Example: 350 and 10 give alpha = 340 and beta = 20, so the result is 20.
     */
    private static double angleDifference(double angle1, double angle2) {
        double alpha = normalizeBearing(angle1 - angle2);
        double beta = normalizeBearing(angle2 - angle1);
        return Math.min(alpha, beta);
    }

    private static double normalizeBearing(double input) {
        double bearing = input;
        // The result is in the range 0 to 360; exactly 360 is left as it is.
        while (bearing > 360) {
            bearing -= 360;
        }
        while (bearing < 0) {
            bearing += 360;
        }
        return bearing;
    }

    private boolean exceedsThreshold(double speed, double accuracy) {
        boolean ret;
        // Below the cutoff the fine speed applies, and otherwise the coarse speed. Example with
        // cutoff 10, fine 1, coarse 2: accuracy 5 at 1.5 m/s counts as moving, while accuracy 15
        // at 1.5 m/s does not.
        if (accuracy < accuracyCutoff) {
            ret = speed > movingSpeedFine;
        } else {
            ret = speed > movingSpeedCoarse;
        }
        return ret;
    }

}
