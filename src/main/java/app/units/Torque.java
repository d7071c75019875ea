/*
 * An immutable newton-meter value. Its getter supplies the torque that Power.calcWatts multiplies
 * by radians per second. It defines no equals, so instances compare by identity.
 */
package app.units;

/**
 * A torque, kept in newton meters.
 */
public final class Torque {

    private final double newtonMeters;

    private Torque(double newtonMeters) {
        this.newtonMeters = newtonMeters;
    }

    public static Torque fromNewtonMeters(double newtonMeters) {
        return new Torque(newtonMeters);
    }

    public double getNewtonMeters() {
        return newtonMeters;
    }

    @Override
    public String toString() {
        return newtonMeters + "Nm";
    }
}
