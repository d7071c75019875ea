/*
 * An immutable ground speed in meters per second, converted to and from kilometers per hour by the
 * factor 3.6. Several factories and getters are aliases, and values compare by their meters per
 * second.
 */
package app.units;

/**
 * A speed over ground, kept in meters per second.
 */
public final class LinearSpeed {

    /**
     * A shared zero. It equals of(0) but not of(-0.0), because Double.compare separates the two
     * signed zeros.
     */
    public static final LinearSpeed ZERO = new LinearSpeed(0);

    private final double mps;

    private LinearSpeed(double mps) {
        this.mps = mps;
    }

    public static LinearSpeed of(double mps) {
        return new LinearSpeed(mps);
    }

    public static LinearSpeed ofMetersPerSecond(double mps) {
        return new LinearSpeed(mps);
    }

    public static LinearSpeed fromMps(double mps) {
        return new LinearSpeed(mps);
    }

    public static LinearSpeed fromKph(double kph) {
        return new LinearSpeed(kphToMps(kph));
    }

    public static double kphToMps(double kph) {
        // One m/s is 3.6 km/h, so 36 km/h gives 10 m/s.
        return kph / 3.6;
    }

    public double getValue() {
        return mps;
    }

    public double getMps() {
        return mps;
    }

    public double getKph() {
        // The inverse of kphToMps: 10 m/s gives 36 km/h.
        return mps * 3.6;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LinearSpeed && Double.compare(((LinearSpeed) o).mps, mps) == 0;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(mps);
    }

    @Override
    public String toString() {
        return mps + "m/s";
    }
}
