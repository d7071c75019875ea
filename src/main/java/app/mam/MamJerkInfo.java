package app.mam;

/**
 * The jerk (change of acceleration) figures of a motion analysis packet; a figure the packet
 * did not carry is null.
 */
public class MamJerkInfo {

    private final Integer minJerk;

    private final Integer averageJerk;

    private final Integer maxJerk;

    private final Integer peakJerk;

    private final Integer rateJerk;

    private final int primaryCount;

    public MamJerkInfo(Integer minJerk, Integer averageJerk, Integer maxJerk, Integer peakJerk, Integer rateJerk,
                       int primaryCount) {
        this.minJerk = minJerk;
        this.averageJerk = averageJerk;
        this.maxJerk = maxJerk;
        this.peakJerk = peakJerk;
        this.rateJerk = rateJerk;
        this.primaryCount = primaryCount;
    }

    /**
     * Whether the minimum, average and maximum jerk are all present.
     */
    public boolean hasJerkInfo() {
        return minJerk != null && averageJerk != null && maxJerk != null;
    }

    public int getMinJerk() {
        return minJerk;
    }

    public int getAverageJerk() {
        return averageJerk;
    }

    public int getMaxJerk() {
        return maxJerk;
    }

    public boolean hasPeakJerk() {
        return peakJerk != null;
    }

    public int getPeakJerk() {
        return peakJerk;
    }

    public boolean hasRateJerk() {
        return rateJerk != null;
    }

    public int getRateJerk() {
        return rateJerk;
    }

    /**
     * The 16-bit rolling count that run calibration divides by the step count.
     */
    public int getPrimaryCount() {
        return primaryCount;
    }

    @Override
    public String toString() {
        return "MamJerkInfo [min=" + minJerk + " avg=" + averageJerk + " max=" + maxJerk + " peak=" + peakJerk
                + " rate=" + rateJerk + " primary=" + primaryCount + "]";
    }
}
