package app.units;

/**
 * A distance, kept in meters.
 */
public final class Distance {

    private final double meters;

    private Distance(double meters) {
        this.meters = meters;
    }

    public static Distance of(double meters) {
        return new Distance(meters);
    }

    public static Distance ofMeters(double meters) {
        return new Distance(meters);
    }

    public static Distance fromMeters(double meters) {
        return new Distance(meters);
    }

    /**
     * Millimeters, the unit that motion sensors report in.
     */
    public static Distance ofSensorUnits(double millimeters) {
        return new Distance(millimeters / 1000.0);
    }

    /**
     * A crank length as power meters give it, in half millimeters.
     */
    public static Distance fromRaw(int halfMillimeters) {
        return new Distance(halfMillimeters / 2000.0);
    }

    public double getMeters() {
        return meters;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Distance && Double.compare(((Distance) o).meters, meters) == 0;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(meters);
    }

    @Override
    public String toString() {
        return meters + "m";
    }
}
