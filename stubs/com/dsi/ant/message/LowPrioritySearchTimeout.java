/* Stand-in for the ANT radio library (com.dsi.ant), which no registry serves; this machine has no ANT radio. */
package com.dsi.ant.message;

public enum LowPrioritySearchTimeout {
    /** Searches until a device is found. */
    MAX
}
