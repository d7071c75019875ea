package curve;

/**
 * Goes in a straight line from a first to a last value over a duration that starts with the
 * first call, then holds the last value.
 */
public class RampCurve implements Curve {

    private final double first;
    private final double last;
    private final double duration;
    private long start = -1;

    public RampCurve(double first, double last, double duration) {
        this.first = first;
        this.last = last;
        this.duration = duration;
    }

    @Override
    public synchronized double valueAt(long t) {
        if (start == -1) start = t;
        double progress = Math.min(1.0, Math.max(0.0, (t - start) / duration));
        return first + (last - first) * progress;
    }
}
