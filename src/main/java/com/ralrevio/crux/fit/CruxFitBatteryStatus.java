/*
 * Maps a SignalQuality reading onto the int battery status constants declared here. Only LOW,
 * CRITICAL, GOOD and UNKNOWN have a direct match. Every other quality falls back to UNKNOWN and is
 * reported through LogHelper.assertFailed, so fromBatteryLevel never produces NEW, OK, CHARGING or
 * INVALID.
 */
package com.ralrevio.crux.fit;

import app.capability.SignalMonitor.SignalQuality;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import app.log.LogHelper;

public class CruxFitBatteryStatus {

    public static final int NEW = 1;

    public static final int GOOD = 2;

    public static final int OK = 3;

    public static final int LOW = 4;

    public static final int CRITICAL = 5;

    public static final int CHARGING = 6;

    public static final int UNKNOWN = 7;

    public static final int INVALID = 255;

    /**
     * SOURCE retention drops this marker at compile time, so it only documents that an int holds
     * one of these constants.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface CruxFitBatteryStatusEnum {
    }

    @CruxFitBatteryStatusEnum
    public static int fromBatteryLevel(SignalQuality bl) {

        final int result;

        // A null argument makes this switch throw NullPointerException before any case runs.
        switch (bl) {
            case LOW:
                result = CruxFitBatteryStatus.LOW;
                break;
            case CRITICAL:
                result = CruxFitBatteryStatus.CRITICAL;
                break;
            case GOOD:
                result = CruxFitBatteryStatus.GOOD;
                break;
            case UNKNOWN:
                result = CruxFitBatteryStatus.UNKNOWN;
                break;
            default: {
                result = CruxFitBatteryStatus.UNKNOWN;
                LogHelper.assertFailed(bl);
                break;
            }
        }

        return result;
    }
}
