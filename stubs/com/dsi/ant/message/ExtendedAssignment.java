/* Stand-in for the ANT radio library (com.dsi.ant), which no registry serves; this machine has no ANT radio. */
package com.dsi.ant.message;

/** Extended channel assignment flags. */
public class ExtendedAssignment {

    private boolean backgroundScanning;

    /** Assigns the channel as a background scanning channel. */
    public void a() {
        backgroundScanning = true;
    }

    @Override
    public String toString() {
        return "ExtendedAssignment [backgroundScanning=" + backgroundScanning + "]";
    }
}
