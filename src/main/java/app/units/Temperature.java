/*
 * An immutable Celsius value with one factory and one getter. It defines no equals, so two
 * instances holding the same reading are not equal.
 */
package app.units;

/**
 * A temperature, kept in degrees Celsius.
 */
public final class Temperature {

    private final double celsius;

    private Temperature(double celsius) {
        this.celsius = celsius;
    }

    public static Temperature fromCelsius(double celsius) {
        return new Temperature(celsius);
    }

    public double getCelsius() {
        return celsius;
    }

    @Override
    public String toString() {
        return celsius + "C";
    }
}
