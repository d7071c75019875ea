package app.rscm;

import com.ralrevio.connector.packets.Packet;

import app.codec.ByteUtils;

/**
 * A running speed and cadence measurement; each value is absent until set. From RSC Measurement
 * (0x2A53): flags, speed (uint16, 1/256 m/s), cadence (uint8, steps per minute), then the stride
 * length (uint16, cm) when flag bit 0 is set and the total distance (uint32, 1/10 m) when bit 1
 * is set. An ANT stride sensor sets the values one at a time, the step count among them.
 */
public class RscmPacket extends Packet {

    private Integer stepRate;
    private Double speed;
    private Double stride;
    private Long distance;
    private Long steps;

    public RscmPacket() {
        super(95);
    }

    public RscmPacket(byte[] data) {
        this();
        final int flags = ByteUtils.unsigned(data[0]);
        speed = ByteUtils.toUnsignedInt16(data[1], data[2]) / 256.0;
        stepRate = ByteUtils.unsigned(data[3]);
        int pos = 4;
        if ((flags & 0x01) != 0) {
            stride = ByteUtils.toUnsignedInt16(data[pos], data[pos + 1]) / 100.0;
            pos += 2;
        }
        if ((flags & 0x02) != 0) {
            distance = ByteUtils.toUnsignedInt32(data[pos], data[pos + 1], data[pos + 2], data[pos + 3]);
        }
    }

    public boolean hasStepRate() {
        return stepRate != null;
    }

    public int getStepRate() {
        return stepRate;
    }

    /**
     * @param stepRate steps per minute
     */
    public void setCadence(int stepRate) {
        this.stepRate = stepRate;
    }

    public boolean hasSpeed() {
        return speed != null;
    }

    /**
     * @return m/s
     */
    public double getSpeed() {
        return speed;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }

    public boolean hasStride() {
        return stride != null;
    }

    /**
     * @return the stride length in m
     */
    public double getStride() {
        return stride;
    }

    public boolean hasDistance() {
        return distance != null;
    }

    /**
     * @return the total distance in 1/10 m
     */
    public long getDistance() {
        return distance;
    }

    public void setDistance(long distance) {
        this.distance = distance;
    }

    public boolean hasSteps() {
        return steps != null;
    }

    public long getSteps() {
        return steps;
    }

    public void setStrideCount(long steps) {
        this.steps = steps;
    }

    @Override
    public String toString() {
        return "RscmPacket [rate=" + stepRate + " speed=" + speed + " stride=" + stride + " distance=" + distance
                + " steps=" + steps + "]";
    }
}
