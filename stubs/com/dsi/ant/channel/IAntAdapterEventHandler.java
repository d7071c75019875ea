/* Stand-in for the ANT radio library (com.dsi.ant), which no registry serves; this machine has no ANT radio. */
package com.dsi.ant.channel;

/** Receives events of the ANT adapter. */
public interface IAntAdapterEventHandler {
}
