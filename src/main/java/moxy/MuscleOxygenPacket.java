/*
 * Holds one muscle oxygen reading as a packet of type 209, keeping each of its two values next to
 * its status. Values arrive as nullable Double and are stored as primitive doubles, so a missing
 * value becomes NaN rather than null. The object does not change after construction.
 */
package moxy;

import app.capability.SensorStatus;

import com.ralrevio.connector.packets.Packet;

/**
 * One muscle oxygen reading: total hemoglobin concentration in g/dl and saturated hemoglobin in
 * percent, each with its status. A value is NaN when its status is not VALID.
 */
public class MuscleOxygenPacket extends Packet {

    /**
     * The packet type passed to the base class, public so other code can match readings by type.
     */
    public static final int TYPE = 209;

    private final SensorStatus hemoglobinConcentrationStatus;
    private final double hemoglobinConcentration;
    private final SensorStatus saturatedHemoglobinStatus;
    private final double saturatedHemoglobin;

    public MuscleOxygenPacket(SensorStatus hemoglobinConcentrationStatus, Double hemoglobinConcentration,
                              SensorStatus saturatedHemoglobinStatus, Double saturatedHemoglobin) {
        super(TYPE);
        this.hemoglobinConcentrationStatus = hemoglobinConcentrationStatus;
        // A null value is stored as NaN; callers test with Double.isNaN, because NaN never equals
        // itself.
        this.hemoglobinConcentration = hemoglobinConcentration != null ? hemoglobinConcentration : Double.NaN;
        this.saturatedHemoglobinStatus = saturatedHemoglobinStatus;
        this.saturatedHemoglobin = saturatedHemoglobin != null ? saturatedHemoglobin : Double.NaN;
    }

    /**
     * The status is kept as passed, even when the matching value is NaN, so it can tell why a
     * reading is missing.
     */
    public SensorStatus getHemoglobinConcentrationStatus() {
        return hemoglobinConcentrationStatus;
    }

    public double getHemoglobinConcentration() {
        return hemoglobinConcentration;
    }

    public SensorStatus getSaturatedHemoglobinStatus() {
        return saturatedHemoglobinStatus;
    }

    public double getSaturatedHemoglobin() {
        return saturatedHemoglobin;
    }

    @Override
    public String toString() {
        return "MuscleOxygenPacket [tHb=" + hemoglobinConcentration + " " + hemoglobinConcentrationStatus
                + " SmO2=" + saturatedHemoglobin + " " + saturatedHemoglobinStatus + "]";
    }
}
