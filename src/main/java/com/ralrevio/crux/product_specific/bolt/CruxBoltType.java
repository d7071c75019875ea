/*
 * Maps device type codes to names and capabilities. isWatch, isBikeComputer and toString switch on
 * the six constants in Java. fromProductType and getBtleBaseName defer to static native functions
 * from the library loaded by the class initializer. Values outside the six constants go to
 * LogHelper.assertFailed before the false or UNKNOWN_ fallback.
 */
package com.ralrevio.crux.product_specific.bolt;

import app.bike.BikeModel;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import app.log.LogHelper;

public class CruxBoltType {

    static {
        // As in CruxObject: without the library only the native calls fail, not the class.
        try {
            System.loadLibrary("CruxAndroid");
        } catch (UnsatisfiedLinkError e) {
            // native library unavailable
        }
    }

    public static final int ELEMNT = 0;
    public static final int BOLT   = 1;
    public static final int MINI   = 2;
    public static final int RIVAL  = 3;
    public static final int ROAM   = 4;
    public static final int BOLT2  = 5;

    /**
     * Native value for no matching type; fromProductType turns it into null, and it is not part of
     * the IntDef.
     */
    private static final int UNKNOWN  = 0xFF;

    @IntDef({ELEMNT, BOLT, MINI, RIVAL, ROAM, BOLT2})
    @Retention(RetentionPolicy.SOURCE)
    public @interface CruxBoltTypeEnum{}

    public static boolean isWatch(@CruxBoltTypeEnum int type) {
        switch (type) {
            case BOLT2:
            case ROAM:
                return false;
            case ELEMNT:
            case BOLT:
            case MINI:
                return false;
            case RIVAL:
                // RIVAL is the only type for which this returns true, and isBikeComputer gives the
                // opposite answer for each of the six types.
                return true;
        }
        LogHelper.assertFailed(type);
        return false;
    }

    public static boolean isBikeComputer(@CruxBoltTypeEnum int type) {
        switch (type) {
            case BOLT2:
            case ROAM:
                return true;
            case ELEMNT:
            case BOLT:
            case MINI:
                return true;
            case RIVAL:
                return false;
        }
        LogHelper.assertFailed(type);
        return false;
    }

    public static String toString(@CruxBoltTypeEnum int type) {
        switch (type) {
            case ELEMNT: return "ELEMNT";
            case BOLT:   return "BOLT";
            case MINI:   return "MINI";
            // RIVAL's display string is RNNR, not its constant name.
            case RIVAL:  return "RNNR";
            case ROAM:   return "ROAM";
            case BOLT2:  return "BOLT2";
        }
        LogHelper.assertFailed(type);
        // When assertFailed returns, a value such as 7 comes back as UNKNOWN_7.
        return "UNKNOWN_" + type;
    }

    @Nullable
    public static Integer fromProductType(@NonNull BikeModel model) {
        // Native code maps the model's code, and any result other than UNKNOWN is returned boxed
        // without being checked against the six constants.
        int nativeVal = from_product_type(model.getCode());
        if (nativeVal == UNKNOWN) {
            return null;
        }
        return nativeVal;
    }

    @NonNull
    public static String getBtleBaseName(@CruxBoltTypeEnum int type) {
        return get_btle_base_name(type);
    }

    private static native int from_product_type(int productType);
    private static native String get_btle_base_name(int cruxBoltType);

}
