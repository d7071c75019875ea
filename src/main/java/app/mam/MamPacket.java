package app.mam;

import com.ralrevio.connector.packets.Packet;

import app.capability.ActivityType;

/**
 * A motion analysis summary: the activity the sensor detects, its device timer (1/1024 s), its
 * rolling 8-bit step (motion) count and tap count, the number of samples summed up, the jerk
 * figures and, for some activities, a payload of their own. A count the packet did not carry is
 * null.
 */
public class MamPacket extends Packet {

    private final ActivityType activityType;

    private final int counter;

    private final Integer stepCount;

    private final int sampleCount;

    private final Integer tapCount;

    private final MamJerkInfo jerkInfo;

    private final Object payload;

    public MamPacket(ActivityType activityType, int counter, Integer stepCount, int sampleCount, Integer tapCount,
                     MamJerkInfo jerkInfo, Object payload) {
        super(103);
        this.activityType = activityType;
        this.counter = counter;
        this.stepCount = stepCount;
        this.sampleCount = sampleCount;
        this.tapCount = tapCount;
        this.jerkInfo = jerkInfo;
        this.payload = payload;
    }

    public ActivityType getActivityType() {
        return activityType;
    }

    public int getCounter() {
        return counter;
    }

    public boolean hasMotionCount() {
        return stepCount != null;
    }

    public int getStepCount() {
        return stepCount;
    }

    /**
     * The 8-bit rolling step count that run calibration divides into the primary count.
     */
    public int getSecondaryCount() {
        return stepCount;
    }

    public int getValue() {
        return stepCount;
    }

    /**
     * The largest value of the rolling motion count.
     */
    public int getMaxRollovers() {
        return 0xFF;
    }

    public int getSampleCount() {
        return sampleCount;
    }

    public boolean hasTaps() {
        return tapCount != null;
    }

    public int getTapCount() {
        return tapCount;
    }

    public MamJerkInfo getJerkInfo() {
        return jerkInfo;
    }

    public Object getPayload() {
        return payload;
    }

    @Override
    public String toString() {
        return "MamPacket [" + activityType + " steps=" + stepCount + " samples=" + sampleCount + " taps=" + tapCount
                + " " + jerkInfo + "]";
    }
}
