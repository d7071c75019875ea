/* Stand-in for the ANT radio library (com.dsi.ant), which no registry serves; this machine has no ANT radio. */
package com.dsi.ant.channel;

public enum PredefinedNetwork {
    PUBLIC(0), ANT_PLUS(1);

    private final int networkNumber;

    PredefinedNetwork(int networkNumber) {
        this.networkNumber = networkNumber;
    }

    public int getNetworkNumber() {
        return networkNumber;
    }
}
