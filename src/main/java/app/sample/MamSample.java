package app.sample;

import com.ralrevio.connector.packets.Packet;

/**
 * One motion analysis sample: the device counter it was taken at, the rolling motion count, the
 * summed jerk on the three axes (x, y, z), its length in samples and the optional figures (ground
 * contact time, vertical oscillation, taps, peak, brake and rate jerk), null when absent.
 */
public class MamSample extends Packet {

    private final long counter;

    private final int x;

    private final int y;

    private final int z;

    private final int motionCount;

    private final int length;

    private final Integer peakJerk;

    private final Integer brakeJerk;

    private final Integer rateJerk;

    private final Integer gct;

    private final Integer vertOcs;

    private final Integer tapCount;

    public MamSample(long timeMs, long counter, int x, int y, int z, int motionCount, int length,
                     Integer peakJerk, Integer brakeJerk, Integer rateJerk) {
        this(timeMs, counter, x, y, z, motionCount, length, peakJerk, brakeJerk, rateJerk, null, null, null);
    }

    public MamSample(long timeMs, long counter, int x, int y, int z, int motionCount, int length,
                     Integer peakJerk, Integer brakeJerk, Integer rateJerk, Integer gct, Integer vertOcs,
                     Integer tapCount) {
        super(102, timeMs, counter);
        this.counter = counter;
        this.x = x;
        this.y = y;
        this.z = z;
        this.motionCount = motionCount;
        this.length = length;
        this.peakJerk = peakJerk;
        this.brakeJerk = brakeJerk;
        this.rateJerk = rateJerk;
        this.gct = gct;
        this.vertOcs = vertOcs;
        this.tapCount = tapCount;
    }

    /**
     * The 16-bit device timer, in 1/1024 s.
     */
    public int getCounter() {
        return (int) counter;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public int getMotionCount() {
        return motionCount;
    }

    /**
     * The 16-bit rolling sample count, which run calibration divides by the motion count.
     */
    public int getPrimaryCount() {
        return length;
    }

    /**
     * The 8-bit rolling motion count.
     */
    public int getSecondaryCount() {
        return motionCount;
    }

    public boolean hasGct() {
        return gct != null;
    }

    public int getGct() {
        return gct;
    }

    public boolean hasVertOcs() {
        return vertOcs != null;
    }

    public int getVertOcs() {
        return vertOcs;
    }

    public boolean hasTaps() {
        return tapCount != null;
    }

    public int getTapCount() {
        return tapCount;
    }

    @Override
    public String toString() {
        return "MamSample [counter=" + counter + " x=" + x + " y=" + y + " z=" + z + " motions=" + motionCount
                + " length=" + length + " peak=" + peakJerk + " brake=" + brakeJerk + " rate=" + rateJerk
                + " gct=" + gct + " vertOcs=" + vertOcs + " taps=" + tapCount + "]";
    }
}
