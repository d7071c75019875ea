package app.units;

/**
 * A power, kept in watts.
 */
public final class Power {

    private final double watts;

    private Power(double watts) {
        this.watts = watts;
    }

    public static Power fromWatts(double watts) {
        return new Power(watts);
    }

    /**
     * Power from torque and angular velocity: watts = newton meters * radians per second.
     */
    public static double calcWatts(double torqueNm, double radiansPerSecond) {
        return torqueNm * radiansPerSecond;
    }

    public double getWatts() {
        return watts;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Power && Double.compare(((Power) o).watts, watts) == 0;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(watts);
    }

    @Override
    public String toString() {
        return watts + "W";
    }
}
