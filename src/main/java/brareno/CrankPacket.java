package brareno;

/**
 * A packet that may carry cumulative crank revolutions and the time of the last crank event.
 */
public interface CrankPacket {

    boolean hasCrankRevs();

    long getCrankRevs();

    /**
     * In 1/getTicksPerSecond() seconds.
     */
    int getLastCrankEventTime();

    int getTicksPerSecond();
}
