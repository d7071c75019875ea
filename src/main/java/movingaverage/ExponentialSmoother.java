package movingaverage;

/**
 * Simple exponential smoother. The updateCount counts how many samples have been added.
 * The moving average is such that: average_new = smoothingFactor * sample + (1 - smoothingFactor) * average_old
 * 
 * The first sample is used as the seed for the average.
 *
 */
public class ExponentialSmoother {

    private final double	  smoothingFactor;
    private int  updateCount = 0;
    /**
     * MAX_VALUE marks "no sample yet" and is replaced by the first sample.
     */
    private double smoothed = Double.MAX_VALUE;

    public ExponentialSmoother(double smothingFactor){
        this.smoothingFactor = smothingFactor;
    }
    
    /**
     * The first sample seeds the average, so the first call returns the sample unchanged. Example:
     * with factor 0.5, an average of 10 and a sample of 20 give 15.
     */
    public double update(double sample) {
        if (smoothed == Double.MAX_VALUE) {
            smoothed = sample;
        }
        smoothed = smoothed - smoothed * smoothingFactor + sample * smoothingFactor;
        updateCount++;
        return smoothed;
    }

    public double getSmoothed() {
        return smoothed;
    }

}
