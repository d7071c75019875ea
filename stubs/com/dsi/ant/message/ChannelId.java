/* Stand-in for the ANT radio library (com.dsi.ant), which no registry serves; this machine has no ANT radio. */
package com.dsi.ant.message;

/** Device number, device type and transmission type of an ANT channel; 0 is a wildcard. */
public class ChannelId {

    private final int deviceNumber;
    private final int deviceType;
    private final int transmissionType;

    public ChannelId(int deviceNumber, int deviceType, int transmissionType) {
        this.deviceNumber = deviceNumber;
        this.deviceType = deviceType;
        this.transmissionType = transmissionType;
    }

    /** Device number. */
    public int a() {
        return deviceNumber;
    }

    /** Device type. */
    public int b() {
        return deviceType;
    }

    /** Transmission type. */
    public int d() {
        return transmissionType;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ChannelId)) return false;
        ChannelId that = (ChannelId) o;
        return deviceNumber == that.deviceNumber && deviceType == that.deviceType
                && transmissionType == that.transmissionType;
    }

    @Override
    public int hashCode() {
        return (deviceNumber * 31 + deviceType) * 31 + transmissionType;
    }

    @Override
    public String toString() {
        return "ChannelId [" + deviceNumber + ":" + deviceType + ":" + transmissionType + "]";
    }
}
