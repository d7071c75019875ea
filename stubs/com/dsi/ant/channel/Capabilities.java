/* Stand-in for the ANT radio library (com.dsi.ant), which no registry serves; this machine has no ANT radio. */
package com.dsi.ant.channel;

/** Channel capabilities asked of the radio. */
public class Capabilities {

    private boolean extendedData;

    /** Asks for channels that deliver extended data (channel id, RSSI). */
    public void j(boolean extendedData) {
        this.extendedData = extendedData;
    }

    @Override
    public String toString() {
        return "Capabilities [extendedData=" + extendedData + "]";
    }
}
