/*
 * Defines int constants for the shifter variant. A source-only annotation marks ints that are
 * meant to hold them, and toString maps each value to its name.
 */
package com.ralrevio.crux.product_specific.kickr_bike;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import app.log.LogHelper;

public class CruxKickrBikeShifterVariant {

    public static final int LEFT = 0;
    public static final int RIGHT = 1;
    public static final int DISCONNECTED = 255;
    public static final int UNKNOWN = 65535;

    @Retention(RetentionPolicy.SOURCE)
    public @interface CruxKickrBikeShifterVariantEnum {}
    

    /**
     * Any value outside the four constants triggers LogHelper.assertFailed and then returns a
     * generated name, for example 2 → "UNKNOWN_2".
     */
    public static String toString(@CruxKickrBikeShifterVariantEnum final int value) {
        switch (value) {
            case LEFT: return "LEFT";
            case RIGHT: return "RIGHT";
            case DISCONNECTED: return "DISCONNECTED";
            case UNKNOWN: return "UNKNOWN";
            default: 
            	LogHelper.assertFailed(value);
            	return "UNKNOWN_" + value;
        }
    }
}
