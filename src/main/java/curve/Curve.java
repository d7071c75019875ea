package curve;

/**
 * A value that changes over time, for simulated sensors.
 */
public interface Curve {

    /** The value at time t, in milliseconds. */
    double valueAt(long t);
}
