/*
 * Defines the pedal monitor graph choices as int constants 0 to 6. An IntDef annotation lets
 * Android lint check values at the places that use it, and two helpers test a value's validity and
 * turn it into a name.
 */
package com.ralrevio.crux.display;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import app.log.LogHelper;

public class CruxPedalMonitorGraphType {

    /**
     * Source retention keeps the annotation out of the compiled classes; it serves only static
     * checking.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({NONE, FORCE_VECTORS_POWER_LR, FORCE_VECTORS_BALANCE_LR, FORCE_VECTORS_EFFICIENCY_LR, TORQUE_CHART_POWER_LR, TORQUE_CHART_BALANCE_LR, TORQUE_CHART_EFFICIENCY_LR})
    public @interface CruxPedalMonitorGraphTypeEnum {
    }

    public static final int NONE = 0;
    public static final int FORCE_VECTORS_POWER_LR = 1;
    public static final int FORCE_VECTORS_BALANCE_LR = 2;
    public static final int FORCE_VECTORS_EFFICIENCY_LR = 3;
    public static final int TORQUE_CHART_POWER_LR = 4;
    public static final int TORQUE_CHART_BALANCE_LR = 5;
    public static final int TORQUE_CHART_EFFICIENCY_LR = 6;

    /**
     * NONE is not valid here: only 1..6 pass. This is why decode replaces a 0 read from cfgData
     * with FORCE_VECTORS_POWER_LR.
     */
    public static boolean isValid(int type) {
        switch (type) {
            case FORCE_VECTORS_POWER_LR:
            case FORCE_VECTORS_BALANCE_LR:
            case FORCE_VECTORS_EFFICIENCY_LR:
            case TORQUE_CHART_POWER_LR:
            case TORQUE_CHART_BALANCE_LR:
            case TORQUE_CHART_EFFICIENCY_LR:
                    return true;
            default:
                return false;
        }
    }

    /**
     * Counts all seven constants including NONE, one more than the highest value, 6.
     */
    public static int size() {
        return 7;
    }
    public static String toString(@CruxPedalMonitorGraphTypeEnum int type) {
        switch (type) {
            case NONE:
                return "NONE";
            case FORCE_VECTORS_POWER_LR:
                return "FORCE_VECTORS_POWER_LR";
            case FORCE_VECTORS_BALANCE_LR:
                return "FORCE_VECTORS_BALANCE_LR";
            case FORCE_VECTORS_EFFICIENCY_LR:
                return "FORCE_VECTORS_EFFICIENCY_LR";
            case TORQUE_CHART_POWER_LR:
                return "TORQUE_CHART_POWER_LR";
            case TORQUE_CHART_BALANCE_LR:
                return "TORQUE_CHART_BALANCE_LR";
            case TORQUE_CHART_EFFICIENCY_LR:
                return "TORQUE_CHART_EFFICIENCY_LR";
            // Any value outside 0..6 asserts and returns ERR.
            default:
                LogHelper.assertFailed(type);
                return "ERR";
        }
    }
}
