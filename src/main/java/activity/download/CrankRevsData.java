/*
 * Immutable cadence reading holding a timestamp, speed, accumulated revolutions, accumulated
 * period and the raw device count.
 */
package activity.download;

import app.capability.DistanceSensor;
import app.capability.TimestampedEvent;
import app.units.Speed;

class CrankRevsData extends TimestampedEvent implements DistanceSensor.DistanceReading {
    private final Speed speed;
    private final long revs;
    private final long period;
    private final int devRevs;

    public CrankRevsData(long timeMs, int devRevs, Speed speed, long revs, long period) {
        super(timeMs);
        this.devRevs = devRevs;
        this.speed = speed;
        this.revs = revs;
        this.period = period;
    }

    /**
     * Copies the reading to a new time with revs unchanged. accumulate adds the gap since this
     * reading to the period, and zeroSpeed forces Speed.ZERO. Example: period 2000 at 10000 ms,
     * withTime(11500, true, true) gives period 3500 and zero speed.
     */
    public CrankRevsData withTime(long timeMs, boolean accumulate, boolean zeroSpeed) {
        Speed newSpeed = zeroSpeed ? Speed.ZERO : getUnit();
        long newPeriod = period;
        if (accumulate) {
            newPeriod += timeMs - getTimeMs();
        }
        return new CrankRevsData(timeMs, devRevs, newSpeed, revs, newPeriod);
    }

    @Override
    public Speed getUnit() {
        return speed;
    }

    public long getPeriod() {
        return period;
    }

    /**
     * Weight is the accumulated revolution count.
     */
    @Override
    public double getWeight() {
        return revs;
    }

    @Override
    public String toString() {
        return "CrankRevsData [revs=" + revs + " period=" + period + " devRevs=" + devRevs + " spd="
                + speed + " " + getTimeMs() + "]";
    }

}
