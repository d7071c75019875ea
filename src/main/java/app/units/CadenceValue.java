/*
 * An immutable per-minute rate with value equality. fromPerHour converts its input; every other
 * factory takes per-minute values directly.
 */
package app.units;

/**
 * A rate of events, kept per minute.
 */
public final class CadenceValue {

    public static final CadenceValue ZERO = new CadenceValue(0);

    private final double perMinute;

    private CadenceValue(double perMinute) {
        this.perMinute = perMinute;
    }

    public static CadenceValue of(double perMinute) {
        return new CadenceValue(perMinute);
    }

    public static CadenceValue fromPerMinute(double perMinute) {
        return new CadenceValue(perMinute);
    }

    public static CadenceValue fromPerHour(double perHour) {
        // For example, 120 per hour gives 2 per minute.
        return new CadenceValue(perHour / 60.0);
    }

    public double getPerMinute() {
        return perMinute;
    }

    @Override
    public boolean equals(Object o) {
        // Double.compare makes NaN equal to itself and 0.0 unequal to -0.0, which matches
        // Double.hashCode and keeps equals and hashCode consistent.
        return o instanceof CadenceValue && Double.compare(((CadenceValue) o).perMinute, perMinute) == 0;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(perMinute);
    }

    @Override
    public String toString() {
        return perMinute + "/min";
    }
}
