/* Stand-in for the ANT radio library (com.dsi.ant), which no registry serves; this machine has no ANT radio. */
package com.dsi.ant.message;

public class Rssi {

    public enum RssiMeasurementType {
        DBM, UNKNOWN
    }

    private final int measurementType;
    private final int value;

    public Rssi(int measurementType, int value) {
        this.measurementType = measurementType;
        this.value = value;
    }

    /** Unit of the value: type 0x20 is dBm. */
    public RssiMeasurementType a() {
        return measurementType == 0x20 ? RssiMeasurementType.DBM : RssiMeasurementType.UNKNOWN;
    }

    /** The measured value. */
    public int b() {
        return value;
    }

    @Override
    public String toString() {
        return "Rssi [" + value + " " + a() + "]";
    }
}
