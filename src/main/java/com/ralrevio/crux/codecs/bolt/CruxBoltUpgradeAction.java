/*
 * Integer codes 0 to 4 for upgrade actions, with a source-only marker annotation for parameters
 * that take them; toString turns a code into its name and handles any other value by logging an
 * assertion and returning "UNKNOWN_" followed by the number.
 */
package com.ralrevio.crux.codecs.bolt;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import app.log.LogHelper;

public class CruxBoltUpgradeAction {

    public static final int CHECK = 0;
    public static final int DOWNLOAD = 1;
    public static final int INSTALL = 2;
    public static final int NONE = 3;  
    public static final int VERIFY = 4;
    
    /**
     * With SOURCE retention the annotation is discarded at compile time; it marks parameters and
     * lists no allowed values itself.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface CruxBoltUpgradeActionEnum {}
    
    public static String toString(@CruxBoltUpgradeActionEnum int runMode) {
        switch (runMode) {
        case CHECK: return "CHECK";
        case DOWNLOAD: return "DOWNLOAD";
        case INSTALL: return "INSTALL";
        case NONE: return "NONE";
        case VERIFY: return "VERIFY";
        // Any value outside 0 to 4 goes through LogHelper.assertFailed; when that returns, the
        // result for 7 is "UNKNOWN_7".
        default:
            LogHelper.assertFailed(runMode);
            return "UNKNOWN_" + runMode;
        }
    }
}
