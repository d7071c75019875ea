/* Stand-in for the ANT+ plugin library (com.dsi.ant.plugins), which no registry serves; this machine has no ANT radio. */
package com.dsi.ant.plugins.antplus.pcc.defines;

/** Battery status of the ANT+ battery status page, with its 3-bit code. */
public enum BatteryStatus {
    NEW(1), GOOD(2), OK(3), LOW(4), CRITICAL(5), INVALID(7), UNRECOGNIZED(-1);

    private final int code;

    BatteryStatus(int code) {
        this.code = code;
    }

    public static BatteryStatus fromCode(int code) {
        for (BatteryStatus status : values()) {
            if (status.code == code) return status;
        }
        return UNRECOGNIZED;
    }
}
