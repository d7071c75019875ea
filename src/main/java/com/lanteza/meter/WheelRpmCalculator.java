/*
 * Turns successive cumulative wheel-revolution counts and 16-bit wheel event times into an
 * instantaneous wheel RPM. update() needs one advancing reading to prime before it computes a
 * value, and it resets the RPM to -1 when no value has been computed within the stale interval.
 */
package com.lanteza.meter;

final class WheelRpmCalculator {


    boolean enabled;

    /**
     * Wheel event time as a 16-bit counter; differences are taken in short arithmetic so they
     * survive wrap-around.
     */
    private short lastWheelTime;

    private boolean primed = false;

    private int accumulatedRevs;
    private int wheelRpm;

    private double lastUpdateTime;


    int getAccumulatedRevs() {


        return accumulatedRevs;

    }


    int getWheelRpm() {


        return wheelRpm;

    }


    void update(int revs, short wheelTime, int timeUnitsPerSecond, double staleInterval) {

        double currentTime = Timestamp.currentTime();

        // lastUpdateTime starts at -1, so the first call always takes this branch. Later calls
        // take it when staleInterval or more has passed since the last computed RPM or reset.
        if (!(lastUpdateTime >= 0.0 && currentTime - lastUpdateTime < staleInterval)) {

            // No recent update: start over

            primed = false;
            wheelRpm = -1;

            lastUpdateTime = currentTime;

        } else {

            // Example: a last time of 32000 and a new wheelTime of -32000 give (short)(-64000) =
            // 1536 units.
            short wheelTimeDelta = (short) (wheelTime - lastWheelTime);

            if (wheelTimeDelta > 0) {

                if (primed) {

                    int wheelRevsDelta = revs - accumulatedRevs;

                    // Example: at 1024 units per second, a delta of 2048 is 2 seconds, and 4
                    // revolutions in that time give 4 / 2 × 60 = 120 RPM. With no new revolutions
                    // the result is 0.
                    wheelRpm = wheelRevsDelta > 0
                         // revolutions per second times 60 gives revolutions per minute
                         ? (int) Math.round((double) wheelRevsDelta / ((double) wheelTimeDelta / timeUnitsPerSecond) * 60.0)
                         : 0;

                    lastUpdateTime = currentTime;

                } else {

                    // The first advancing update only primes the deltas

                    primed = true;

                }

            }

        }

        // Stored on every call, including resets and non-advancing times, so the next delta is
        // measured from this reading.
        accumulatedRevs = revs;
        lastWheelTime = wheelTime;
    }

    double getLastUpdateTime() {

        return lastUpdateTime;
    }


    @Override
    public String toString() {


        return AppUtils.format("accumWheelRevs=%d(0x%x), wheelTime=%d(0x%x), instantWheelRPM=%d(%s), updateTime=%s",
                Integer.valueOf(accumulatedRevs), Integer.valueOf(accumulatedRevs),
                Short.valueOf(lastWheelTime), Short.valueOf(lastWheelTime),
                Integer.valueOf(wheelRpm),
                AppUtils.formatSpeed(AppUtils.distanceUnit, AppUtils.convertRpm(wheelRpm, AppUtils.wheelSize > 0.0 ? AppUtils.wheelSize : 0.6604), true),
                AppUtils.formatTime(Timestamp.fromSeconds(lastUpdateTime), true));

    }


    {
        wheelRpm = -1;
        accumulatedRevs = 0;
        lastUpdateTime = -1.0;
    }


    WheelRpmCalculator() {

    }
}
