/*
 * Defines int constants for the shifting configuration type, a source-only annotation that marks
 * ints meant to hold them, and two helpers. supportsFrontCogCount checks whether a number of front
 * cogs is allowed for a given type, and toString maps each value to its name.
 */
package com.ralrevio.crux.product_specific.kickr_bike;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import app.log.LogHelper;

public class CruxKickrBikeShiftingCfgType {

    private static final String TAG = "CruxKickrBikeShiftingCfgType";

    public static final int SHIMANO = 0;
    public static final int SHIMANO_DI2_SYNCHRO = 1;
    public static final int SRAM_ETAP = 2;
    public static final int SRAM_MECHANICAL = 3;
    public static final int CAMPAGNOLO = 4;
    public static final int UNKNOWN = 255;

    /**
     * With SOURCE retention the annotation is discarded at compile time; it only guides source
     * checks on int parameters and return values.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface CruxKickrBikeShiftingCfgTypeEnum {}
    
    /**
     * The allowed ranges are inclusive: SHIMANO and CAMPAGNOLO accept 0 to 3, SRAM_ETAP and
     * SRAM_MECHANICAL accept 0 to 2, and SHIMANO_DI2_SYNCHRO accepts exactly 2. For example,
     * (SRAM_ETAP, 3) gives false and (SHIMANO_DI2_SYNCHRO, 1) gives false.
     */
    public static boolean supportsFrontCogCount(@CruxKickrBikeShiftingCfgTypeEnum final int shiftingCfgType, final int frontCogCount) {
        switch (shiftingCfgType) {
            case SHIMANO:
            	return frontCogCount >= 0 && frontCogCount <= 3;
            case SHIMANO_DI2_SYNCHRO:
            	return frontCogCount == 2;
            case SRAM_ETAP: 
            case SRAM_MECHANICAL:
            	return frontCogCount >= 0 && frontCogCount <= 2;
            case CAMPAGNOLO: 
            	return frontCogCount >= 0 && frontCogCount <= 3;
            default:
            	// Reached for UNKNOWN (255) and for any unlisted value. For an unlisted value,
            	// building this message also triggers the assertion inside toString.
            	LogHelper.error(TAG, "unsupported shifting cfg type " + toString(shiftingCfgType) + "for cogCount: " + frontCogCount);
            	return false;
        }
    }

    public static String toString(@CruxKickrBikeShiftingCfgTypeEnum final int value) {
        switch (value) {
            case SHIMANO:              return "SHIMANO";
            case SHIMANO_DI2_SYNCHRO:  return "SHIMANO_DI2_SYNCHRO";
            case SRAM_ETAP:            return "SRAM_ETAP";
            case SRAM_MECHANICAL:      return "SRAM_MECHANICAL";
            case CAMPAGNOLO:		   return "CAMPAGNOLO";
            case UNKNOWN:              return "UNKNOWN";
            default: 
            	// An unlisted value such as 7 reaches this assertion and then returns "UNKNOWN_7".
            	LogHelper.assertFailed(value);
            	return "UNKNOWN_" + value;
        }
    }
}
