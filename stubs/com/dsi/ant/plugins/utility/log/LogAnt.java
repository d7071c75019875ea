/* Stand-in for the ANT+ plugin library (com.dsi.ant.plugins), which no registry serves; this machine has no ANT radio. */
package com.dsi.ant.plugins.utility.log;

import android.content.Context;

/** Log level of the ANT+ plugin library. */
public final class LogAnt {

    public enum DebugLevel {
        NONE, VERBOSE
    }

    private static DebugLevel level = DebugLevel.NONE;

    private LogAnt() {
    }

    /** Sets the debug level. */
    public static synchronized void f(DebugLevel debugLevel, Context context) {
        level = debugLevel;
    }
}
