/* Stand-in for the ANT radio library (com.dsi.ant), which no registry serves; this machine has no ANT radio. */
package com.dsi.ant.message.fromant;

public enum MessageFromAntType {
    BROADCAST_DATA, ACKNOWLEDGED_DATA, BURST_TRANSFER_DATA, CHANNEL_EVENT, ANT_VERSION, OTHER
}
