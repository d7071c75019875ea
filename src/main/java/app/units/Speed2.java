package app.units;

/**
 * A speed over ground, kept in meters per second.
 */
public final class Speed2 {

    public static final Speed2 ZERO = new Speed2(0);

    private final double mps;

    private Speed2(double mps) {
        this.mps = mps;
    }

    public static Speed2 of(double mps) {
        return new Speed2(mps);
    }

    public static Speed2 ofMetersPerSecond(double mps) {
        return new Speed2(mps);
    }

    public static Speed2 fromMps(double mps) {
        return new Speed2(mps);
    }

    public static Speed2 fromKph(double kph) {
        return new Speed2(kphToMps(kph));
    }

    public static double kphToMps(double kph) {
        return kph / 3.6;
    }

    public double getValue() {
        return mps;
    }

    public double getMps() {
        return mps;
    }

    public double getKph() {
        return mps * 3.6;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Speed2 && Double.compare(((Speed2) o).mps, mps) == 0;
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
