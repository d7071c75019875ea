/* Stand-in for the ANT+ plugin library (com.dsi.ant.plugins), which no registry serves; this machine has no ANT radio. */
package com.dsi.ant.plugins.antplus.pcc.defines;

public enum DeviceState {
    DEAD, CLOSED, SEARCHING, TRACKING, UNRECOGNIZED
}
