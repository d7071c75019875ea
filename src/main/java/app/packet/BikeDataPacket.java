package app.packet;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

import app.capability.CrankOrWheel;

/**
 * A bike power measurement as a power meter sends it (Cycling Power Measurement, 0x2A63): the
 * flags (uint16), the power (sint16, W) and the fields the flags announce, in this order: pedal
 * power balance (bit 0, uint8 in 1/2 %; bit 1 tells it is the left pedal's share), accumulated
 * torque (bit 2, uint16 in 1/32 Nm; bit 3 tells it is measured at the crank, else at the
 * wheel), wheel revolutions (bit 4, uint32 and an event time uint16 in 1/2048 s), crank
 * revolutions (bit 5, uint16 and an event time uint16 in 1/1024 s), extreme forces (bit 6, max
 * and min sint16 in N), extreme torques (bit 7, max and min sint16 in 1/32 Nm), extreme angles
 * (bit 8, two 12-bit values in degrees, max first), top and bottom dead spot angles (bits 9 and
 * 10, uint16 in degrees) and accumulated energy (bit 11, uint16 in kJ). Pedal smoothness and
 * torque effectiveness are not part of it.
 */
public class BikeDataPacket extends Packet {

    private Double power;
    private Float pedalPowerBalance;
    private boolean powerContribution;
    private Integer cumulativeTorque;
    private CrankOrWheel torqueSource = CrankOrWheel.UNKNOWN;
    private boolean hasWheelRevs;
    private long wheelRevs;
    private int wheelEventTime;
    private boolean hasCrankRevs;
    private long crankRevs;
    private int crankEventTime;
    private boolean hasExtremeForces;
    private int maxForce;
    private int minForce;
    private boolean hasExtremeTorques;
    private double maxTorque;
    private double minTorque;
    private boolean hasExtremeAngles;
    private int maxAngle;
    private int minAngle;
    private Integer topDeadSpotAngle;
    private Integer bottomDeadSpotAngle;
    private Integer cumulativeEnergy;

    /**
     * A measurement made elsewhere (a simulation, another sensor), with no field set until its
     * maker sets them.
     */
    protected BikeDataPacket(int type, long timeMs, long uptime) {
        super(type, timeMs, uptime);
    }

    protected BikeDataPacket(int type, Decoder decoder) {
        super(type);
        final int flags = decoder.readUShort();
        power = (double) decoder.readShort();
        pedalPowerBalance = (flags & 0x01) != 0 ? decoder.readUnsignedByte() / 2f : null;
        powerContribution = pedalPowerBalance != null && (flags & 0x02) != 0;
        cumulativeTorque = (flags & 0x04) != 0 ? decoder.readUShort() : null;
        torqueSource = cumulativeTorque == null ? CrankOrWheel.UNKNOWN
                : (flags & 0x08) != 0 ? CrankOrWheel.CRANK : CrankOrWheel.WHEEL;
        hasWheelRevs = (flags & 0x10) != 0;
        wheelRevs = hasWheelRevs ? decoder.readUInt32() : 0;
        wheelEventTime = hasWheelRevs ? decoder.readUShort() : 0;
        hasCrankRevs = (flags & 0x20) != 0;
        crankRevs = hasCrankRevs ? decoder.readUShort() : 0;
        crankEventTime = hasCrankRevs ? decoder.readUShort() : 0;
        hasExtremeForces = (flags & 0x40) != 0;
        maxForce = hasExtremeForces ? decoder.readShort() : 0;
        minForce = hasExtremeForces ? decoder.readShort() : 0;
        hasExtremeTorques = (flags & 0x80) != 0;
        maxTorque = hasExtremeTorques ? decoder.readShort() / 32.0 : 0;
        minTorque = hasExtremeTorques ? decoder.readShort() / 32.0 : 0;
        hasExtremeAngles = (flags & 0x100) != 0;
        int angles = hasExtremeAngles ? decoder.readInt24() : 0;
        maxAngle = angles & 0xFFF;
        minAngle = angles >> 12;
        topDeadSpotAngle = (flags & 0x200) != 0 ? decoder.readUShort() : null;
        bottomDeadSpotAngle = (flags & 0x400) != 0 ? decoder.readUShort() : null;
        cumulativeEnergy = (flags & 0x800) != 0 ? decoder.readUShort() : null;
    }

    public boolean hasPower() {
        return power != null;
    }

    public double getPower() {
        return power != null ? power : 0;
    }

    public void setPower(double power) {
        this.power = power;
    }

    public boolean hasPedalPowerBalance() {
        return pedalPowerBalance != null;
    }

    /**
     * Percent of the power from one pedal.
     */
    public float getPedalPowerBalance() {
        return pedalPowerBalance;
    }

    /**
     * Whether the balance is known to be the left pedal's share.
     */
    public boolean hasPowerContribution() {
        return powerContribution;
    }

    public boolean hasTorque() {
        return cumulativeTorque != null;
    }

    /**
     * In 1/32 Nm, rolling over at 65536.
     */
    public int getCumulativeTorque() {
        return cumulativeTorque;
    }

    public CrankOrWheel getTorqueSource() {
        return torqueSource;
    }

    public boolean hasWheelRevs() {
        return hasWheelRevs;
    }

    public long getWheelRevs() {
        return wheelRevs;
    }

    public int getWheelEventTime() {
        return wheelEventTime;
    }

    /**
     * The longest gap in ms between wheel events that the 16-bit event time, in 1/2048 s, can
     * tell apart.
     */
    public int getWheelRevsMax() {
        return 32000;
    }

    /**
     * Wheel event time ticks a second.
     */
    public int getWheelTimeMax() {
        return 2048;
    }

    public boolean hasCrankRevs() {
        return hasCrankRevs;
    }

    public long getCrankRevs() {
        return crankRevs;
    }

    public int getCrankEventTime() {
        return crankEventTime;
    }

    /**
     * The longest gap in ms between crank events that the 16-bit event time, in 1/1024 s, can
     * tell apart.
     */
    public int getCrankRevsMax() {
        return 64000;
    }

    /**
     * Crank event time ticks a second.
     */
    public int getCrankTimeMax() {
        return 1024;
    }

    public boolean hasExtremeForces() {
        return hasExtremeForces;
    }

    public int getMaxForce() {
        return maxForce;
    }

    public int getMinForce() {
        return minForce;
    }

    public boolean hasExtremeTorques() {
        return hasExtremeTorques;
    }

    public double getMaxTorque() {
        return maxTorque;
    }

    public double getMinTorque() {
        return minTorque;
    }

    public boolean hasExtremeAngles() {
        return hasExtremeAngles;
    }

    public int getMaxAngle() {
        return maxAngle;
    }

    public int getMinAngle() {
        return minAngle;
    }

    public boolean hasTopDeadSpotAngle() {
        return topDeadSpotAngle != null;
    }

    public int getTopDeadSpotAngle() {
        return topDeadSpotAngle;
    }

    public boolean hasBottomDeadSpotAngle() {
        return bottomDeadSpotAngle != null;
    }

    public int getBottomDeadSpotAngle() {
        return bottomDeadSpotAngle;
    }

    public boolean hasEnergy() {
        return cumulativeEnergy != null;
    }

    /**
     * In kJ.
     */
    public int getCumulativeEnergy() {
        return cumulativeEnergy;
    }

    public boolean hasPedalSmoothness() {
        return false;
    }

    public boolean isCombinedPedalSmoothness() {
        return false;
    }

    public float getCombinedPedalSmoothness() {
        return -1;
    }

    public float getLeftPedalSmoothness() {
        return -1;
    }

    public float getRightPedalSmoothness() {
        return -1;
    }

    public boolean hasTorqueEffectiveness() {
        return false;
    }

    public float getLeftTorqueEffectiveness() {
        return -1;
    }

    public float getRightTorqueEffectiveness() {
        return -1;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [power=" + power + " balance=" + pedalPowerBalance
                + " torque=" + cumulativeTorque + "/" + torqueSource
                + " wheelRevs=" + (hasWheelRevs ? wheelRevs + "@" + wheelEventTime : "-")
                + " crankRevs=" + (hasCrankRevs ? crankRevs + "@" + crankEventTime : "-")
                + " energy=" + cumulativeEnergy + "]";
    }
}
