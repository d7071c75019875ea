/*
 * Immutable wheel revolution sample holding device revs, wheel speed, revs and an accumulated
 * period in milliseconds. withTimeUpdate gives a copy at a new time, optionally zeroing the speed
 * and extending the accumulated period by the time elapsed since this sample.
 */
package activity.download;

import app.capability.GradeControl;
import app.capability.TimestampedEvent;
import app.units.Speed;

class WheelRevsData extends TimestampedEvent implements GradeControl.GradeState {

    private final long devRevs;
    private final Speed wheelSpeed;
    private final long revs;
    private final long accumPeriodMs;

    public WheelRevsData(long timeMs, long devRevs, Speed wheelSpeed, long revs, long accumPeriodMs) {
        super(timeMs);

        this.devRevs = devRevs;
        this.wheelSpeed = wheelSpeed;
        this.revs = revs;
        this.accumPeriodMs = accumPeriodMs;
    }

    /** @param incAccumTime true if accum time should be increased based on new time */
    public WheelRevsData withTimeUpdate(long timeMs, boolean incAccumTime, boolean resetWheelSpeedIfNeeded) {
        // Speed becomes Speed.ZERO when a reset is asked for; otherwise the current speed is
        // carried over.
        final Speed wheelSpeed = resetWheelSpeedIfNeeded ? Speed.ZERO : getResistance();
        long accumPeriodMs = this.accumPeriodMs;
        if (incAccumTime) {
            // Example: this sample at 1000 ms with 5000 ms accumulated, updated to 1500 ms, gives
            // 5500 ms. A new time earlier than this one makes the delta negative and shrinks the
            // period.
            final long tDeltaMs = timeMs - getTimeMs();
            accumPeriodMs += tDeltaMs;
        }
        // devRevs and revs are copied unchanged.
        return new WheelRevsData(timeMs, devRevs, wheelSpeed, revs, accumPeriodMs);
    }

    public long getAccumPeriodMs() {
        return accumPeriodMs;
    }

    @Override
    public String toString() {
        return "WheelRevs.Data [revs=" + revs + " accumPeriodMs=" + accumPeriodMs + " devRevs=" + devRevs + " wheelSpd=" + wheelSpeed + " " + getTimeMs() + "]";
    }

    @Override
    public Speed getResistance() {
        return wheelSpeed;
    }

    @Override
    public double getGrade() {
        return revs;
    }
}
