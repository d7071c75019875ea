/*
 * An immutable rotation rate in rpm, with value equality and a getter for angular velocity.
 */
package app.units;

/**
 * A rate of rotation, kept in revolutions per minute.
 */
public final class Speed {

    public static final Speed ZERO = new Speed(0);

    private final double rpm;

    private Speed(double rpm) {
        this.rpm = rpm;
    }

    public static Speed of(double rpm) {
        return new Speed(rpm);
    }

    public static Speed fromRpm(double rpm) {
        return new Speed(rpm);
    }

    public double getRpm() {
        return rpm;
    }

    public double getValue() {
        return rpm;
    }

    public double getRadiansPerSecond() {
        // One revolution is 2π radians and a minute is 60 s, so 60 rpm gives about 6.283 rad/s,
        // the unit that Power.calcWatts takes.
        return rpm * 2.0 * Math.PI / 60.0;
    }

    public boolean isNonZero() {
        // NaN counts as nonzero here, while both 0.0 and -0.0 count as zero.
        return rpm != 0;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Speed && Double.compare(((Speed) o).rpm, rpm) == 0;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(rpm);
    }

    @Override
    public String toString() {
        return rpm + "rpm";
    }
}
