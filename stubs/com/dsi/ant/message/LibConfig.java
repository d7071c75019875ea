/* Stand-in for the ANT radio library (com.dsi.ant), which no registry serves; this machine has no ANT radio. */
package com.dsi.ant.message;

/** Which extended data the radio appends to received messages. */
public class LibConfig {

    private boolean channelIdOutput;
    private boolean rssiOutput;

    /** Appends the sender's channel id. */
    public void g(boolean enable) {
        channelIdOutput = enable;
    }

    /** Appends the RSSI. */
    public void h(boolean enable) {
        rssiOutput = enable;
    }

    @Override
    public String toString() {
        return "LibConfig [channelId=" + channelIdOutput + " rssi=" + rssiOutput + "]";
    }
}
