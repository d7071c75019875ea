package units;

import app.units.Distance;
import app.units.Speed;
import app.units.Speed2;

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
    public Speed2 speedAt(Speed rotation) {
        return Speed2.fromMps(rotation.getRpm() / 60.0 * meters);
    }

    @Override
    public String toString() {
        return "Circumference [" + meters + " m]";
    }
}
