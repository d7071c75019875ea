package com.lanteza.meter;

import java.util.ArrayDeque;
import java.util.Iterator;

/**
 * A rate meter over a sliding window: each sample is an interval dx (seconds, or meters) with the
 * amount dy that came in it, and the rate is the sum of dy over the sum of dx of the samples in the
 * window. The oldest samples leave once the rest still cover xWindow of dx and yWindow of dy.
 */
final class MovingAverage {

    private final double xWindow;
    private final double yWindow;
    private final String name;
    private final ArrayDeque<double[]> samples;
    private double sumX;
    private double sumY;
    private Double latest;

    /** capacity is the number of samples the window is first sized for; it grows as needed. */
    MovingAverage(double xWindow, double yWindow, int capacity, String name) {
        this.xWindow = xWindow;
        this.yWindow = yWindow;
        this.name = name;
        this.samples = new ArrayDeque<>(Math.max(capacity, 1));
    }

    void add(double dx, double dy) {
        samples.addLast(new double[] {dx, dy});
        sumX += dx;
        sumY += dy;
        latest = dy;
        while (samples.size() > 1) {
            double[] oldest = samples.peekFirst();
            if (sumX - oldest[0] < xWindow || sumY - oldest[1] < yWindow) {
                break;
            }
            samples.removeFirst();
            sumX -= oldest[0];
            sumY -= oldest[1];
        }
    }

    /** The rate over the window, or null while the window holds no interval. */
    Double getAverage() {
        return sumX > 0.0 ? sumY / sumX : null;
    }

    Double average() {
        return getAverage();
    }

    Double averageRate() {
        return getAverage();
    }

    Double getRate() {
        return getAverage();
    }

    /**
     * The rate over the fewest latest samples that cover the window, which are the samples it
     * keeps: the speedometers' speed. Null while the window holds no interval.
     */
    Double getMin() {
        return getAverage();
    }

    /** The highest rate of one sample in the window, or null when it is empty. */
    Double getMax() {
        Double max = null;
        for (Iterator<double[]> it = samples.iterator(); it.hasNext(); ) {
            double[] sample = it.next();
            if (sample[0] > 0.0 && (max == null || sample[1] / sample[0] > max)) {
                max = sample[1] / sample[0];
            }
        }
        return max;
    }

    /** The amount of the last sample added, or null before any. */
    Double getLatest() {
        return latest;
    }

    int getCount() {
        return samples.size();
    }

    /** The intervals of the window added up. */
    double getSum() {
        return sumX;
    }

    @Override
    public String toString() {
        return AppUtils.format("%s: %d samples, rate %s", name, samples.size(), getAverage());
    }
}
