package sim;

import android.util.Pair;
import curve.Curve;
import curve.RampCurve;

/**
 * Helper to simulate crank/wheel events according to cadence.
 */
class CrankEventTimer {
    private final Curve rateCurve;
    long eventCount = 0;
    long nextTime = -1;
    double carry = 0;
    /** Result of last call to nextEvent(). */
    Pair lastEvent;
    /**
     * Constructor.
     * @param firstRate starting cadence or speed
     * @param lastRate final cadence or speed
     * @param duration duration of the rate curve
     */
    CrankEventTimer(double firstRate, double lastRate, double duration) {
        rateCurve = new RampCurve(firstRate, lastRate, duration);
    }
    /**
     * @param timeMillis current time
     * @return Pair(count,time), or null if no new event emitted
     */
    public Pair nextEvent(long timeMillis) {
        // The first call anchors the schedule, so it always emits event 0 with time 0.
        if (nextTime == -1) nextTime = timeMillis;
        Pair event = null;
        if (timeMillis >= nextTime) {
            double rate = rateCurve.valueAt(timeMillis);
            // Interval between events in milliseconds: a rate of 60 gives 1000.
            double eventTime = ((1/rate)*60.0*1000.0);
            // Reports the count and accumulated time from before this interval.
            event = new Pair(eventCount, Math.round(carry));
            eventCount++;
            // At most one event per call, even if several intervals have passed. nextTime is a
            // long, so the fraction is dropped here but kept in carry.
            nextTime += eventTime;
            // Accumulated time in 1/1024 s: a 1000 ms interval adds 1024.
            carry += 1024.0*eventTime/1000.0;
        }
        lastEvent = event;
        return event;
    }
}
