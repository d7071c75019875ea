/*
 * Names the integer result codes of a firmware upgrade and turns a code back into its name.
 * toString gives UNKNOWN_ followed by the number for any code without a constant.
 */
package com.ralrevio.crux.sensor;

/**
 * Outcome codes of a firmware upgrade, as the upgrade workers report them.
 */
public class CruxFirmwareUpgradeResult {

    /**
     * The codes are not contiguous: 3, 5, 6, 12, 14 and 15 have no constant here and print as
     * UNKNOWN_3 and so on.
     */
    public static final int SUCCESS = 0;
    public static final int EXCLUSIVE_MODE_FAILED = 1;
    public static final int NOT_CONNECTED = 2;
    public static final int TRANSFER_FAILED = 4;
    public static final int DOWNLOAD_CONNECTION_ERROR = 7;
    public static final int DOWNLOAD_SERVER_ERROR = 8;
    public static final int ENCRYPTION_NOT_SUPPORTED = 9;
    public static final int FIRMWARE_NOT_FOUND = 10;
    public static final int INVALID_PACKAGE = 11;
    public static final int INVALID_TARGET_LOCATION = 13;
    public static final int BUSY = 16;
    public static final int CANCELLED = 17;

    /**
     * Each case returns at once, so no break is needed; a code such as 12 falls out of the switch
     * to the fallback and gives UNKNOWN_12.
     */
    public static String toString(int result) {
        switch (result) {
            case SUCCESS: return "SUCCESS";
            case EXCLUSIVE_MODE_FAILED: return "EXCLUSIVE_MODE_FAILED";
            case NOT_CONNECTED: return "NOT_CONNECTED";
            case TRANSFER_FAILED: return "TRANSFER_FAILED";
            case DOWNLOAD_CONNECTION_ERROR: return "DOWNLOAD_CONNECTION_ERROR";
            case DOWNLOAD_SERVER_ERROR: return "DOWNLOAD_SERVER_ERROR";
            case ENCRYPTION_NOT_SUPPORTED: return "ENCRYPTION_NOT_SUPPORTED";
            case FIRMWARE_NOT_FOUND: return "FIRMWARE_NOT_FOUND";
            case INVALID_PACKAGE: return "INVALID_PACKAGE";
            case INVALID_TARGET_LOCATION: return "INVALID_TARGET_LOCATION";
            case BUSY: return "BUSY";
            case CANCELLED: return "CANCELLED";
        }
        return "UNKNOWN_" + result;
    }
}
