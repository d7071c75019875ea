package app.units;

/**
 * An angle, kept in degrees.
 */
public final class Angle {

    private final double degrees;

    private Angle(double degrees) {
        this.degrees = degrees;
    }

    public static Angle fromDegrees(double degrees) {
        return new Angle(degrees);
    }

    /**
     * The angle of a slope given as a grade: 100 % is 45 degrees.
     */
    public static Angle fromGradePercent(double percent) {
        return new Angle(Math.toDegrees(Math.atan(percent / 100.0)));
    }

    /**
     * Degrees of a FIT position in semicircles, where 2^31 semicircles are 180 degrees.
     */
    public static double semicirclesToDeg(int semicircles) {
        return semicircles * (180.0 / 2147483648.0);
    }

    public double getDegrees() {
        return degrees;
    }

    public double getGradePercent() {
        return Math.tan(Math.toRadians(degrees)) * 100.0;
    }

    @Override
    public String toString() {
        return degrees + "deg";
    }
}
