package brareno;

/**
 * A packet that may carry cumulative wheel revolutions and the time of the last wheel event.
 */
public interface WheelPacket {

    boolean hasWheelRevs();

    long getWheelRevs();

    /**
     * In 1/getTicksPerSecond() seconds.
     */
    int getLastWheelEventTime();

    int getTicksPerSecond();
}
