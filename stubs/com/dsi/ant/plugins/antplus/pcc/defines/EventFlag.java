/* Stand-in for the ANT+ plugin library (com.dsi.ant.plugins), which no registry serves; this machine has no ANT radio. */
package com.dsi.ant.plugins.antplus.pcc.defines;

/** Flags of a plugin event; the plugins here raise none. */
public enum EventFlag {
}
