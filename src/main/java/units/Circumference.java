package units;

import app.units.Distance;
import app.units.Speed;
import app.units.LinearSpeed;

/**
 * The circumference of a wheel, which turns its rotation rate into a ground speed.
 */
public final class Circumference {

    private final double meters;

    private Circumference(double meters) {
        this.meters = meters;
    }

    public static Circumference from(Distance distance) {
        return new Circumference(distance.getMeters());
    }

    /** The ground speed of a wheel turning at this rate. */
    public LinearSpeed speedAt(Speed rotation) {
        return LinearSpeed.fromMps(rotation.getRpm() / 60.0 * meters);
    }

    @Override
    public String toString() {
        return "Circumference [" + meters + " m]";
    }
}
